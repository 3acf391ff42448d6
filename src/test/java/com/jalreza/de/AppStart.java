/*
 * Drives a fresh app start through Robolectric. Host resets process state, registers the store and
 * places the expansion file. The splash screen then runs until it either asks for a permission or
 * starts the next screen. Each following screen is built from the intent of the one before, until
 * the main menu appears. show settles the looper at every step and, only while printing is on,
 * prints the texts and saves a PNG.
 */
package com.jalreza.de;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as the device: from the launcher screen to the main menu.
 * Each screen's texts are printed and its picture is saved in target/screens.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Returns the main menu after a complete fresh start; ExamTest calls it after writing its
     * class choice, which newProcess leaves in place.
     */
    static FuhrerscheinActivity start() throws Exception {
        Host.newProcess();
        Host.installStore();
        Host.placeExpansionFile(Host.app());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        // Each round lets a simulated second pass before checking; either a permission request or
        // a started screen counts as progress.
        Host.waitFor(() -> {
            Host.pass(Duration.ofSeconds(1));
            return shadowOf(splash).getLastRequestedPermission() != null
                    || shadowOf(splash).peekNextStartedActivity() != null;
        });
        // Granting answers through onRequestPermissionsResult, which must happen before the
        // splash's next screen can be followed.
        if (shadowOf(splash).getLastRequestedPermission() != null) {
            Host.grantRequestedPermissions(splash);
        }
        Activity screen = Host.follow(splash);
        // Follows any screens between the splash and the menu, showing each on the way.
        while (!(screen instanceof FuhrerscheinActivity)) {
            show(screen);
            screen = Host.follow(screen);
        }
        show(screen);
        return (FuhrerscheinActivity) screen;
    }

    /** Set by the start command: print each screen and save its picture. */
    private static boolean printing;

    static void show(Activity screen) throws Exception {
        Host.settle();
        if (!printing) {
            return;
        }
        String name = screen.getClass().getSimpleName();
        System.out.println("=== " + name + "\n" + Host.texts(screen));
        File dir = new File("target/screens");
        dir.mkdirs();
        Host.screenshot(screen, new File(dir, name + ".png"));
    }

    @Test
    public void startsOnTheMainMenu() throws Exception {
        // A static field never set back, so once on it stays on for later starts in the same JVM.
        printing = true;
        start();
    }
}
