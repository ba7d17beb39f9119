/*
 * Follows location permission and tracking: the gate dialog while location is off, granting at the
 * gate while signed out, and the chain after sign-in that starts LocationTrackingService, sends
 * positions and stops it on log out. Permission prompts are answered through grant. The service is
 * driven by hand from the intents the app recorded.
 */
package net.elberia.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class TrackingTest extends AppTest {
    @Test public void theGateAsksUntilLocationIsOnAndLeavesOnResume() {
        allow(ALL_PERMISSIONS);
        locationOn(false);
        launch();
        assertNotNull(dialog("Location access required"));
        assertTrue(shows("Location settings"));
        locationOn(true);
        // The gate checks again on resume, so turning location on and coming back closes the
        // dialog.
        controller.pause().resume();
        idle();
        assertNull(dialog("Location access required"));
    }

    @Test public void allowingLocationAtTheGateWhileSignedOutStartsNoTracking() {
        // Fine and coarse location are withheld, so the gate asks for them.
        allow(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        launch();
        tap("Allow location");
        grant(201, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // No service start is recorded, because tracking waits for a session.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shows("Tracking starts automatically after sign-in."));
    }

    @Test public void afterSignInThePermissionChainStartsTrackingUntilLogOut() throws Exception {
        launch();
        signIn();
        grant(201, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        grant(203, Manifest.permission.POST_NOTIFICATIONS);
        showsSoon("Allow location during work");
        tap("Not now");

        // The started service is only recorded, so the test builds it from that intent and runs
        // its start command.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("net.elberia.employee.START_TRACKING", start.getAction());
        ServiceController<LocationTrackingService> service =
                Robolectric.buildService(LocationTrackingService.class, start).create().startCommand(0, 1);
        idle();
        assertTrue(shows("Active — your administrator can see your work location."));
        assertTrue(app.getSharedPreferences("tracking", Context.MODE_PRIVATE).getBoolean("active", false));

        moveTo(51.0601, 13.7302);
        // The upload leaves on ApiClient's background thread, so the test waits on the server
        // rather than idling once.
        waitFor("the position at the server", () -> server.lastLocation != null);
        assertEquals(51.0601, server.lastLocation.getDouble("lat"), 1e-9);
        // The same position is broadcast to the activity, which puts it on its map as the first
        // marker.
        Marker live = map().markers.get(0);
        assertEquals("Your live location", live.getTitle());
        assertEquals(13.7302, live.getPosition().longitude, 1e-9);

        menu("Log out");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("net.elberia.employee.STOP_TRACKING", stop.getAction());
        // Log out's STOP_TRACKING intent goes to the same service, which clears the flag and stops
        // itself.
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(app.getSharedPreferences("tracking", Context.MODE_PRIVATE).getBoolean("active", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The user answers the system's permission prompt with Allow. */
    private void grant(int requestCode, String... permissions) {
        waitFor("permission request " + requestCode, () -> {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            return request != null && request.requestCode == requestCode;
        });
        // Granting in the shadow first makes later permission checks agree with the result passed
        // to the activity.
        allow(permissions);
        int[] granted = new int[permissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(requestCode, permissions, granted);
        idle();
    }
}
