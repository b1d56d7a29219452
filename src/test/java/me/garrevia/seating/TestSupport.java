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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
     * The device the tests stand for has no Google Play services: binding to Google's ad id
     * service fails there, as the Facebook SDK expects on such a device.
     */
    public static void device() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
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
}
