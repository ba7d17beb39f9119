/*
 * Checks the route page's map and the survey distance warning. The device is placed before launch,
 * so the app has a position from the start.
 */
package net.elberia.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class MapTest extends AppTest {
    @Before public void signedIn() throws Exception {
        allow(ALL_PERMISSIONS);
        moveTo(51.05189, 13.74132);
        launch();
        signIn();
    }

    @Test public void theRoutePageMapsEachStopAndTheServersRouteLine() throws Exception {
        tap("Altstadt shops");
        showsSoon("Whole route");
        GoogleMap map = map();
        JSONArray stops = server.data.getJSONArray("routes").getJSONObject(0).getJSONArray("stops");
        // One marker per stop, and one polyline through the same points in the same order; each
        // marker is titled with its stop's 1-based number and label.
        assertEquals(stops.length(), map.markers.size());
        List<LatLng> line = map.polylines.get(0).getPoints();
        assertEquals(stops.length(), line.size());
        for (int index = 0; index < stops.length(); index++) {
            JSONObject stop = stops.getJSONObject(index);
            assertEquals((index + 1) + ". " + stop.getString("label"), map.markers.get(index).getTitle());
            assertEquals(stop.getDouble("lat"), line.get(index).latitude, 1e-9);
            assertEquals(stop.getDouble("lng"), line.get(index).longitude, 1e-9);
        }
    }

    @Test public void farFromTheStopTheSurveyWarnsBeforeTheCamera() {
        // A camera app must exist for the capture intent to resolve after the warning.
        install("com.example.camera", filter(MediaStore.ACTION_IMAGE_CAPTURE, null));
        tap("Altstadt shops");
        tap("Begin trip");
        // 0.001 degrees of latitude north of the launch position, about 111 metres.
        moveTo(51.05289, 13.74132);
        tap("1. Kiosk Neumarkt");
        showsSoon("You are not at this survey point");
        assertTrue(shows("You are about 111 metres from this destination."));
        // Going on past the warning must still start the camera, which is found among the other
        // started activities.
        tap("Continue to survey");
        assertNotNull(camera());
    }
}
