/*
 * Checks the Messages list from the drawer. Each conversation gets one row with the other user's
 * short name, the day and the last message, and unread conversations have their date in red. A tap
 * on a row opens the chat, and with no conversations an empty-state view replaces the list.
 * Messages are created through ChatFragmentTest.send before Home starts, and waitRows polls until
 * the rows are both present and filled in, which the assertions rely on.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.home;
import static me.garrevia.seating.FragmentsActivityHome.ChatFragmentTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** The conversations list of the drawer's Messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesFragmentTest {

    @Before
    public void device() {
        TestSupport.device();
        // Logs out so each test starts without a session left over from an earlier one.
        UserExtended.logOut();
    }

    @Test
    public void oneRowPerConversationUnreadInRedTapOpensTheChat() throws Exception {
        UserExtended bruno = TestSupport.signUp("Bruno", "Verdi");
        UserExtended carla = TestSupport.signUp("Carla", "Bianchi");
        UserExtended anna = TestSupport.signUp("Anna", "Rossi");
        // Three messages make two conversations for the viewer: one with two messages and one with
        // a single message.
        send(bruno, anna, "Hello Anna");
        send(anna, bruno, "Hi Bruno");
        send(carla, anna, "Call me: 333 1234567");
        final Activity home = home(null);
        home.findViewById(R.id.menu_messages_button).performClick();
        final ListView list = waitRows(home, 2);
        // The newer conversation comes first, and the digits of the phone number in its last
        // message are shown masked.
        assertEquals(Arrays.asList("Carla B.", "Today", "Call me: *****"), ChatFragmentTest.texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Bruno V.", "Today", "Hi Bruno"), ChatFragmentTest.texts(list.getChildAt(1)));
        // Only the first row's last message came from the other side; the second row ends with the
        // viewer's own reply, so its date is not in the unread colour.
        assertEquals(Color.parseColor("#ff4e50"), date(list, 0).getCurrentTextColor());
        assertNotEquals(Color.parseColor("#ff4e50"), date(list, 1).getCurrentTextColor());
        // Lets animations run and then ends them, so the saved screenshot shows the settled list.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.endAnimations(home.getWindow().getDecorView());
        TestSupport.saveScreen(home, "messages");

        // Tapping the first row must open its chat, which shows the masked last message.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ChatFragmentTest.waitTexts(home, "Call me: *****");
    }

    @Test
    public void noConversationShowsNoMessages() throws Exception {
        TestSupport.signUp("Anna", "Rossi");
        final Activity home = home(null);
        home.findViewById(R.id.menu_messages_button).performClick();
        TestSupport.waitFor("no messages", 60, new Callable<Boolean>() {
            public Boolean call() {
                View none = home.findViewById(R.id.messages_no_messages);
                return none != null && none.getVisibility() == View.VISIBLE;
            }
        });
        // The list is hidden, not merely empty, when there is nothing to show.
        assertEquals(View.GONE, home.findViewById(R.id.messages_list).getVisibility());
    }

    static TextView date(ListView list, int row) {
        return (TextView) list.getChildAt(row).findViewById(R.id.item_messages_date);
    }

    /** Waits for the rows with their name, date and last message filled in. */
    static ListView waitRows(final Activity home, final int rows) throws Exception {
        TestSupport.waitFor(rows + " conversation rows", 60, new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) home.findViewById(R.id.messages_list);
                // While data loads, the list may not exist yet or may hold a different number of
                // rows; either case keeps polling.
                if (list == null || list.getChildCount() != rows) return false;
                for (int i = 0; i < rows; i++)
                    if (ChatFragmentTest.texts(list.getChildAt(i)).contains("")) return false;
                return true;
            }
        });
        // Looked up again because the view found inside the polling callback is not kept.
        return (ListView) home.findViewById(R.id.messages_list);
    }
}
