package me.garrevia.seating;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.parse.ParseCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Explore;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Followed;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.News;
import me.garrevia.seating.FragmentsActivityHome.FragmentsHome.Recommended;
import me.garrevia.seating.ObjectsParse.UserExtended;

/**
 * What the tests share: waiting while the app talks to the local backend (its callbacks arrive
 * on the main looper, which only runs when the test idles it), following an activity's hand-over
 * and saving a picture of a screen.
 */
public class TestSupport {

    public static final String BACKEND = "http://127.0.0.1:1337/parse/";
    public static final String PASSWORD = "password1";

    /**
     * Each test starts the app anew, as in a new process: the four tabs keep their views and Home
     * the device's last place in static fields, which Robolectric carries from one test to the next.
     */
    public static void device() {
        Home.currentLocation = null;
        Explore.resetFragment();
        Followed.resetFragment();
        Recommended.resetFragment();
        News.resetFragment();
    }

    /**
     * Signs up a new user with a unique e-mail through the app's own user class, as Register does,
     * and calls registerUser; the user is then the current user. A null name or surname is left
     * unset.
     */
    public static UserExtended signUp(String firstName, String lastName) throws Exception {
        UserExtended user = new UserExtended();
        user.setUsername("user" + System.nanoTime() + "@example.com");
        user.setPassword(PASSWORD);
        if (firstName != null) user.setFirstName(firstName);
        if (lastName != null) user.setLastName(lastName);
        user.signUp();
        ParseCloud.callFunction("registerUser", new HashMap<String, Object>());
        return user;
    }

    /**
     * Calls the backend's REST API with the master key, for what a test sets up or checks that
     * the app itself never does (another user's data, server-side fields). Returns the JSON answer.
     */
    public static JSONObject master(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "seating-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
    }

    /** The text of the latest toast shown, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Idles the main looper until the condition holds, or fails after the given seconds. */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the activity starts another one, and returns that intent. */
    public static Intent nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("an activity started by " + from.getClass().getSimpleName(), 60, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Starts the activity the intent names, as Android would, and returns it once shown. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Draws the activity's window into target/NAME.png. */
    public static File saveScreen(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Ends the view animations (fragment transitions) that Robolectric starts but never draws to
     * their end, so that saveScreen shows the screen a user sees once they are over.
     */
    public static void endAnimations(View view) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) endAnimations(group.getChildAt(i));
        }
        view.clearAnimation();
    }

    /**
     * A published event of the author, created with the master key as the author's app would have
     * saved it: title, reservations open for ten more minutes, start in twenty, 25.00 in the first
     * currency, 2 of 8 seats taken, in Milan. The given fields replace or add to these (a
     * java.util.Date as a Parse date). Returns the backend's answer (objectId).
     */
    public static JSONObject event(UserExtended author, String title, JSONObject fields) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject currency = master("GET", "classes/Currency?limit=1&order=createdAt", null).getJSONArray("results").getJSONObject(0);
        JSONObject acl = new JSONObject().put("*", new JSONObject().put("read", true))
                .put(author.getObjectId(), new JSONObject().put("read", true).put("write", true));
        JSONObject event = new JSONObject().put("title", title).put("status", 1).put("ACL", acl)
                .put("author", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", author.getObjectId()))
                .put("currency", new JSONObject().put("__type", "Pointer").put("className", "Currency").put("objectId", currency.getString("objectId")))
                .put("startTime", date(now + 20 * 60000L)).put("reservationEndTime", date(now + 10 * 60000L))
                .put("price", 25).put("persons", 2).put("maxPersons", 8).put("city", "milano")
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 45.4642).put("longitude", 9.19));
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = fields.get(key);
            event.put(key, value instanceof java.util.Date ? date(((java.util.Date) value).getTime()) : value);
        }
        return master("POST", "classes/Event", event);
    }

    private static JSONObject date(long millis) throws Exception {
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", iso.format(new java.util.Date(millis)));
    }
}
