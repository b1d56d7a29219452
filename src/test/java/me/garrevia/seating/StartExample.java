package me.garrevia.seating;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.garrevia.seating.Activities.Splash;

/**
 * The start. Robolectric is the host: as Android would, it creates the application (Seating) and
 * then the launcher activity, Splash, against the backend that stubs/backend.sh runs. This waits
 * until Splash hands over, starts the screen it hands over to, prints its name and saves a picture
 * of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        TestSupport.device();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = TestSupport.nextStarted(splash);
        Activity screen = TestSupport.start(next);
        System.out.println("Splash handed over to " + screen.getClass().getSimpleName());
        System.out.println("Picture of the screen: " + TestSupport.saveScreen(screen, "start"));
    }
}
