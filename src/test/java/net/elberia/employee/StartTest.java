/*
 * Launches the app signed out, with no permissions granted, and prints the visible texts. It then
 * checks the dashboard, the sign-in prompt and the location gate dialog with both its buttons.
 */
package net.elberia.employee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The app's start as a new user sees it; README's start command runs this and prints the screen. */
public class StartTest extends AppTest {
    @Test public void opensOnTheDashboardSignedOutBehindTheLocationGate() {
        launch();
        System.out.println("MainActivity shows:\n  " + String.join("\n  ", screen()));
        assertTrue(shows("My work"));
        assertTrue(shows("Sign in to continue"));
        assertNotNull(dialog("Location access required"));
        assertTrue(shows("Allow location"));
        assertTrue(shows("App settings"));
    }
}
