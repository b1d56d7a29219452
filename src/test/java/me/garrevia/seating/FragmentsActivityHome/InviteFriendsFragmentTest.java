/*
 * Checks the invite screen opened from the home menu. App buttons for installed sharing apps send
 * the invite text to their own package, while buttons for apps that are not installed are dimmed
 * and start nothing. The SMS and e-mail buttons carry the same text. Packages are installed in the
 * shadow package manager before the app starts, so the screen sees them when it builds its
 * buttons.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.HomeTest;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** Inviting friends: through the apps installed on the device, by SMS and by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsFragmentTest {

    private Home home;

    @Before
    public void device() {
        TestSupport.device();
    }

    @Test
    public void installedAppsShareTheInviteOthersAreDimmed() throws Exception {
        // Only these two package names get installed, so the other two app buttons must look and
        // behave as absent.
        for (String app : new String[] {"com.twitter.android", "com.whatsapp"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        TestSupport.signUp("Anna", "Rossi");
        // Splash hands over to the next activity it starts; starting that intent gives the Home
        // instance used below.
        home = (Home) TestSupport.start(TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
        home.findViewById(R.id.menu_invite_friends_button).performClick();
        // The screen is built after the click is processed, so the test polls until one of its
        // buttons exists.
        HomeTest.waitFor("the invite screen", () -> home.findViewById(R.id.invite_friends_twitter) != null);
        // Every channel must send this exact text: the checkout string, a space and the share
        // link.
        String invite = home.getString(R.string.checkout_seating) + " http://share.example";

        assertEquals(0.4f, home.findViewById(R.id.invite_friends_facebook).getAlpha(), 0);
        assertEquals(0.4f, home.findViewById(R.id.invite_friends_telegram).getAlpha(), 0);
        home.findViewById(R.id.invite_friends_facebook).performClick();
        home.findViewById(R.id.invite_friends_telegram).performClick();
        // Clicks on dimmed buttons must start no activity, so the queue of started activities is
        // still empty.
        assertNull(shadowOf(home).getNextStartedActivity());

        for (int id : new int[] {R.id.invite_friends_twitter, R.id.invite_friends_whatsapp}) {
            assertEquals(1f, home.findViewById(id).getAlpha(), 0);
            home.findViewById(id).performClick();
            // Each click's intent is taken off the queue here, so the next iteration reads its own
            // intent and not the previous one.
            Intent share = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(id == R.id.invite_friends_twitter ? "com.twitter.android" : "com.whatsapp", share.getPackage());
            assertEquals(invite, share.getStringExtra(Intent.EXTRA_TEXT));
        }

        home.findViewById(R.id.invite_friends_sms).performClick();
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals(invite, sms.getStringExtra("sms_body"));

        home.findViewById(R.id.invite_friends_email).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, so the type and text are read
        // from the inner intent.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(invite, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
