/*
 * Covers the session: signing in and keeping it across a restart, refreshing an expired token, a
 * cancelled sign-in and log out. AuthStore is read directly to confirm what was stored.
 */
package net.elberia.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import net.openid.appauth.AuthState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class SignInTest extends AppTest {
    @Before public void signedOutDevice() {
        allow(ALL_PERMISSIONS);
        launch();
    }

    @Test public void signInIsSavedAndListsTheRoutes() throws Exception {
        signIn();
        assertTrue(AuthStore.read(app).isAuthorized());
        showsSoon("Altstadt shops\n0/3 surveyed · published");
        assertTrue(shows("Harbour kiosk\n0/1 surveyed · published"));

        // A new activity must restore the session from preferences without signing in again.
        controller.pause().stop().destroy();
        launch();
        assertTrue(shows("You’re signed in"));
        showsSoon("Altstadt shops");
    }

    @Test public void anExpiredAccessTokenIsRefreshedForTheNextCall() throws Exception {
        signIn();
        showsSoon("2 routes available");
        AuthState session = AuthStore.read(app);
        String expired = session.getAccessToken();
        JSONObject stored = session.jsonSerialize();
        // Setting the stored token response's expires_at into the past makes AppAuth treat the
        // token as expired, so the next API call refreshes it first.
        stored.getJSONObject("mLastTokenResponse").put("expires_at", System.currentTimeMillis() - 1000);
        AuthStore.save(app, AuthState.jsonDeserialize(stored));
        // With one route removed, "1 routes available" can only show if the call made after the
        // refresh reached the server.
        server.data.getJSONArray("routes").remove(1);
        menu("Refresh assignments");
        showsSoon("1 routes available");
        assertNotEquals(expired, AuthStore.read(app).getAccessToken());
    }

    @Test public void cancelledSignInSaysSoAndStaysSignedOut() {
        tap("☰");
        // The browser function returns an error redirect instead of loading the page, as when the
        // user declines.
        browse(startedForResult(), url -> Uri.parse("net.elberia.employee:/oauth2redirect?error=access_denied"));
        assertEquals("Sign-in was cancelled or failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Sign in to continue"));
        assertFalse(AuthStore.read(app).isAuthorized());
    }

    @Test public void logOutEndsTheRealmSession() throws Exception {
        signIn();
        String accessToken = AuthStore.read(app).getAccessToken();
        menu("Log out");
        browse(startedForResult(), AppTest::follow);
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Sign in to continue"));
        // The token from before log out, sent straight to the API, must now be refused.
        HttpURLConnection call = (HttpURLConnection) new URL("https://api.company.example/routes/available").openConnection();
        call.setRequestProperty("Authorization", "Bearer " + accessToken);
        assertEquals(401, call.getResponseCode());
    }
}
