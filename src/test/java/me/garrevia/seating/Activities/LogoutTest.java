/*
 * Drives a log-out from Home's drawer under Robolectric and checks both the app and the backend.
 * Setup resets the simulated device and signs out any current user. The test then signs up and
 * reaches Home from Splash. It waits until the backend's installation record points to the new
 * user, so the later check that the link is gone is meaningful. After the dialog is confirmed, it
 * expects Login to be started, no current user, and an installation record with no user field.
 */
package me.garrevia.seating.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.parse.ParseInstallation;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** Log out from Home's drawer: the installation loses its user, the user is signed out, Login shows. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void device() {
        TestSupport.device();
        // Signing out here means the sign-up in the test starts with no current user, whatever an
        // earlier test left behind.
        UserExtended.logOut();
    }

    @Test
    public void logOutFromHomeDrawer() throws Exception {
        final String userId = TestSupport.signUp("Anna", "Rossi").getObjectId();
        Activity home = LoginTest.open(Robolectric.buildActivity(Splash.class).setup().get(), Home.class);
        // REST path of this device's installation object, built from its object id; every backend
        // read below reuses it.
        final String installation = "classes/_Installation/" + ParseInstallation.getCurrentInstallation().getObjectId();
        // The link may not be saved yet when Home opens, so the test polls until the record holds
        // a user pointer instead of asserting at once.
        TestSupport.waitFor("the installation linked to the user", 60, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return TestSupport.master("GET", installation, null).optJSONObject("user") != null;
            }
        });
        assertEquals(userId, TestSupport.master("GET", installation, null).getJSONObject("user").getString("objectId"));

        home.findViewById(R.id.home_menu).performClick(); // opens the drawer
        home.findViewById(R.id.menu_logout_button).performClick();
        // The confirmation shown by the logout button is the latest dialog Robolectric recorded.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_double_buttons_ok).performClick();
        assertFalse(confirm.isShowing());
        // The Login intent is checked first and only started at the end, so Login's own creation
        // also has to run without throwing.
        Intent login = TestSupport.nextStarted(home);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertNull(UserExtended.getCurrentUser());
        // optJSONObject above treats a null value as missing, but has() does not, so this asserts
        // that the field is absent from the record altogether.
        assertFalse(TestSupport.master("GET", installation, null).has("user"));
        TestSupport.start(login);
    }
}
