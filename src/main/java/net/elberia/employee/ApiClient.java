/*
 * Sends one JSON request to the API and hands the result to a Callback on the main thread. request
 * reads the stored AuthState, and when signed in, AppAuth supplies an access token, refreshing it
 * first if needed. A successful refresh is written back through AuthStore before send runs on the
 * shared pool. send does the blocking HTTP exchange, reads the body and posts code and body to the
 * main looper, so callbacks may touch views and unsynchronised fields.
 */
package net.elberia.employee;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the company API with the signed-in user's access token, refreshed when it has expired.
 * The network work runs off the main thread; the callback runs on the main thread.
 */
final class ApiClient {
    private static final String BASE_URL = "https://api.company.example";
    /**
     * One cached pool serves every request: idle threads are reused and new ones are made as calls
     * overlap, so requests never queue behind each other.
     */
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    interface Callback {
        /** code is the HTTP status, or -1 when the connection failed (body is then empty). */
        void onResponse(int code, String body);
    }

    private ApiClient() {}

    static void request(Context context, String method, String path, JSONObject body, Callback callback) {
        Context appContext = context.getApplicationContext();
        AuthState state = AuthStore.read(appContext);
        // A signed-out call still goes out, only without an Authorization header.
        if (!state.isAuthorized()) {
            NETWORK.execute(() -> send(method, path, body, null, callback));
            return;
        }
        AuthorizationService service = new AuthorizationService(appContext);
        state.performActionWithFreshTokens(service, (accessToken, idToken, exception) -> {
            service.dispose();
            // A refresh changes the stored tokens; a failed one leaves the call unauthorised.
            if (exception == null) AuthStore.save(appContext, state);
            // After a failed refresh accessToken may be null, and send then leaves the header out.
            NETWORK.execute(() -> send(method, path, body, accessToken, callback));
        });
    }

    private static void send(String method, String path, JSONObject body, String accessToken, Callback callback) {
        int code;
        String response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            code = connection.getResponseCode();
            // Statuses from 400 up carry their body on the error stream: a 404 reads
            // getErrorStream, a 200 getInputStream. The error stream can be null when there is no
            // body, which becomes "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? "" : read(in);
            connection.disconnect();
        } catch (Exception failed) {
            // Any failure, from a bad URL to a timeout (15 s to connect, 30 s to read), collapses
            // to -1 with an empty body.
            code = -1;
            response = "";
        }
        // code and response are assigned in two branches, so they are copied into final locals the
        // lambda can capture.
        int resultCode = code;
        String resultBody = response;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(resultCode, resultBody));
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1, then decodes the whole body as UTF-8 at
            // once, so characters split across chunks stay intact.
            for (int count; (count = stream.read(buffer)) > 0; ) out.write(buffer, 0, count);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
