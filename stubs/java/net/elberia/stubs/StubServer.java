// Stand-in for the company API server and sign-in realm (see README).
package net.elberia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company's servers, which can't be had here: the company API and the company
 * sign-in realm (OpenID Connect), in one small HTTPS server on 127.0.0.1:443. stubs/hosts points
 * api.company.example and auth.company.example at this machine and stubs/stubs.p12 holds the
 * self-signed key for both names. The employee, the routes and the app version come from
 * stubs/data.json; sessions, trips, surveys and positions are kept in memory.
 */
public final class StubServer {
    public static final String ISSUER = "https://auth.company.example/realms/employee";
    private static final String OIDC = "/realms/employee/protocol/openid-connect";
    private static final char[] KEY_PASSWORD = "stubs-only".toCharArray();
    private static final long TOKEN_SECONDS = 300;
    private static final double DRIVING_METRES_PER_SECOND = 30 / 3.6;
    private static StubServer running;

    private final HttpsServer server;
    /** The data file as loaded; a test may change it before the app asks. */
    public JSONObject data;
    /** Per route id: "status", "stops" (stop id → survey submission), optional "start" position. */
    public final Map<String, JSONObject> trips = new HashMap<>();
    /** The employee's latest tracked position, as the app sent it. */
    public JSONObject lastLocation;
    private final Map<String, JSONObject> codes = new HashMap<>();
    /** Access and refresh tokens → their session; a session is {"idToken", "revoked", "expires"}. */
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();

