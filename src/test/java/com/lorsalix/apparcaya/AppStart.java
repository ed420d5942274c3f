package com.lorsalix.apparcaya;

import android.app.Activity;
import android.content.Intent;

import com.lorsalix.apparcaya.components.register.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: the start command): the launcher under Robolectric with the stand-in
 * server, then the screen it opens; saves screenshots in target/screenshots and prints the texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Activity splash = App.open(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        show(splash, "splash");
        Activity home = App.open(App.nextStarted());
        show(home, "home");
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + App.screenshot(activity, name) + ")");
        for (String text : App.texts(activity)) {
            System.out.println("   " + text);
        }
    }
}
