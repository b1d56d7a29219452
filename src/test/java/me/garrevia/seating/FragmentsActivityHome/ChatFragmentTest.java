/*
 * Drives the chat screen under Robolectric against a live backend. Each test signs up two users,
 * seeds messages as Message rows, starts the app from Splash into Home, then compares the chat
 * list's rows with the MessageBox records read back through master-key REST queries. The static
 * helpers send, box, lastBody, home, waitTexts and chatBodies serve the other tests of this
 * package too. Checks never read the screen just once: they poll through TestSupport.waitFor and
 * advance the main looper, because the app posts delayed work and loads from the network.
 */
package me.garrevia.seating.FragmentsActivityHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.Activities.Splash;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Message;
import me.garrevia.seating.ObjectsParse.UserExtended;
import me.garrevia.seating.PushReceiver;
import me.garrevia.seating.R;
import me.garrevia.seating.TestSupport;

/** The chat between two users: opened from a conversation row, a push, or a host's icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatFragmentTest {

    /**
     * Set again before each test; anna is signed up last and is the side the tests treat as
     * viewing the app, bruno is the other party.
     */
    UserExtended anna, bruno;

    @Before
    public void users() throws Exception {
        TestSupport.device();
        // Logging out first means the two signUp calls below start without a lingering session
        // from an earlier test.
        UserExtended.logOut();
        bruno = TestSupport.signUp("Bruno", "Verdi");
        // Signed up after bruno, so anna is the user the app starts with; swapping these lines
        // swaps which box the chat opens.
        anna = TestSupport.signUp("Anna", "Rossi");
    }

    @Test
    public void chatFromConversationRowShowsBothSidesAndKeepsTheSentMessage() throws Exception {
        // Messages alternate direction, so the chat has to draw both row layouts, the own one and
        // the other side's, and chatBodies reads either.
        send(bruno, anna, "Hello Anna");
        send(anna, bruno, "Hi Bruno");
        send(bruno, anna, "Dinner at eight?");
        final Activity home = home(null);
        home.findViewById(R.id.menu_messages_button).performClick();
        openFirstConversation(home);
        waitTexts(home, "Hello Anna", "Hi Bruno", "Dinner at eight?");
        // Opening the conversation has marked the viewer's own box as read on the backend.
        assertTrue(box(anna).getBoolean("read"));

        ((EditText) home.findViewById(R.id.chat_text_message)).setText("Write to anna@example.com or 333 1234567");
        // The typed text holds an e-mail address and a phone number; the row that appears shows
        // each replaced by *****, so the masking is in place by the time the row is drawn.
        home.findViewById(R.id.chat_send_message).performClick();
        waitTexts(home, "Hello Anna", "Hi Bruno", "Dinner at eight?", "Write to ***** or *****");
        // While a message is still being saved, its row shows the sending string; once no visible
        // TextView holds it, the save is done and the backend can be queried.
        TestSupport.waitFor("the message stored", 60, new Callable<Boolean>() {
            public Boolean call() {
                return !texts(home.findViewById(R.id.chat_list)).contains(home.getString(R.string.sending));
            }
        });
        // One second of looper time and ended animations settle the screen before the screenshot
        // is saved.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.endAnimations(home.getWindow().getDecorView());
        TestSupport.saveScreen(home, "chat");

        // Bruno's box holds the message too, unread; back and open again: the message stays.
        assertEquals("Write to ***** or *****", lastBody(box(bruno)));
        // The other user's box got the same masked body as its newest message and stays unread,
        // since only the viewer opened the chat.
        assertFalse(box(bruno).getBoolean("read"));
        // Going back through home_search and reopening the first row loads the conversation again;
        // the sent message must still be last, after the three seeded ones.
        home.findViewById(R.id.home_search).performClick();
        openFirstConversation(home);
        waitTexts(home, "Hello Anna", "Hi Bruno", "Dinner at eight?", "Write to ***** or *****");
    }

    /** The host's icon opens the chat with no box yet: blank is ignored, the first message makes one for both. */
    @Test
    public void firstMessageToHostStartsTheConversationForBoth() throws Exception {
        final Home home = home(null);
        // Built by hand as a host's icon would build it; a null messagebox means no conversation
        // exists yet between the two users.
        ChatFragment chat = new ChatFragment();
        chat.setFromUser(anna);
        chat.setToUser(bruno);
        chat.setMessagebox(null);
        FragmentsHelper.addToListAndDisplay(chat, home, FragmentsHelper.HomeContainer);
        // chat_progress turning GONE marks that the empty chat has finished loading, so the send
        // button below acts on a loaded chat.
        TestSupport.waitFor("the chat with no messages", 60, new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.chat_progress) != null && home.findViewById(R.id.chat_progress).getVisibility() == View.GONE;
            }
        });
        EditText text = (EditText) home.findViewById(R.id.chat_text_message);
        // Whitespace only: the click must add no row at all.
        text.setText("   ");
        home.findViewById(R.id.chat_send_message).performClick();
        assertTrue(chatBodies(home).isEmpty());

        text.setText("Is the terrace open?");
        home.findViewById(R.id.chat_send_message).performClick();
        waitTexts(home, "Is the terrace open?");
        // messagebox is a static field of ChatFragment; it turns non-null once the first real send
        // has created the conversation.
        TestSupport.waitFor("the new conversation found", 60, new Callable<Boolean>() {
            public Boolean call() {
                return ChatFragment.messagebox != null;
            }
        });
        // The box the chat now uses is the viewer's own one, and the host's box holds the same
        // message, unread.
        assertEquals(box(anna).getString("objectId"), ChatFragment.messagebox.getObjectId());
        assertEquals("Is the terrace open?", lastBody(box(bruno)));
        assertFalse(box(bruno).getBoolean("read"));
    }

    /** 25 messages: the newest 20, then load more adds the 5 older ones above, each once. */
    @Test
    public void loadMoreAddsOlderMessagesOnce() throws Exception {
        List<String> all = new ArrayList<String>();
        // Bodies m1 to m25 in sending order; the chat first shows the newest 20, which are
        // all.subList(5, 25), that is m6 to m25, oldest at top.
        for (int i = 1; i <= 25; i++) {
            all.add("m" + i);
            send(bruno, anna, "m" + i);
        }
        // Opened the way a push notification would open it, with the viewer's box id in the intent
        // instead of a tap on the conversation list.
        final Activity home = home(chatIntent(box(anna).getString("objectId")));
        waitTexts(home, all.subList(5, 25).toArray(new String[0]));
        final View more = home.findViewById(R.id.chat_load_more_button);
        // The load-more button is shown because more than 20 messages exist.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // Waiting only for more than 20 rows, then comparing the whole list with all 25 in order,
        // checks that m1 to m5 were added above and that nothing appears twice.
        TestSupport.waitFor("the older messages", 60, new Callable<Boolean>() {
            public Boolean call() {
                return chatBodies(home).size() > 20;
            }
        });
        assertEquals(all, chatBodies(home));
    }

    // --- shared by the tests of this area

    /** Sends a message as the app does: a Message row; the backend files it in both users' boxes. */
    public static void send(UserExtended from, UserExtended to, String body) throws Exception {
        // save() is ParseObject's blocking save, so box() or lastBody() queries that follow
        // already see the message.
        Message m = new Message();
        m.setFromUser(from);
        m.settoUser(to);
        m.setBody(body);
        m.save();
    }

    /** The user's own box of their only conversation, read with the master key. */
    public static JSONObject box(UserExtended owner) throws Exception {
        // Looks up the MessageBox whose owner is this user's _User pointer; getJSONObject(0)
        // throws a JSONException when the user has no box yet.
        return TestSupport.master("GET", "classes/MessageBox?where=" + URLEncoder.encode("{\"owner\":"
                + pointer("_User", owner.getObjectId()) + "}", "UTF-8"), null).getJSONArray("results").getJSONObject(0);
    }

    /** The body of the newest message in the box. */
    static String lastBody(JSONObject box) throws Exception {
        // $relatedTo selects the Message rows in the box's messages relation; ordering by
        // -createdAt with limit=1 leaves only the newest.
        return TestSupport.master("GET", "classes/Message?order=-createdAt&limit=1&where=" + URLEncoder.encode(
                "{\"$relatedTo\":{\"object\":" + pointer("MessageBox", box.getString("objectId")) + ",\"key\":\"messages\"}}", "UTF-8"),
                null).getJSONArray("results").getJSONObject(0).getString("body");
    }

    /**
     * Builds the pointer JSON by string concatenation, so type and id go in as they are and must
     * not contain quotes.
     */
    public static String pointer(String type, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + type + "\",\"objectId\":\"" + id + "\"}";
    }

    /** The Home that a notification about this box opens. */
    static Intent chatIntent(String boxId) {
        // action and actionId are the extras a new-message notification carries; home() merges
        // them into the intent that starts Home.
        return new Intent().putExtra("action", PushReceiver.NEW_MESSAGE).putExtra("actionId", boxId);
    }

    /** Starts the app at Splash with the signed-in user, then Home (with the extras given). */
    public static Home home(Intent extras) throws Exception {
        // Splash is set up fully so that it starts its next activity; that intent is taken and
        // started as Home.
        Intent next = TestSupport.nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
        // With null extras Home starts as a plain launch.
        if (extras != null) next.putExtras(extras);
        return (Home) TestSupport.start(next);
    }

    static void openFirstConversation(final Activity home) throws Exception {
        // The list needs a drawn row and an item click listener: performItemClick does nothing
        // without a listener, and getChildAt(0) is null before layout.
        TestSupport.waitFor("a conversation row", 60, new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) home.findViewById(R.id.messages_list);
                return list != null && list.getChildCount() > 0 && list.getOnItemClickListener() != null;
            }
        });
        ListView list = (ListView) home.findViewById(R.id.messages_list);
        // Position 0 is the only conversation in these tests.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** Waits until the chat shows exactly these message bodies, oldest first. */
    public static void waitTexts(final Activity home, final String... bodies) throws Exception {
        // Exact equality: a row that is extra, missing or out of order keeps it waiting until
        // TestSupport.waitFor gives up.
        TestSupport.waitFor("the chat showing " + Arrays.asList(bodies), 60, new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the app's delayed steps
                return chatBodies(home).equals(Arrays.asList(bodies));
            }
        });
    }

    /** The message bodies of the chat's rows, top to bottom. */
    public static List<String> chatBodies(Activity home) {
        List<String> out = new ArrayList<String>();
        ListView chat = (ListView) home.findViewById(R.id.chat_list);
        // Until the chat view and its adapter exist, an empty list is returned so that callers
        // keep waiting.
        if (chat == null || chat.getAdapter() == null) return out;
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter rather than taken from the ListView's
            // children, so rows scrolled out of sight are counted too.
            View row = chat.getAdapter().getView(i, null, chat);
            // A row holds either the own-message content view or the other side's; whichever of
            // the two it has gives the body.
            for (int id : new int[] {R.id.item_chat_own_content, R.id.item_chat_hoster_content}) {
                TextView body = (TextView) row.findViewById(id);
                if (body != null) out.add(body.getText().toString());
            }
        }
        return out;
    }

    /**
     * Walks the view tree depth first and keeps the text of each TextView that is itself VISIBLE;
     * a parent's visibility is not checked, so a visible child of a hidden group still counts.
     */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
