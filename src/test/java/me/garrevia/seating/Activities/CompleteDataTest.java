/*
 * Drives CompleteData's form checks along the real route. A user signed up without name or surname
 * is sent from Splash to CompleteData, and the test then submits blank and malformed input. Each
 * check is read back as the error text set on its EditText. The last step confirms that a bad
 * e-mail starts no further screen.
 */
package me.garrevia.seating.Activities;

import static me.garrevia.seating.Activities.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** CompleteData's checks of name, surname and e-mail, for a user Splash sends there. */
@RunWith(RobolectricTestRunner.class)
public class CompleteDataTest {

    @Before
    public void device() {
        TestSupport.device();
        // Splash picks its next screen from the current user, so any session left by an earlier
        // test is cleared before this test signs up.
        UserExtended.logOut();
    }

    @Test
    public void nameSurnameAndEmailChecks() throws Exception {
        // Null name and surname leave the profile incomplete; the assertion below shows this is
        // what makes Splash open CompleteData rather than Home.
        TestSupport.signUp(null, null);
        Intent next = TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
        assertEquals(CompleteData.class.getName(), next.getComponent().getClassName());
        Activity complete = TestSupport.start(next);
        EditText name = (EditText) complete.findViewById(R.id.register_name);
        EditText surname = (EditText) complete.findViewById(R.id.register_surname);
        EditText email = (EditText) complete.findViewById(R.id.register_email);

        // The surname is only a space, yet a surname error is expected, so whitespace counts as
        // missing; name and e-mail stay empty.
        type(complete, R.id.register_surname, " ");
        complete.findViewById(R.id.register_button_register).performClick();
        assertEquals(complete.getString(R.string.KEY_REGISTER_INSERT_NAME), name.getError().toString());
        assertEquals(complete.getString(R.string.KEY_REGISTER_INSERT_SURNAME), surname.getError().toString());
        assertEquals(complete.getString(R.string.KEY_REGISTER_INSERT_EMAIL), email.getError().toString());

        type(complete, R.id.register_name, "Anna");
        type(complete, R.id.register_surname, "Rossi");
        // Name and surname are now valid, so only the e-mail check can fail, on an address without
        // "@".
        type(complete, R.id.register_email, "anna.example.com");
        complete.findViewById(R.id.register_button_register).performClick();
        assertEquals(complete.getString(R.string.KEY_REGISTER_EMAIL_NOT_VALID), email.getError().toString());
        // Posted work runs first, so the check that nothing was started also covers anything
        // queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(complete).getNextStartedActivity());
    }
}
