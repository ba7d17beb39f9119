/*
 * Drives the trip screens end to end under Robolectric and checks both what the app shows and what
 * reached the server's in-memory trips: beginning a route, surveying stops, refused and accepted
 * concluding, and concluding through the last survey. Setup grants every permission, puts the
 * device at 51.05189, 13.74132 and installs a camera app before launch and sign-in, so all three
 * are in place when the app starts. Tests stage or inspect server state by reading and editing
 * server.trips directly, while the private helpers walk the UI steps that a route, the camera and
 * the survey form need.
 */
package net.elberia.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

public class TripTest extends AppTest {
    @Before public void signedInAtTheFirstStop() throws Exception {
        allow(ALL_PERMISSIONS);
        moveTo(51.05189, 13.74132);
        install("com.example.camera", filter(MediaStore.ACTION_IMAGE_CAPTURE, null));
        launch();
        signIn();
    }

    @Test public void beginTripStartsItHereAndOpensGoogleMaps() throws Exception {
        // Something must handle an https view intent for the app to open the route, so a maps app
        // is installed first.
        install("com.google.android.apps.maps", filter(Intent.ACTION_VIEW, null, "https"));
        begin("Altstadt shops");
        JSONObject trip = server.trips.get("route-altstadt");
        assertEquals("in_progress", trip.getString("status"));
        assertEquals(51.05189, trip.getJSONObject("start").getDouble("lat"), 1e-9);
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("51.04983,13.73851", maps.getData().getQueryParameter("destination"));
        // The waypoints arrive URL-encoded, with "%2C" as a comma and "%7C" as the bar between
        // points, and the first one is where setup placed the device.
        assertTrue(maps.getDataString().contains("&waypoints=51.05189%2C13.74132%7C51.05302%2C13.7376"));
        assertTrue(shows("1. Kiosk Neumarkt"));
    }

    @Test public void aSurveyNeedsItsRequiredAnswersAndMarksTheStop() throws Exception {
        begin("Altstadt shops");
        tap("1. Kiosk Neumarkt");
        takePhoto();
        showsSoon("Survey form");
        tap("Submit");
        // The app itself refuses the form while a required answer is unset, and the form stays
        // open.
        assertEquals("Please answer every required question.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Survey form"));
        answer("Yes");
        showsSoon("✓  1. Kiosk Neumarkt  ·  Surveyed");
        JSONObject stored = server.trips.get("route-altstadt").getJSONObject("stops").getJSONObject("stop-1");
        assertEquals("Yes", stored.getJSONArray("answers").getJSONObject(0).getString("value"));
        assertEquals(51.05189, stored.getJSONObject("location").getDouble("lat"), 1e-9);
        byte[] photo = Base64.decode(stored.getString("evidencePhoto"), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The 2000×1500 picture from takePhoto arrives with its longer side at 1280, so the
        // 2000-pixel width was scaled down before sending.
        assertEquals(1280, Math.max(sent.getWidth(), sent.getHeight()));
        tap("←");
        showsSoon("Altstadt shops\n1/3 surveyed · in progress");
    }

    @Test public void aStopSurveyedElsewhereIsReportedAndShownSurveyed() throws Exception {
        begin("Altstadt shops");
        // Marks stop-1 surveyed on the server after the trip began, so the submit meets the
        // server's 409 already_surveyed answer; the app reports it and still shows the stop as
        // surveyed.
        server.trips.get("route-altstadt").getJSONObject("stops").put("stop-1", new JSONObject());
        tap("1. Kiosk Neumarkt");
        takePhoto();
        answer("No");
        showsSoon("✓  1. Kiosk Neumarkt  ·  Surveyed");
        assertEquals("This destination was already surveyed.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void concludeIsRefusedWithStopsLeftAndDoneWithNone() throws Exception {
        // The trip is staged with all three stops surveyed before the route is opened, so the
        // screen offers Conclude.
        JSONObject trip = new JSONObject().put("status", "in_progress").put("stops", new JSONObject()
                .put("stop-1", new JSONObject()).put("stop-2", new JSONObject()).put("stop-3", new JSONObject()));
        server.trips.put("route-altstadt", trip);
        tap("Altstadt shops");
        showsSoon("Conclude");
        // With stop-3 removed the server counts 2 of 3 surveys and answers 409 surveys_incomplete;
        // waitFor is needed because the toast appears only after the request returns.
        Object third = trip.getJSONObject("stops").remove("stop-3");
        tap("Conclude");
        waitFor("the refusal", () -> "Complete every destination survey before concluding."
                .equals(ShadowToast.getTextOfLatestToast()));
        trip.getJSONObject("stops").put("stop-3", third);
        tap("Conclude");
        // Concluded routes drop out of the server's available list, so only one route remains
        // listed.
        showsSoon("1 routes available");
        assertEquals("concluded", trip.getString("status"));
        assertFalse(shows("Altstadt shops"));
    }

    @Test public void theLastSurveyOfAnAutoConcludingRouteEndsTheTrip() throws Exception {
        // The device moves before begin, so the trip starts here rather than at the position setup
        // chose.
        moveTo(51.07410, 13.72630);
        begin("Harbour kiosk");
        tap("1. Kiosk Pieschen");
        takePhoto();
        answer("Yes");
        // One survey ending the trip means this route has a single stop and the server concludes
        // it on its last survey.
        showsSoon("1 routes available");
        assertEquals("Final survey submitted. Trip concluded automatically.", ShadowToast.getTextOfLatestToast());
        assertFalse(shows("Harbour kiosk"));
    }

    private void begin(String route) {
        tap(route);
        tap("Begin trip");
        showsSoon("Open route in Google Maps");
    }

    /** Plays the camera app: it writes a full-size JPEG to the app's file and returns. */
    private void takePhoto() throws Exception {
        ShadowActivity.IntentForResult camera = camera();
        // The app names in EXTRA_OUTPUT where the picture must go, so the photo is written there.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the app must read the photo from the output Uri; idle
        // then runs the result handling on the main looper.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
    }

    private void answer(String choice) {
        showsSoon("Survey form");
        // The view that shows the prompt sits directly inside the spinner, so its parent is the
        // spinner.
        Spinner spinner = (Spinner) find("Select an answer").getParent();
        for (int index = 0; index < spinner.getCount(); index++) {
            if (choice.equals(spinner.getItemAtPosition(index))) spinner.setSelection(index);
        }
        tap("Submit");
    }
}
