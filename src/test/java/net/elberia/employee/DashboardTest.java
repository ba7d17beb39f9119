/*
 * Checks the signed-in dashboard against the stubs server's data: opening a route page and going
 * back, a route the server stops assigning, an empty route list and a lost connection.
 */
package net.elberia.employee;

import static org.junit.Assert.assertTrue;

import net.elberia.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DashboardTest extends AppTest {
    @Before public void signedIn() throws Exception {
        allow(ALL_PERMISSIONS);
        launch();
        signIn();
    }

    @Test public void aPickedRouteOpensItsPageAndBackReturns() {
        tap("Altstadt shops");
        showsSoon("Whole route • ");
        // The distance, duration and starting stop are checked by shape only, since their numbers
        // come from the server's route.
        assertTrue(find("Whole route • ").getText().toString()
                .matches("Whole route • \\d+ m • about \\d+ min • starts at stop 1"));
        assertTrue(shows("Altstadt shops"));
        assertTrue(shows("Begin this trip to unlock its destination surveys."));
        tap("←");
        showsSoon("2 routes available");
        assertTrue(shows("Harbour kiosk\n0/1 surveyed · published"));
    }

    @Test public void aRouteNoLongerAssignedResetsItsPage() throws Exception {
        tap("Altstadt shops");
        showsSoon("Whole route • ");
        // Marking the trip concluded on the server makes the next refresh treat the route as no
        // longer assigned.
        server.trips.put("route-altstadt", new JSONObject().put("status", "concluded").put("stops", new JSONObject()));
        tap("↻");
        showsSoon("This route is no longer assigned.");
        assertTrue(shows("Assigned route"));
    }

    @Test public void noAssignedRoutesSaysSo() throws Exception {
        server.data.put("routes", new JSONArray());
        menu("Refresh assignments");
        showsSoon("No assigned routes");
    }

    @Test public void aFailedConnectionShowsTheErrorState() throws Exception {
        // With the server down, ApiClient reports -1 and the route list shows its error state; the
        // finally block starts a server again.
        server.stop();
        try {
            menu("Refresh assignments");
            showsSoon("Could not load assigned routes");
            assertTrue(shows("Check your connection and refresh."));
        } finally {
            StubServer.start();
        }
    }
}