    private StubServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stubs.p12")) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once, or resets the running one to the data file with nobody signed in. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) running = new StubServer();
        running.reset();
        return running;
    }

    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        trips.clear();
        codes.clear();
        accessTokens.clear();
        refreshTokens.clear();
        lastLocation = null;
    }

    public void stop() {
        server.stop(0);
        synchronized (StubServer.class) {
            running = null;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        try {
            if (path.startsWith("/realms/")) {
                realm(exchange, path, query, body);
            } else if (path.equals("/app/version")) {
                send(exchange, 200, data.getJSONObject("app"));
            } else if (session(exchange) == null) {
                send(exchange, 401, error("invalid_token"));
            } else {
                api(exchange, exchange.getRequestMethod() + " " + path, query,
                        body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (Exception malformed) {
            send(exchange, 400, error("invalid_request"));
        }
    }

    // ---- The sign-in realm ----

    private void realm(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        JSONObject client = data.getJSONObject("client");
        switch (path) {
            case "/realms/employee/.well-known/openid-configuration":
                send(exchange, 200, new JSONObject()
                        .put("issuer", ISSUER)
                        .put("authorization_endpoint", ISSUER + "/protocol/openid-connect/auth")
                        .put("token_endpoint", ISSUER + "/protocol/openid-connect/token")
                        .put("end_session_endpoint", ISSUER + "/protocol/openid-connect/logout")
                        .put("jwks_uri", ISSUER + "/protocol/openid-connect/certs")
                        .put("response_types_supported", new JSONArray().put("code"))
                        .put("subject_types_supported", new JSONArray().put("public"))
                        .put("id_token_signing_alg_values_supported", new JSONArray().put("none"))
                        .put("code_challenge_methods_supported", new JSONArray().put("S256")));
                return;
            case OIDC + "/certs":
                // An empty key set, where a real realm publishes the public keys that sign its
                // tokens; the tokens here carry no signature.
                send(exchange, 200, new JSONObject().put("keys", new JSONArray()));
                return;
            case OIDC + "/auth": {
                String redirect = query.get("redirect_uri");
                if (!client.getString("id").equals(query.get("client_id"))
                        || !contains(client.getJSONArray("redirectUris"), redirect)
                        || !"code".equals(query.get("response_type"))) {
                    // A wrong response_type also gets a JSON 400 here, whereas under OAuth 2.0 a
                    // valid client is sent back to its redirect URI with an error parameter.
                    send(exchange, 400, error("invalid_client"));
                    return;
                }
                // The stand-in signs in the data file's employee without a login form.
                String code = UUID.randomUUID().toString();
                codes.put(code, new JSONObject()
                        .put("redirect_uri", redirect)
                        .put("code_challenge", query.getOrDefault("code_challenge", ""))
                        .put("nonce", query.getOrDefault("nonce", "")));
                redirect(exchange, redirect, "code", code, "state", query.get("state"));
                return;
            }
            case OIDC + "/token":
                token(exchange, form(body), client);
                return;
            case OIDC + "/logout": {
                String redirect = query.get("post_logout_redirect_uri");
                if (!contains(client.getJSONArray("postLogoutRedirectUris"), redirect)) {
                    send(exchange, 400, error("invalid_redirect_uri"));
                    return;
                }
                String idToken = query.getOrDefault("id_token_hint", "");
                for (JSONObject session : accessTokens.values()) {
                    if (idToken.equals(session.getString("idToken"))) session.put("revoked", true);
                }
                redirect(exchange, redirect, "state", query.get("state"));
                return;
            }
            default:
                send(exchange, 404, error("not_found"));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form, JSONObject client) throws Exception {
        if (!client.getString("id").equals(form.get("client_id"))) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        JSONObject session;
        String nonce;
        if ("authorization_code".equals(form.get("grant_type"))) {
            // A code is used once, for its own redirect URI and PKCE verifier.
            JSONObject grant = codes.remove(form.getOrDefault("code", ""));
            String verifier = form.getOrDefault("code_verifier", "");
            if (grant == null || !grant.getString("redirect_uri").equals(form.get("redirect_uri"))
                    || !grant.getString("code_challenge").equals(challenge(verifier))) {
                send(exchange, 400, error("invalid_grant"));
                return;
            }
            session = new JSONObject().put("revoked", false);
            nonce = grant.getString("nonce");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            session = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (session == null || session.getBoolean("revoked")) {
                send(exchange, 400, error("invalid_grant"));
                return;
            }
            nonce = null;
        } else {
            send(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject employee = data.getJSONObject("employee");
        JSONObject claims = new JSONObject()
                .put("iss", ISSUER)
                .put("aud", client.getString("id"))
                .put("sub", employee.getString("sub"))
                .put("name", employee.getString("name"))
                .put("email", employee.getString("email"))
                .put("iat", now)
                .put("exp", now + TOKEN_SECONDS);
        if (nonce != null && !nonce.isEmpty()) claims.put("nonce", nonce);
        // An unsigned JWT: the app checks the claims, not a signature.
        String idToken = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        session.put("idToken", idToken).put("expires", (now + TOKEN_SECONDS) * 1000);
        accessTokens.put(accessToken, session);
        refreshTokens.put(refreshToken, session);
        // The scope is always the same string, whatever the app asked for, whereas a real server
        // reports the scope it actually granted.
        send(exchange, 200, new JSONObject()
                .put("access_token", accessToken)
                .put("token_type", "Bearer")
                .put("expires_in", TOKEN_SECONDS)
                .put("refresh_token", refreshToken)
                .put("id_token", idToken)
                .put("scope", "openid profile email offline_access"));
    }

    /** The session of the request's bearer token, or null when it is missing, unknown, revoked or expired. */
    private JSONObject session(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        JSONObject session = accessTokens.get(header.substring(7));
        if (session == null || session.getBoolean("revoked")
                || session.getLong("expires") < System.currentTimeMillis()) return null;
        return session;
    }

    // ---- The company API ----

    private void api(HttpExchange exchange, String call, Map<String, String> query, JSONObject body) throws Exception {
        if (call.equals("POST /session")) {
            send(exchange, 200, new JSONObject().put("employee", data.getJSONObject("employee")));
        } else if (call.equals("GET /routes/available")) {
            JSONArray routes = new JSONArray();
            JSONArray all = data.getJSONArray("routes");
            for (int index = 0; index < all.length(); index++) {
                JSONObject route = all.getJSONObject(index);
                JSONObject trip = trip(route);
                if (trip.getString("status").equals("concluded")) continue;
                routes.put(new JSONObject()
                        .put("id", route.getString("id"))
                        .put("name", route.getString("name"))
                        .put("route_date", route.getString("route_date"))
                        .put("status", trip.getString("status"))
                        .put("stop_count", route.getJSONArray("stops").length())
                        .put("completed_count", trip.getJSONObject("stops").length()));
            }
            send(exchange, 200, new JSONObject().put("routes", routes));
        } else if (call.equals("GET /route/current")) {
            JSONObject route = route(query.get("routeId"));
            send(exchange, 200, new JSONObject().put("route", route == null ? JSONObject.NULL : current(route)));
        } else if (call.equals("POST /route/current/start")) {
            JSONObject route = route(body.optString("routeId"));
            if (route == null) {
                send(exchange, 404, error("route_not_found"));
                return;
            }
            JSONObject trip = trip(route).put("status", "in_progress");
            if (body.has("location")) trip.put("start", body.getJSONObject("location"));
            send(exchange, 200, new JSONObject().put("status", "in_progress"));
        } else if (call.equals("POST /route/current/conclude")) {
            JSONObject route = route(body.optString("routeId"));
            if (route == null) {
                send(exchange, 404, error("route_not_found"));
            } else if (trip(route).getJSONObject("stops").length() < route.getJSONArray("stops").length()) {
                send(exchange, 409, error("surveys_incomplete"));
            } else {
                trip(route).put("status", "concluded");
                send(exchange, 200, new JSONObject().put("status", "concluded"));
            }
        } else if (call.equals("POST /location")) {
            lastLocation = new JSONObject().put("lat", body.getDouble("lat")).put("lng", body.getDouble("lng"))
                    .put("accuracy", body.optDouble("accuracy", 0)).put("at", System.currentTimeMillis());
            send(exchange, 200, new JSONObject());
        } else if (call.matches("POST /routes/[^/]+/stops/[^/]+/survey")) {
            String[] parts = call.split("/");
            survey(exchange, route(parts[2]), parts[4], body);
        } else {
            send(exchange, 404, error("not_found"));
        }
    }

    private void survey(HttpExchange exchange, JSONObject route, String stopId, JSONObject body) throws Exception {
        JSONObject stop = route == null ? null : find(route.getJSONArray("stops"), stopId);
        if (stop == null) {
            send(exchange, 404, error("stop_not_found"));
            return;
        }
        JSONObject trip = trip(route);
        if (trip.getJSONObject("stops").has(stopId)) {
            send(exchange, 409, error("already_surveyed"));
            return;
        }
        String photo = body.optString("evidencePhoto", "");
        if (photo.isEmpty() || Base64.getDecoder().decode(photo).length == 0) {
            send(exchange, 400, error("photo_required"));
            return;
        }
        Map<String, String> answers = new HashMap<>();
        JSONArray given = body.optJSONArray("answers");
        for (int index = 0; given != null && index < given.length(); index++) {
            JSONObject answer = given.getJSONObject(index);
            answers.put(answer.getString("questionId"), answer.optString("value", "").trim());
        }
        JSONArray questions = route.getJSONObject("survey").getJSONArray("questions");
        for (int index = 0; index < questions.length(); index++) {
            JSONObject question = questions.getJSONObject(index);
            if (question.optBoolean("required", true) && answers.getOrDefault(question.getString("id"), "").isEmpty()) {
                send(exchange, 400, error("answer_required"));
                return;
            }
        }
        trip.getJSONObject("stops").put(stopId, body);
        boolean concluded = trip.getJSONObject("stops").length() == route.getJSONArray("stops").length()
                && route.optBoolean("concludeOnLastSurvey");
        if (concluded) trip.put("status", "concluded");
        send(exchange, 200, new JSONObject().put("autoConcluded", concluded));
    }

    /** The route as the app reads it: stops with "completed", its survey, status and navigation. */
    private JSONObject current(JSONObject route) throws Exception {
        JSONObject trip = trip(route);
        JSONObject result = new JSONObject(route.toString()).put("status", trip.getString("status"));
        result.remove("concludeOnLastSurvey");
        List<double[]> points = new ArrayList<>();
        JSONObject start = trip.optJSONObject("start");
        if (start != null) points.add(new double[]{start.getDouble("lat"), start.getDouble("lng")});
        JSONArray stops = result.getJSONArray("stops");
        for (int index = 0; index < stops.length(); index++) {
            JSONObject stop = stops.getJSONObject(index);
            stop.put("completed", trip.getJSONObject("stops").has(stop.getString("id")));
            points.add(new double[]{stop.getDouble("lat"), stop.getDouble("lng")});
        }
        JSONArray legs = new JSONArray();
        double metres = 0;
        for (int index = 1; index < points.size(); index++) {
            double leg = distance(points.get(index - 1), points.get(index));
            metres += leg;
            legs.put(new JSONObject()
                    .put("encodedPolyline", encode(points.subList(index - 1, index + 1)))
                    .put("distanceMeters", Math.round(leg))
                    .put("durationSeconds", Math.round(leg / DRIVING_METRES_PER_SECOND)));
        }
        return result.put("navigation", new JSONObject()
                .put("encodedPolyline", encode(points))
                .put("distanceMeters", Math.round(metres))
                .put("durationSeconds", Math.round(metres / DRIVING_METRES_PER_SECOND))
                .put("startsFromLiveLocation", start != null)
                .put("legs", legs));
    }

    private JSONObject route(String id) throws Exception {
        JSONObject route = find(data.getJSONArray("routes"), id);
        return route == null || trip(route).getString("status").equals("concluded") ? null : route;
    }

    private JSONObject trip(JSONObject route) throws Exception {
        String id = route.getString("id");
        if (!trips.containsKey(id)) {
            trips.put(id, new JSONObject().put("status", "published").put("stops", new JSONObject()));
        }
        return trips.get(id);
    }

    // ---- Helpers ----

    /** Great-circle distance in metres. */
    private static double distance(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[0]), lat2 = Math.toRadians(to[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    /** The encoded-polyline format: 1e5 fixed-point deltas in 5-bit chunks, each plus 63. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static String challenge(String verifier) throws Exception {
        return base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        for (int index = 0; index < items.length(); index++) {
            if (items.getJSONObject(index).getString("id").equals(id)) return items.getJSONObject(index);
        }
        return null;
    }

    private static boolean contains(JSONArray values, String value) throws Exception {
        for (int index = 0; index < values.length(); index++) {
            if (values.getString(index).equals(value)) return true;
        }
        return false;
    }

    private static JSONObject error(String code) {
        JSONObject error = new JSONObject();
        try {
            error.put("error", code);
        } catch (Exception never) {
            // A string value always fits.
        }
        return error;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void redirect(HttpExchange exchange, String target, String... parameters) throws IOException {
        StringBuilder location = new StringBuilder(target);
        for (int index = 0; index + 1 < parameters.length; index += 2) {
            if (parameters[index + 1] == null) continue;
            location.append(location.indexOf("?") < 0 ? '?' : '&').append(parameters[index]).append('=')
                    .append(URLEncoder.encode(parameters[index + 1], StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
