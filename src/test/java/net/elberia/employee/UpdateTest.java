/*
 * Checks the update check that runs at start against the version the server reports. A higher
 * versionCode brings an update dialog whose button opens the server's download URL, and the
 * installed version produces only an up-to-date message.
 */
package net.elberia.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UpdateTest extends AppTest {
    @Before public void allowed() {
        allow(ALL_PERMISSIONS);
    }

    @Test public void aNewerVersionIsOfferedAtStartAndUpdateOpensIt() throws Exception {
        // This is set before launch because the check runs at start, and it is higher than the
        // installed version.
        server.data.getJSONObject("app").put("versionCode", 2).put("versionName", "1.1");
        launch();
        showsSoon("Update available");
        showsSoon("Version 1.1 of ElbeRia is available.");
        tap("Update");
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.data.getJSONObject("app").getString("url"), download.getDataString());
    }

    @Test public void theInstalledVersionOffersNothing() {
        launch();
        List<String> messages = new ArrayList<>();
        // A second check is run directly with a message sink so its report can be read; waitFor
        // covers its asynchronous answer.
        new UpdateManager(activity, messages::add).start();
        waitFor("the check", () -> !messages.isEmpty());
        assertEquals("ElbeRia is up to date.", messages.get(0));
        assertNull(dialog("Update available"));
    }
}
