package com.ixdara.bulbul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixdara.bulbul.activity.HomeActivity;
import com.ixdara.bulbul.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README runs it: the stub server up, the launcher activity from the
 * manifest opened, the screen it lands on printed and saved as target/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void start() {
        App.server();
        Activity screen = App.start();
        System.out.println("The app landed on " + screen.getClass().getSimpleName() + ": " + App.texts(screen));
        System.out.println("Screenshot: " + App.screenshot(screen, "start").getAbsolutePath());
        assertEquals(LoginActivity.class, screen.getClass());
    }

    @Test
    public void aStoredSessionLandsOnHome() {
        App.login("owner@acme.example", "owner123");
        // The second start of the app finds the session it stored.
        Activity screen = App.start();
        App.screenshot(screen, "start-signed-in");
        assertEquals(HomeActivity.class, screen.getClass());
        assertTrue(App.texts(screen).size() > 0);
    }
}
