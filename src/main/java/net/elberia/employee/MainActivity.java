/*
 * Runs the employee app's one screen: OpenID sign-in through AppAuth, a dashboard of assigned
 * routes, and a map page. On the map page a chosen route's stops are drawn, a trip is begun, each
 * stop's survey is filled in with a fresh camera photo, and the trip is concluded. Route JSON
 * comes from ApiClient and is cached in pendingRoute, which the map, trip button, survey dialog
 * and submissions all read. selectedRouteId and openSelectedRoute carry a dashboard choice into
 * loadRoute. Location access is checked on create and on every resume. For a signed-in user the
 * permission chain ends by starting LocationTrackingService, whose broadcasts update the tracking
 * text and the live marker.
 */
package net.elberia.employee;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing OnMapReadyCallback lets the fragment made in buildUi hand back its GoogleMap in
 * onMapReady. Until that happens routeMap is null, and renderRouteMap only caches the route it is
 * given.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Discovery base for the OpenID provider. login fetches the provider's endpoints from it, and
     * the client id and both redirect URIs below must match what the provider has registered for
     * this client.
     */
    private static final String ISSUER = "https://auth.company.example/realms/employee";
    private static final String CLIENT_ID = "employee-mobile";
    /**
     * Custom-scheme redirect URIs that return the browser to the app after sign-in and after
     * sign-out. Their scheme is the package name.
     */
    private static final Uri LOGIN_REDIRECT = Uri.parse("net.elberia.employee:/oauth2redirect");
    private static final Uri LOGOUT_REDIRECT = Uri.parse("net.elberia.employee:/logout");
    /**
     * The 10x codes route the auth flows in onActivityResult. The 20x codes serve both permission
     * requests and activity results: RC_BACKGROUND marks both the app-settings screen and the
     * Android 10 runtime prompt.
     */
    private static final int RC_AUTH = 101;
    private static final int RC_LOGOUT = 102;
    private static final int RC_LOCATION = 201;
    private static final int RC_BACKGROUND = 202;
    private static final int RC_NOTIFICATIONS = 203;
    private static final int RC_SURVEY_CAMERA = 204;

    private AuthorizationService authService;
    private AuthState authState;
    private TextView status, details, routeStops, routeTitle, routeMetrics, trackingStatus;
    private Button authButton, tripButton, refreshRouteButton;
    private ProgressBar progress;
    /**
     * The last route passed to renderRouteMap. The trip button, the Google Maps hand-off, the
     * survey template lookup and the submissions all read it. sendStartTrip and the live-location
     * code also change it in place (status, liveLocation) without reloading.
     */
    private JSONObject pendingRoute;
    /**
     * Camera round-trip state, set by launchSurveyCamera and read in onActivityResult. It holds
     * the stop waiting for a photo, the file the camera writes to, and that photo as Base64 JPEG
     * once prepared. showSurveyPanel will not open while the Base64 value is missing.
     */
    private JSONObject pendingCameraStop;
    private File pendingCameraFile;
    private String pendingEvidenceBase64;
    private GoogleMap routeMap;
    private FusedLocationProviderClient locationClient;
    /**
     * Green marker for the device position. It is reset to null whenever the map is cleared, so
     * updateLiveLocationMarker creates a new marker rather than moving one that was removed.
     */
    private Marker liveLocationMarker;
    /**
     * Kept so that only one location gate and only one background-location prompt are shown at a
     * time. backgroundLocationRequested does the same for the Android 10 runtime request until its
     * result arrives.
     */
    private AlertDialog locationGateDialog;
    private AlertDialog backgroundLocationDialog;
    private boolean backgroundLocationRequested;
    private LinearLayout destinationList;
    private CoordinatorLayout mapRoot, dashboardRoot;
    private FrameLayout appRoot;
    private TextView dashboardTodayTitle, dashboardTodayStatus;
    private LinearLayout dashboardAvailableRoutes;
    /**
     * Index of the navigation leg to draw, or -1 for the whole route. loadRoute resets it to -1,
     * which makes renderRouteMap draw and describe the whole route.
     */
    private int activeLegIndex = -1;
    /**
     * Together these drive the three-way trip button: not started means begin, started with every
     * stop completed means conclude, and started with stops left means open navigation.
     */
    private boolean tripStarted, allSurveysComplete;
    private boolean assignmentExpanded;
    /**
     * Bottom navigation-bar inset in pixels, saved by the insets listener. The drag handler adds
     * it back when it moves the back button.
     */
    private int navigationInsetBottom;
    /**
     * The route the map page shows, and whether the next successful loadRoute should switch to the
     * map page. Only a dashboard route tap sets the flag to true, and every load error clears it.
     */
    private String selectedRouteId;
    private boolean openSelectedRoute;
    private UpdateManager updateManager;

    /**
     * Handles the two actions registered in onStart. LIVE_LOCATION moves the live marker; any
     * other action (TRACKING_STATUS) sets the tracking text. Missing extras fall back to 0,0 and
     * false.
     */
    private final BroadcastReceiver trackingReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if ("net.elberia.employee.LIVE_LOCATION".equals(intent.getAction())) {
                updateLiveLocationMarker(
                        intent.getDoubleExtra("lat", 0),
                        intent.getDoubleExtra("lng", 0)
                );
            } else {
                renderTracking(intent.getBooleanExtra("tracking", false));
            }
        }
    };

    /**
     * The order matters here. authService, the location client and the stored AuthState must exist
     * before buildUi and render use them, and render needs the views that buildUi creates. A
     * stored, authorized session skips sign-in and goes straight to the session bootstrap. The
     * update manager gets a listener that ignores its messages.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authService = new AuthorizationService(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        authState = AuthStore.read(this);
        buildUi();
        render();
        updateManager = new UpdateManager(this, message -> {});
        updateManager.start();
        if (authState.isAuthorized()) bootstrapAndLoadRoute();
        // Runs here as well as in onResume, so the location gate can appear on the very first
        // launch.
        enforceLocationAccess();
    }

    /**
     * The receiver is registered only between onStart and onStop, so status and location
     * broadcasts sent while the activity is stopped are not received. RECEIVER_NOT_EXPORTED means
     * only this app can deliver these actions to it.
     */
    @Override protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("net.elberia.employee.TRACKING_STATUS");
        filter.addAction("net.elberia.employee.LIVE_LOCATION");
        ContextCompat.registerReceiver(
                this,
                trackingReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @Override protected void onStop() {
        unregisterReceiver(trackingReceiver);
        super.onStop();
    }

    /**
     * Builds both pages in code. The map page is a CoordinatorLayout that layers the map fragment,
     * a floating back button, a draggable route card, a bottom action bar and a progress spinner.
     * The dashboard comes from buildDashboard. Both pages fill appRoot, and the map page starts
     * hidden.
     */
    private void buildUi() {
        mapRoot = new CoordinatorLayout(this);
        mapRoot.setBackgroundColor(Color.rgb(232, 235, 233));

        FrameLayout mapContainer = new FrameLayout(this);
        mapContainer.setId(View.generateViewId());
        mapRoot.addView(mapContainer, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // commitNow attaches the fragment synchronously, so getMapAsync can be called straight
        // away. onMapReady arrives later, asynchronously.
        getSupportFragmentManager().beginTransaction()
                .replace(mapContainer.getId(), mapFragment)
                .commitNow();
        mapFragment.getMapAsync(this);

        // These three texts are created here but placed on the dashboard by buildDashboard, so
        // they must exist before buildDashboard runs below.
        status = text("", 13, Color.rgb(88, 94, 91), true);
        details = text("", 12, Color.rgb(104, 110, 107), false);
        trackingStatus = text("", 12, Color.rgb(22, 125, 100), true);

        Button backButton = compactButton("←");
        backButton.setTextSize(25);
        backButton.setTextColor(Color.rgb(18, 20, 19));
        backButton.setElevation(dp(24));
        backButton.setBackground(rounded(Color.WHITE, 28));
        backButton.setOnClickListener(view -> showDashboard());
        CoordinatorLayout.LayoutParams backParams =
                new CoordinatorLayout.LayoutParams(dp(54), dp(54));
        backParams.gravity = Gravity.BOTTOM | Gravity.START;
        backParams.leftMargin = dp(16);
        // 382dp clears the collapsed card: 280dp tall plus its 86dp bottom margin is 366dp,
        // leaving about 16dp of gap. The expanded value 582 follows the same sum with a 480dp
        // card. The drag handler and the insets listener both recompute this margin.
        backParams.bottomMargin = dp(382);
        mapRoot.addView(backButton, backParams);

        LinearLayout routeCard = card();
        routeCard.setId(View.generateViewId());
        TextView handle = new TextView(this);
        handle.setBackground(rounded(Color.rgb(210, 214, 212), 10));
        FrameLayout handleContainer = new FrameLayout(this);
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(dp(48), dp(5));
        handleParams.gravity = Gravity.CENTER;
        handleContainer.addView(handle, handleParams);
        routeCard.addView(handleContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));
        routeCard.addView(text("ASSIGNED ROUTE", 11, Color.rgb(22, 125, 100), true));
        routeTitle = text("No route assigned", 24, Color.rgb(18, 20, 19), true);
        routeTitle.setPadding(0, dp(4), 0, 0);
        routeCard.addView(routeTitle);

        routeMetrics = text("Loading route details…", 14, Color.rgb(76, 82, 79), true);
        routeMetrics.setPadding(0, dp(7), 0, dp(4));
        routeCard.addView(routeMetrics);

        // Plain-text stop summary that is built hidden. loadRoute and the error paths still write
        // into it, even though the visible stop list is destinationList.
        routeStops = text(
                "No route assigned for your device's current date.",
                14,
                Color.rgb(99, 112, 108),
                false
        );
        routeStops.setVisibility(View.GONE);

        destinationList = new LinearLayout(this);
        destinationList.setOrientation(LinearLayout.VERTICAL);
        NestedScrollView routeScroll = new NestedScrollView(this);
        routeScroll.setFillViewport(true);
        routeScroll.setNestedScrollingEnabled(true);
        routeScroll.setVerticalScrollBarEnabled(true);
        routeScroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        routeScroll.addView(destinationList);
        // A weight of 1 with zero height lets the scrolling destination list take whatever height
        // the fixed-size card has left after the header rows.
        routeCard.addView(
                routeScroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
        );

        LinearLayout actionBar = new LinearLayout(this);
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setPadding(dp(12), dp(10), dp(12), dp(10));
        actionBar.setBackground(rounded(Color.WHITE, 24));
        actionBar.setElevation(dp(12));

        tripButton = button("Begin trip");
        // Stays disabled until loadRoute has a route the button can act on.
        tripButton.setEnabled(false);
        tripButton.setOnClickListener(view -> beginOrAdvanceTrip());
        actionBar.addView(tripButton, new LinearLayout.LayoutParams(0, dp(56), 1));

        refreshRouteButton = compactButton("↻");
        refreshRouteButton.setOnClickListener(view -> loadRoute());
        actionBar.addView(refreshRouteButton, new LinearLayout.LayoutParams(dp(56), dp(56)));

        routeStops.setPadding(0, dp(12), 0, dp(12));
        routeStops.setMaxLines(12);
        routeCard.addView(routeStops);
        CoordinatorLayout.LayoutParams routeCardParams =
                new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280));
        routeCardParams.gravity = Gravity.BOTTOM;
        routeCardParams.leftMargin = dp(10);
        routeCardParams.rightMargin = dp(10);
        routeCardParams.bottomMargin = dp(86);
        mapRoot.addView(routeCard, routeCardParams);

        // A one-element array, so the touch lambda can store the press position between events.
        final float[] touchDownY = new float[1];
        // A tap, meaning less than 24dp of travel, toggles the card. A longer drag expands the
        // card when it moves up (negative delta) and collapses it when it moves down. Example:
        // press at raw y 900 and release at 700 gives -200, so the card is expanded to 480dp and
        // the back button goes to 582dp plus the inset. Returning true for every event keeps the
        // whole gesture on the handle.
        handleContainer.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownY[0] = event.getRawY();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float dragDistance = event.getRawY() - touchDownY[0];
                if (Math.abs(dragDistance) < dp(24)) {
                    assignmentExpanded = !assignmentExpanded;
                } else {
                    assignmentExpanded = dragDistance < 0;
                }
                routeCardParams.height = dp(assignmentExpanded ? 480 : 280);
                routeCard.setLayoutParams(routeCardParams);
                backParams.bottomMargin = dp(assignmentExpanded ? 582 : 382) + navigationInsetBottom;
                backButton.setLayoutParams(backParams);
            }
            return true;
        });

        CoordinatorLayout.LayoutParams actionBarParams =
                new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76));
        actionBarParams.gravity = Gravity.BOTTOM;
        actionBarParams.leftMargin = dp(10);
        actionBarParams.rightMargin = dp(10);
        actionBarParams.bottomMargin = dp(10);
        mapRoot.addView(actionBar, actionBarParams);
        // Applies the navigation-bar inset to all three bottom-anchored views together. The 76dp
        // action bar sits 10dp above the inset, the card 86dp above it (right on top of the bar),
        // and the back button above the card. Returning the insets unconsumed leaves them for
        // other views.
        ViewCompat.setOnApplyWindowInsetsListener(actionBar, (view, insets) -> {
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            navigationInsetBottom = bottomInset;
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) view.getLayoutParams();
            params.bottomMargin = dp(10) + bottomInset;
            view.setLayoutParams(params);
            routeCardParams.bottomMargin = dp(86) + bottomInset;
            routeCard.setLayoutParams(routeCardParams);
            backParams.bottomMargin =
                    dp(assignmentExpanded ? 582 : 382) + bottomInset;
            backButton.setLayoutParams(backParams);
            return insets;
        });
        // Asks for a first inset pass, so the margins include the navigation bar even before any
        // inset change.
        ViewCompat.requestApplyInsets(actionBar);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams progressParams =
                new CoordinatorLayout.LayoutParams(dp(46), dp(46));
        progressParams.gravity = Gravity.CENTER;
        mapRoot.addView(progress, progressParams);

        // Both pages are stacked in one FrameLayout and swapped by visibility, so the map fragment
        // and its state survive page changes.
        dashboardRoot = buildDashboard();
        appRoot = new FrameLayout(this);
        appRoot.addView(mapRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        appRoot.addView(dashboardRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapRoot.setVisibility(View.GONE);
        setContentView(appRoot);
    }

    /**
     * Builds the scrolling dashboard. It holds a header with the menu button, the assigned-work
     * card whose route list loadAvailableRoutes fills, and the status, details and tracking texts
     * created in buildUi.
     */
    private CoordinatorLayout buildDashboard() {
        CoordinatorLayout root = new CoordinatorLayout(this);
        root.setBackgroundColor(Color.rgb(244, 246, 245));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(42), dp(20), dp(36));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(
                text("ElbeRia", 25, Color.rgb(18, 20, 19), true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
        );
        // The menu button also serves as sign-in: showAccountMenu starts login when the user is
        // signed out, and setBusy disables the button while auth requests run.
        authButton = compactButton("☰");
        authButton.setTextSize(21);
        authButton.setOnClickListener(this::showAccountMenu);
        header.addView(authButton, new LinearLayout.LayoutParams(dp(52), dp(48)));
        content.addView(header);

        TextView title = text("My work", 34, Color.rgb(18, 20, 19), true);
        title.setPadding(0, dp(26), 0, dp(4));
        content.addView(title);
        content.addView(text("Active assignments", 15, Color.rgb(99, 105, 102), false));

        LinearLayout assignedCard = card();
        assignedCard.addView(text("ASSIGNED WORK", 11, Color.rgb(22, 125, 100), true));
        dashboardTodayTitle = text("Checking assigned routes…", 23, Color.rgb(18, 20, 19), true);
        dashboardTodayTitle.setPadding(0, dp(6), 0, dp(4));
        assignedCard.addView(dashboardTodayTitle);
        dashboardTodayStatus = text(
                "All active assignments appear here",
                14,
                Color.rgb(94, 101, 97),
                false
        );
        assignedCard.addView(dashboardTodayStatus);
        dashboardAvailableRoutes = new LinearLayout(this);
        dashboardAvailableRoutes.setOrientation(LinearLayout.VERTICAL);
        dashboardAvailableRoutes.setPadding(0, dp(12), 0, 0);
        assignedCard.addView(dashboardAvailableRoutes);
        content.addView(assignedCard, cardParams());
        content.addView(status, cardParams());
        content.addView(details);
        content.addView(trackingStatus, cardParams());

        scroll.addView(content);
        root.addView(scroll, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Signed-out users go straight to login. Menu items are matched by their title text, so
     * renaming "Log out" also needs the comparison below changed. Refresh clears selectedRouteId,
     * so the reload starts from the route list.
     */
    private void showAccountMenu(View anchor) {
        if (authState == null || !authState.isAuthorized()) {
            login();
            return;
        }
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("Refresh assignments");
        menu.getMenu().add("Log out");
        menu.setOnMenuItemClickListener(item -> {
            if ("Log out".contentEquals(item.getTitle())) {
                logout();
            } else {
                selectedRouteId = null;
                loadAvailableRoutes();
            }
            return true;
        });
        menu.show();
    }

    /**
     * The 380dp bottom padding keeps the map's controls and camera fitting clear of the route
     * card. onMapReady applies the same value for a map that arrives after this page is shown.
     */
    private void showMapPage() {
        dashboardRoot.setVisibility(View.GONE);
        mapRoot.setVisibility(View.VISIBLE);
        if (routeMap != null) {
            routeMap.setPadding(0, 0, 0, dp(380));
        }
    }

    /**
     * Returning to the dashboard always reloads the route list, so the counts reflect any surveys
     * just submitted.
     */
    private void showDashboard() {
        mapRoot.setVisibility(View.GONE);
        dashboardRoot.setVisibility(View.VISIBLE);
        loadAvailableRoutes();
    }

    /**
     * Fetches the provider's configuration from the issuer and then starts the browser
     * authorization-code flow. A fresh AuthState built from that configuration replaces the old
     * one before launch, and onActivityResult with RC_AUTH finishes the flow. offline_access asks
     * the provider for a refresh token.
     */
    private void login() {
        setBusy(true);
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(ISSUER), (config, ex) -> {
            if (config == null) { setBusy(false); showError("Could not connect to ElbeRia authentication."); return; }
            authState = new AuthState(config);
            AuthorizationRequest request = new AuthorizationRequest.Builder(config, CLIENT_ID, ResponseTypeValues.CODE, LOGIN_REDIRECT)
                    .setScope(AuthorizationRequest.Scope.OPENID + " " + AuthorizationRequest.Scope.PROFILE + " " + AuthorizationRequest.Scope.EMAIL + " offline_access")
                    .build();
            setBusy(false);
            startActivityForResult(authService.getAuthorizationRequestIntent(request), RC_AUTH);
        });
    }

    /**
     * Dispatches on the request code. RC_LOGOUT clears the session whatever the result code.
     * RC_BACKGROUND returns from app settings and starts tracking whether or not background access
     * was granted.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_AUTH && data != null) {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
            AuthorizationException error = AuthorizationException.fromIntent(data);
            // The state is updated even on failure, so any error is recorded and saved. Only a
            // null response stops before the token exchange.
            authState.update(response, error);
            if (response == null) { AuthStore.save(this, authState); render(); showError("Sign-in was cancelled or failed."); return; }
            exchangeCode(response.createTokenExchangeRequest());
        } else if (requestCode == RC_LOGOUT) {
            clearSession();
        } else if (requestCode == RC_BACKGROUND) {
            startTracking();
        } else if (requestCode == RC_SURVEY_CAMERA) {
            // The photo counts only if the camera reported OK and actually wrote bytes to the file
            // for a pending stop. Otherwise the evidence is cleared and the survey stays closed.
            if (resultCode == RESULT_OK && pendingCameraStop != null
                    && pendingCameraFile != null && pendingCameraFile.length() > 0) {
                pendingEvidenceBase64 = prepareEvidencePhoto(pendingCameraFile);
                if (pendingEvidenceBase64 == null) {
                    showError("The shop photo could not be prepared. Please take it again.");
                    // A photo that cannot be decoded, or that is still over the size cap after
                    // compression, sends the user back to the camera for the same stop.
                    launchSurveyCamera(pendingCameraStop);
                    return;
                }
                showSurveyPanel(pendingCameraStop);
                return;
            }
            pendingEvidenceBase64 = null;
            Toast.makeText(this, "A live shop photo is required before the survey can open.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Swaps the authorization code for tokens and saves the updated state in both outcomes. On
     * success it registers the session and loads routes through bootstrapAndLoadRoute.
     */
    private void exchangeCode(TokenRequest request) {
        setBusy(true);
        authService.performTokenRequest(request, (response, ex) -> {
            authState.update(response, ex);
            AuthStore.save(this, authState); setBusy(false); render();
            if (response == null) showError("Token exchange failed. Please sign in again.");
            else bootstrapAndLoadRoute();
        });
    }

    /**
     * POST /session with an empty body must succeed before any route loads. On success the
     * permission chain that ends in tracking starts too, unless tracking is already flagged
     * active. Failures produce no message.
     */
    private void bootstrapAndLoadRoute() {
        ApiClient.request(this, "POST", "/session", new JSONObject(), (code, body) -> {
            if (code >= 200 && code < 300) {
                loadRoute();
                if (!isTracking()) runOnUiThread(this::ensureLocationPermissions);
            }
        });
    }

    /**
     * Needs a selected route. Without one it shows the dashboard list instead. The refresh button
     * is disabled while the request runs and enabled again on every reply.
     */
    private void loadRoute() {
        if (!authState.isAuthorized()) return;
        if (selectedRouteId == null || selectedRouteId.isEmpty()) { loadAvailableRoutes(); return; }
        refreshRouteButton.setEnabled(false);
        // The id is appended to the query as it is, without URL encoding.
        ApiClient.request(this, "GET", "/route/current?routeId=" + selectedRouteId, null, (code, body) -> {
            refreshRouteButton.setEnabled(true);
            if (code < 200 || code >= 300) {
                openSelectedRoute = false;
                routeStops.setText("Could not load the assigned route.");
                return;
            }
            try {
                JSONObject route = new JSONObject(body).optJSONObject("route");
                // A reply with no route object means the route is no longer assigned. Every trip
                // field, the destination list and the map are reset, so no button can act on stale
                // data.
                if (route == null) {
                    routeTitle.setText("Assigned route");
                    routeMetrics.setText("This route is no longer assigned.");
                    routeStops.setText("Choose another assigned route.");
                    pendingRoute = null;
                    selectedRouteId = null;
                    activeLegIndex = -1;
                    tripStarted = false;
                    allSurveysComplete = false;
                    tripButton.setEnabled(false);
                    renderDestinationList(null);
                    dashboardTodayTitle.setText("No assigned routes");
                    dashboardTodayStatus.setText("New assignments will appear here.");
                    openSelectedRoute = false;
                    if (routeMap != null) { routeMap.clear(); liveLocationMarker = null; }
                    return;
                }
                routeTitle.setText(route.optString("name", "Assigned route"));
                // The id from the reply replaces the chosen one, so later calls use whatever id
                // the server returned.
                selectedRouteId = route.optString("id");
                dashboardTodayTitle.setText(route.optString("name", "Assigned route"));
                dashboardTodayStatus.setText(route.optString("route_date", "") + " • "
                        + route.optString("status", "published").replace("_", " "));
                activeLegIndex = -1;
                // Trip state comes from the server: only the status in_progress counts as begun.
                tripStarted = "in_progress".equals(route.optString("status"));
                JSONArray stops = route.optJSONArray("stops");
                // Starts true only for a non-empty list and drops to false at the first stop that
                // is null or not completed. Example: completed flags [true, false, true] give
                // false, and an empty list also gives false, so Conclude never appears for a route
                // without stops.
                allSurveysComplete = stops != null && stops.length() > 0;
                for (int index = 0; stops != null && index < stops.length(); index += 1) {
                    JSONObject stop = stops.optJSONObject(index);
                    if (stop == null || !stop.optBoolean("completed", false)) {
                        allSurveysComplete = false;
                        break;
                    }
                }
                // updateTripButton must follow the two flags set above. renderRouteMap also stores
                // the route in pendingRoute even before the map is ready, which beginOrAdvanceTrip
                // and the survey rely on.
                tripButton.setEnabled(true);
                updateTripButton();
                renderRouteMap(route);
                renderDestinationList(stops);
                StringBuilder summary = new StringBuilder();
                summary.append(route.optString("route_date", "")).append("\n\n");
                for (int index = 0; stops != null && index < stops.length(); index += 1) {
                    // Unlike the loops above, this one uses the throwing getters, so a stop
                    // without coordinates ends in the catch below and shows the
                    // unreadable-response message.
                    JSONObject stop = stops.getJSONObject(index);
                    summary.append(index + 1).append(". ").append(stop.optString("label", "Survey stop")).append("\n   ")
                            .append(String.format("%.5f, %.5f", stop.getDouble("lat"), stop.getDouble("lng"))).append("\n");
                }
                routeStops.setText(summary.toString().trim());
                // Only a route tap on the dashboard sets this flag, so refreshes made from the map
                // page do not switch pages.
                if (openSelectedRoute) {
                    openSelectedRoute = false;
                    showMapPage();
                }
            } catch (Exception parseException) {
                openSelectedRoute = false;
                routeStops.setText("The route response could not be read.");
            }
        });
    }

    /**
     * Rebuilds the dashboard list from GET /routes/available, with one button per route showing
     * completed/total and the status with underscores turned into spaces (in_progress becomes "in
     * progress"). A tap sets selectedRouteId and openSelectedRoute, so loadRoute switches to the
     * map page once that route arrives. It returns early when signed out or before the dashboard
     * exists.
     */
    private void loadAvailableRoutes() {
        if (authState == null || !authState.isAuthorized() || dashboardAvailableRoutes == null) return;
        ApiClient.request(this, "GET", "/routes/available", null, (code, body) -> {
            // The old buttons are removed before the response is checked, so a failed call leaves
            // the list empty under the error title.
            dashboardAvailableRoutes.removeAllViews();
            if (code < 200 || code >= 300) {
                dashboardTodayTitle.setText("Could not load assigned routes");
                dashboardTodayStatus.setText("Check your connection and refresh.");
                openSelectedRoute = false;
                return;
            }
            try {
                JSONArray routes = new JSONObject(body).optJSONArray("routes");
                if (routes == null || routes.length() == 0) {
                    dashboardTodayTitle.setText("No assigned routes");
                    dashboardTodayStatus.setText("New assignments will appear here.");
                    pendingRoute = null;
                    selectedRouteId = null;
                    return;
                }
                dashboardTodayTitle.setText(routes.length() + " routes available");
                dashboardTodayStatus.setText("Choose a route plan to view or begin work.");
                for (int index = 0; index < routes.length(); index += 1) {
                    JSONObject route = routes.optJSONObject(index);
                    if (route == null) continue;
                    int completed = route.optInt("completed_count", 0);
                    int total = route.optInt("stop_count", 0);
                    String status = route.optString("status", "published").replace("_", " ");
                    Button option = compactButton(
                            route.optString("name", "Route") + "\n"
                                    + completed + "/" + total + " surveyed · " + status
                    );
                    option.setAllCaps(false);
                    option.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    option.setPadding(dp(14), 0, dp(12), 0);
                    // Captured for each button, so every listener loads its own route id.
                    final String routeId = route.optString("id");
                    option.setOnClickListener(view -> {
                        selectedRouteId = routeId;
                        openSelectedRoute = true;
                        loadRoute();
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
                    params.bottomMargin = dp(7);
                    dashboardAvailableRoutes.addView(option, params);
                }
            } catch (Exception parseException) {
                dashboardTodayTitle.setText("Routes could not be read");
            }
        });
    }

    /**
     * Until the trip begins, only a locked notice is shown, whatever the stops are. After that,
     * completed stops become disabled green rows and the others open checkDistanceAndOpenSurvey.
     * Numbers follow array positions, so a null entry leaves a gap in the numbering.
     */
    private void renderDestinationList(JSONArray stops) {
        destinationList.removeAllViews();
        if (!tripStarted) {
            TextView locked = text(
                    "Begin this trip to unlock its destination surveys.",
                    14,
                    Color.rgb(99, 112, 108),
                    false
            );
            locked.setPadding(0, dp(14), 0, dp(14));
            destinationList.addView(locked);
            return;
        }
        if (stops == null || stops.length() == 0) {
            TextView empty = text("No destinations assigned.", 14, Color.rgb(99, 112, 108), false);
            empty.setPadding(0, dp(14), 0, dp(14));
            destinationList.addView(empty);
            return;
        }
        for (int index = 0; index < stops.length(); index += 1) {
            JSONObject stop = stops.optJSONObject(index);
            if (stop == null) continue;
            Button option = compactButton((index + 1) + ". " + stop.optString("label", "Survey stop"));
            boolean completed = stop.optBoolean("completed", false);
            if (completed) {
                option.setText("✓  " + (index + 1) + ". "
                        + stop.optString("label", "Survey stop") + "  ·  Surveyed");
                option.setEnabled(false);
                option.setTextColor(Color.rgb(22, 125, 100));
            }
            option.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            option.setTextSize(15);
            option.setAllCaps(false);
            option.setPadding(dp(14), 0, dp(12), 0);
            if (!completed) {
                option.setOnClickListener(view -> checkDistanceAndOpenSurvey(stop));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
            params.bottomMargin = dp(7);
            destinationList.addView(option, params);
        }
    }

    /**
     * Without fine location it shows the location gate instead. Otherwise it takes one
     * high-accuracy reading and measures the straight-line distance to the stop. Within 10 metres
     * the camera opens at once; farther away, or when no position comes back, a warning lets the
     * user decide.
     */
    private void checkDistanceAndOpenSurvey(JSONObject stop) {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            enforceLocationAccess();
            return;
        }
        locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(location -> {
                    if (location == null) {
                        showDistanceWarning(stop, null);
                        return;
                    }
                    // distanceBetween writes the distance in metres into results[0].
                    float[] results = new float[1];
                    Location.distanceBetween(
                            location.getLatitude(),
                            location.getLongitude(),
                            stop.optDouble("lat"),
                            stop.optDouble("lng"),
                            results
                    );
                    // Example: 12.4 m is over the limit, so the warning says "about 12 metres". 8
                    // m opens the camera directly.
                    if (results[0] > 10f) {
                        showDistanceWarning(stop, results[0]);
                    } else {
                        launchSurveyCamera(stop);
                    }
                })
                .addOnFailureListener(error -> {
                    showError("Your location could not be verified. Try again.");
                    enforceLocationAccess();
                });
    }

    /**
     * A null distance means no position was available. The continue button still opens the camera,
     * so the 10-metre rule warns but never blocks.
     */
    private void showDistanceWarning(JSONObject stop, Float distanceMetres) {
        String message = distanceMetres == null
                ? "Your distance from this destination could not be verified."
                : "You are about " + Math.round(distanceMetres)
                + " metres from this destination. Surveys should normally be completed within 10 metres.";
        new AlertDialog.Builder(this)
                .setTitle("You are not at this survey point")
                .setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(
                        "Continue to survey",
                        (dialog, which) -> launchSurveyCamera(stop)
                )
                .show();
    }

    /**
     * Creates a uniquely named JPEG in the app's external pictures folder under SurveyEvidence and
     * shares it with the camera app through the FileProvider authority package + ".fileprovider",
     * which must match the provider declared for the app. The stop and file are recorded and older
     * evidence is dropped before launch, so onActivityResult knows which stop the photo belongs
     * to.
     */
    private void launchSurveyCamera(JSONObject stop) {
        try {
            File directory = new File(
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "SurveyEvidence"
            );
            if (!directory.exists() && !directory.mkdirs()) {
                showError("Could not prepare the camera.");
                return;
            }
            pendingCameraStop = stop;
            pendingEvidenceBase64 = null;
            pendingCameraFile = File.createTempFile("shop-", ".jpg", directory);
            Uri output = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    pendingCameraFile
            );
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // resolveActivity gives null when no installed app handles image capture. The empty
            // temp file already exists at that point.
            if (intent.resolveActivity(getPackageManager()) == null) {
                showError("No camera application is available on this device.");
                return;
            }
            startActivityForResult(intent, RC_SURVEY_CAMERA);
        } catch (Exception exception) {
            showError("Could not open the camera.");
        }
    }

    /**
     * Decodes the photo, shrinks it so its longer side is at most 1280 px, recompresses it as JPEG
     * at quality 78 and returns it Base64-encoded on a single line. Example: 4000×3000 gives scale
     * 0.32 and 1280×960, while 1000×800 keeps scale 1 and is not resized. It returns null when
     * decoding fails, on any exception, or when the JPEG is empty or over 2,000,000 bytes.
     */
    private String prepareEvidencePhoto(File file) {
        try {
            Bitmap original = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (original == null) return null;
            int width = original.getWidth(), height = original.getHeight();
            float scale = Math.min(1f, 1280f / Math.max(width, height));
            Bitmap bitmap = original;
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(
                        original,
                        Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)),
                        true
                );
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 78, stream);
            // Both bitmaps are recycled once compressed. The identity check avoids recycling the
            // same bitmap twice when no scaling happened.
            if (bitmap != original) bitmap.recycle();
            original.recycle();
            byte[] data = stream.toByteArray();
            if (data.length == 0 || data.length > 2_000_000) return null;
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Opens only when prepared evidence exists; otherwise it goes back to the camera. Every stop
     * uses the one template in pendingRoute's survey object. Each non-null question adds one input
     * in order, so questionViews holds exactly one view per such question, and submitSurvey
     * depends on that when it walks both lists in step.
     */
    private void showSurveyPanel(JSONObject stop) {
        if (pendingEvidenceBase64 == null || pendingEvidenceBase64.isEmpty()) {
            launchSurveyCamera(stop);
            return;
        }
        JSONObject template = pendingRoute == null
                ? null
                : pendingRoute.optJSONObject("survey");
        JSONArray questions = template == null ? null : template.optJSONArray("questions");
        if (questions == null || questions.length() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("No survey assigned")
                    .setMessage("The administrator has not attached a survey template to this route.")
                    .setPositiveButton("Close", null)
                    .show();
            return;
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(8), dp(22), 0);
        content.addView(text(template.optString("name", "Survey"), 20, Color.rgb(18, 20, 19), true));
        TextView label = text(stop.optString("label", "Survey stop"), 14, Color.rgb(22, 125, 100), true);
        label.setPadding(0, dp(4), 0, dp(8));
        content.addView(label);
        String routeInstructions = stop.optString("instructions", "").trim();
        if (!routeInstructions.isEmpty()) {
            TextView instructions = text(routeInstructions, 14, Color.rgb(84, 91, 87), false);
            instructions.setPadding(0, dp(8), 0, dp(12));
            content.addView(instructions);
        }

        final List<View> questionViews = new ArrayList<>();
        for (int index = 0; index < questions.length(); index += 1) {
            JSONObject question = questions.optJSONObject(index);
            if (question == null) continue;
            // A question counts as required unless it says otherwise, and required prompts get a
            // trailing asterisk.
            boolean required = question.optBoolean("required", true);
            TextView prompt = text(
                    (index + 1) + ". " + question.optString("prompt", "Question") + (required ? " *" : ""),
                    14,
                    Color.rgb(35, 42, 39),
                    true
            );
            prompt.setPadding(0, dp(12), 0, dp(4));
            content.addView(prompt);
            // Expected-answer questions get a spinner whose position 0 is a placeholder that
            // submitSurvey treats as no answer. Every other answer type gets a multi-line text
            // box.
            if ("expected_answer".equals(question.optString("answer_type"))) {
                Spinner spinner = new Spinner(this);
                List<String> options = new ArrayList<>();
                options.add("Select an answer");
                JSONArray expectedAnswers = question.optJSONArray("expected_answers");
                for (int answerIndex = 0; expectedAnswers != null && answerIndex < expectedAnswers.length(); answerIndex += 1) {
                    options.add(expectedAnswers.optString(answerIndex));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        options
                );
                spinner.setAdapter(adapter);
                content.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
                questionViews.add(spinner);
            } else {
                EditText input = new EditText(this);
                input.setHint("Type your response");
                input.setMinLines(3);
                input.setGravity(Gravity.TOP | Gravity.START);
                content.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                questionViews.add(input);
            }
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        AlertDialog surveyDialog =
                new AlertDialog.Builder(this)
                .setTitle("Survey form")
                .setView(scroll)
                .setNegativeButton("Close", null)
                .setPositiveButton("Submit", null)
                .create();
        // The click listener is set on the shown button rather than through the builder, because
        // builder buttons dismiss the dialog. That way a failed validation leaves the form open
        // with its answers.
        surveyDialog.setOnShowListener(dialogInterface -> {
            Button submit =
                    surveyDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            submit.setOnClickListener(view -> submitSurvey(surveyDialog, stop, questions, questionViews));
        });
        surveyDialog.show();
    }

    /**
     * Walks the questions again, skipping nulls exactly as showSurveyPanel did, so viewIndex stays
     * aligned with questionViews. The first required question left empty stops with a toast and
     * keeps the dialog open. Answers are sent as questionId/value pairs together with the photo. A
     * current position is added when fine location is granted, and the submission goes out whether
     * the reading succeeds, fails or is null.
     */
    private void submitSurvey(
            AlertDialog dialog,
            JSONObject stop,
            JSONArray questions,
            List<View> questionViews
    ) {
        JSONArray answers = new JSONArray();
        try {
            int viewIndex = 0;
            for (int index = 0; index < questions.length(); index += 1) {
                JSONObject question = questions.optJSONObject(index);
                if (question == null) continue;
                View view = questionViews.get(viewIndex++);
                String value;
                if (view instanceof Spinner) {
                    // Position 0 is the placeholder, so it becomes an empty answer; any real
                    // option is sent as its text.
                    value = ((Spinner) view).getSelectedItemPosition() == 0
                            ? ""
                            : String.valueOf(((Spinner) view).getSelectedItem()).trim();
                } else {
                    value = ((EditText) view).getText().toString().trim();
                }
                boolean required = question.optBoolean("required", true);
                if (required && value.isEmpty()) {
                    Toast.makeText(this, "Please answer every required question.", Toast.LENGTH_SHORT).show();
                    return;
                }
                answers.put(new JSONObject()
                        .put("questionId", question.optString("id"))
                        .put("value", value));
            }

            JSONObject payload = new JSONObject();
            payload.put("answers", answers);
            payload.put("evidencePhoto", pendingEvidenceBase64);
            payload.put("evidenceMimeType", "image/jpeg");
            final String routeId = pendingRoute.optString("id");
            final String stopId = stop.optString("id");
            // Submit stays disabled until the server replies, so a double tap cannot post twice.
            // sendSurveySubmission enables it again for every reply.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
                locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                        .addOnSuccessListener(location -> {
                            try {
                                if (location != null) {
                                    payload.put("location", new JSONObject()
                                            .put("lat", location.getLatitude())
                                            .put("lng", location.getLongitude())
                                            .put("accuracy", location.getAccuracy()));
                                }
                            } catch (Exception ignored) {}
                            sendSurveySubmission(dialog, routeId, stopId, payload);
                        })
                        .addOnFailureListener(error ->
                                sendSurveySubmission(dialog, routeId, stopId, payload));
            } else {
                sendSurveySubmission(dialog, routeId, stopId, payload);
            }
        } catch (Exception exception) {
            Toast.makeText(this, "Could not prepare the survey answers.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts to /routes/{route}/stops/{stop}/survey. On 2xx the evidence and temp file are
     * discarded. If autoConcluded is set, the server has ended the trip, so local trip state is
     * cleared and the dashboard shown; otherwise the route reloads to mark the stop done. 409
     * means the stop was already surveyed, so the dialog closes and the route reloads. Other codes
     * keep the dialog and evidence for another try.
     */
    private void sendSurveySubmission(
            AlertDialog dialog,
            String routeId,
            String stopId,
            JSONObject payload
    ) {
        String endpoint = "/routes/" + routeId + "/stops/" + stopId + "/survey";
        ApiClient.request(this, "POST", endpoint, payload, (code, body) -> runOnUiThread(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            if (code >= 200 && code < 300) {
                boolean autoConcluded = false;
                try {
                    autoConcluded = new JSONObject(body).optBoolean("autoConcluded", false);
                } catch (Exception ignored) {}
                pendingEvidenceBase64 = null;
                if (pendingCameraFile != null) pendingCameraFile.delete();
                dialog.dismiss();
                if (autoConcluded) {
                    tripStarted = false;
                    allSurveysComplete = false;
                    selectedRouteId = null;
                    pendingRoute = null;
                    Toast.makeText(this, "Final survey submitted. Trip concluded automatically.", Toast.LENGTH_LONG).show();
                    showDashboard();
                } else {
                    Toast.makeText(this, "Survey submitted.", Toast.LENGTH_SHORT).show();
                    loadRoute();
                }
            } else if (code == 409) {
                dialog.dismiss();
                Toast.makeText(this, "This destination was already surveyed.", Toast.LENGTH_LONG).show();
                loadRoute();
            } else {
                Toast.makeText(this, "Could not submit the survey.", Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Uses the same three states as updateTripButton: begin the trip, conclude it, or reopen
     * turn-by-turn navigation.
     */
    private void beginOrAdvanceTrip() {
        if (pendingRoute == null) return;
        JSONArray stops = pendingRoute.optJSONArray("stops");
        if (stops == null || stops.length() == 0) {
            Toast.makeText(this, "This assignment has no stops.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!tripStarted) {
            // Disabled until sendStartTrip gets a reply, so the start request cannot be sent
            // twice.
            tripButton.setEnabled(false);
            captureAndStartTrip();
        } else if (allSurveysComplete) {
            concludeTrip();
        } else {
            launchFullRouteInGoogleMaps();
        }
    }

    private void updateTripButton() {
        if (!tripStarted) tripButton.setText("Begin trip");
        else if (allSurveysComplete) tripButton.setText("Conclude");
        else tripButton.setText("Open route in Google Maps");
    }

    /**
     * Adds the current position to the start request when fine location is granted. It also stores
     * that position in pendingRoute as a locked liveLocation, so the redraw after the start shows
     * a starting marker. Missing permission, a failed reading or a null reading still send the
     * start request without a location.
     */
    private void captureAndStartTrip() {
        JSONObject payload = new JSONObject();
        try { payload.put("routeId", pendingRoute.optString("id")); }
        catch (Exception ignored) {}
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sendStartTrip(payload);
            return;
        }
        locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(location -> {
                    try {
                        if (location != null) {
                            payload.put("location", new JSONObject()
                                    .put("lat", location.getLatitude())
                                    .put("lng", location.getLongitude())
                                    .put("accuracy", location.getAccuracy()));
                            if (pendingRoute != null) {
                                pendingRoute.put("liveLocation", new JSONObject()
                                        .put("lat", location.getLatitude())
                                        .put("lng", location.getLongitude())
                                        .put("locked", true));
                            }
                        }
                    } catch (Exception ignored) {}
                    sendStartTrip(payload);
                })
                .addOnFailureListener(error -> sendStartTrip(payload));
    }

    /**
     * On success it marks the cached route in_progress instead of reloading, unlocks the
     * destination list, redraws the map and hands off to Google Maps navigation. Any other code
     * only shows a toast.
     */
    private void sendStartTrip(JSONObject payload) {
        ApiClient.request(this, "POST", "/route/current/start", payload, (code, body) -> runOnUiThread(() -> {
            tripButton.setEnabled(true);
            if (code >= 200 && code < 300) {
                tripStarted = true;
                try {
                    if (pendingRoute != null) pendingRoute.put("status", "in_progress");
                } catch (Exception ignored) {}
                updateTripButton();
                renderDestinationList(
                        pendingRoute == null ? null : pendingRoute.optJSONArray("stops")
                );
                renderRouteMap(pendingRoute);
                launchFullRouteInGoogleMaps();
            } else {
                Toast.makeText(this, "Could not begin the trip.", Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Any non-2xx reply is reported as surveys still missing. On success it clears trip state and
     * the map, then returns to the dashboard. loadRoute finds no selected id there, so it also
     * lands on the route list.
     */
    private void concludeTrip() {
        tripButton.setEnabled(false);
        JSONObject payload = new JSONObject();
        try {
            payload.put("routeId", pendingRoute.optString("id"));
        } catch (Exception ignored) {}
        ApiClient.request(this, "POST", "/route/current/conclude", payload, (code, body) -> runOnUiThread(() -> {
            tripButton.setEnabled(true);
            if (code >= 200 && code < 300) {
                Toast.makeText(this, "Run concluded.", Toast.LENGTH_SHORT).show();
                pendingRoute = null;
                selectedRouteId = null;
                tripStarted = false;
                allSurveysComplete = false;
                if (routeMap != null) {
                    routeMap.clear();
                    liveLocationMarker = null;
                }
                showDashboard();
                loadRoute();
            } else {
                Toast.makeText(
                        this,
                        "Complete every destination survey before concluding.",
                        Toast.LENGTH_LONG
                ).show();
            }
        }));
    }


    /**
     * Builds a Google Maps directions link. The last stop is the destination, and all earlier
     * stops become pipe-separated waypoints URL-encoded as one parameter. No origin is given, so
     * Maps starts from the device's position. Example: three stops give destination = stop 3 and
     * waypoints "lat1,lng1|lat2,lng2". The Maps app is preferred, and any handler of the link is
     * used if it is missing.
     */
    private void launchFullRouteInGoogleMaps() {
        if (pendingRoute == null) return;
        JSONArray stops = pendingRoute.optJSONArray("stops");
        if (stops == null || stops.length() == 0) return;
        JSONObject destination = stops.optJSONObject(stops.length() - 1);
        if (destination == null) return;

        StringBuilder uri = new StringBuilder(
                "https://www.google.com/maps/dir/?api=1&travelmode=driving&dir_action=navigate"
                        + "&destination=" + coordinates(destination)
        );
        if (stops.length() > 1) {
            StringBuilder waypoints = new StringBuilder();
            for (int index = 0; index < stops.length() - 1; index += 1) {
                if (waypoints.length() > 0) {
                    waypoints.append("|");
                }
                waypoints.append(coordinates(stops.optJSONObject(index)));
            }
            uri.append("&waypoints=")
                    .append(java.net.URLEncoder.encode(
                            waypoints.toString(),
                            java.nio.charset.StandardCharsets.UTF_8
                    ));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
        }
    }

    /**
     * Formats a stop as "lat,lng". A null stop gives an empty string, and optDouble yields NaN for
     * a missing key.
     */
    private String coordinates(JSONObject location) {
        if (location == null) {
            return "";
        }
        return location.optDouble("lat") + "," + location.optDouble("lng");
    }


    /**
     * Called once the fragment's map exists. The my-location layer is enabled only if fine
     * location is already granted. A route that loaded before the map was ready is drawn now from
     * pendingRoute.
     */
    @Override public void onMapReady(GoogleMap map) {
        routeMap = map;
        routeMap.getUiSettings().setZoomControlsEnabled(false);
        routeMap.getUiSettings().setCompassEnabled(true);
        routeMap.getUiSettings().setMapToolbarEnabled(false);
        routeMap.getUiSettings().setMyLocationButtonEnabled(true);
        routeMap.setPadding(0, 0, 0, dp(380));
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
            routeMap.setMyLocationEnabled(true);
        }
        if (pendingRoute != null) renderRouteMap(pendingRoute);
    }

    /**
     * Caches the route first, so pendingRoute is set even while the map is not ready. It then
     * redraws from scratch: a green live-location marker if present, a numbered marker for each
     * stop, and either the whole-route or the active-leg polyline, with its distance and time
     * written to routeMetrics. Finally the camera fits all collected points, or zooms to level 15
     * when there is only one.
     */
    private void renderRouteMap(JSONObject route) {
        pendingRoute = route;
        if (routeMap == null) return;
        routeMap.clear();
        liveLocationMarker = null;
        JSONArray stops = route.optJSONArray("stops");
        JSONObject navigation = route.optJSONObject("navigation");
        JSONObject liveLocation = route.optJSONObject("liveLocation");
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int boundedPoints = 0;
        if (liveLocation != null) {
            LatLng live = new LatLng(
                    liveLocation.optDouble("lat"),
                    liveLocation.optDouble("lng")
            );
            liveLocationMarker = routeMap.addMarker(new MarkerOptions()
                    .position(live)
                    .title("Your live starting location")
                    .icon(BitmapDescriptorFactory.defaultMarker(
                            BitmapDescriptorFactory.HUE_GREEN
                    )));
            bounds.include(live);
            boundedPoints += 1;
        }
        for (int index = 0; stops != null && index < stops.length(); index += 1) {
            JSONObject stop = stops.optJSONObject(index);
            if (stop == null) continue;
            LatLng point = new LatLng(stop.optDouble("lat"), stop.optDouble("lng"));
            routeMap.addMarker(new MarkerOptions()
                    .position(point)
                    .title((index + 1) + ". " + stop.optString("label", "Survey stop"))
                    .snippet(stop.optString("instructions", "")));
            bounds.include(point);
            boundedPoints += 1;
        }
        if (navigation != null) {
            JSONArray legs = navigation.optJSONArray("legs");
            JSONObject leg = activeLegIndex >= 0
                    && legs != null
                    && activeLegIndex < legs.length()
                    ? legs.optJSONObject(activeLegIndex)
                    : null;
            List<LatLng> points = decodePolyline(
                    leg != null
                            ? leg.optString("encodedPolyline", "")
                            : navigation.optString("encodedPolyline", "")
            );
            if (!points.isEmpty()) {
                routeMap.addPolyline(new PolylineOptions()
                        .addAll(points)
                        .color(Color.rgb(40, 120, 208))
                        .width(dp(5))
                        .geodesic(false));
                // When a single leg is drawn, the bounds restart from that leg's points only,
                // dropping the stop and live markers gathered above.
                if (leg != null) {
                    bounds = new LatLngBounds.Builder();
                    boundedPoints = 0;
                }
                for (LatLng point : points) {
                    bounds.include(point);
                    boundedPoints += 1;
                }
            }
            int distanceMetres = leg != null
                    ? leg.optInt("distanceMeters", 0)
                    : navigation.optInt("distanceMeters", 0);
            int durationSeconds = leg != null
                    ? leg.optInt("durationSeconds", 0)
                    : navigation.optInt("durationSeconds", 0);
            // Distances of 1000 m or more are shown in kilometres with one decimal. Example:
            // 12,340 m gives "12.3 km", 850 m gives "850 m", 95 s rounds to 2 min, and 0 s still
            // shows 1 min because of the max.
            String distance = distanceMetres >= 1_000
                    ? String.format("%.1f km", distanceMetres / 1000.0)
                    : distanceMetres + " m";
            int minutes = Math.max(1, Math.round(durationSeconds / 60f));
            String status = leg != null
                    ? "To destination " + (activeLegIndex + 1)
                    + " • " + distance + " • about " + minutes + " min"
                    : "Whole route • " + distance + " • about " + minutes + " min • "
                    + (navigation.optBoolean("startsFromLiveLocation")
                    ? "starts from your live location" : "starts at stop 1");
            routeMetrics.setText(status);
        } else {
            routeMetrics.setText("Stops loaded. Driving route is temporarily unavailable.");
        }

        // With one point the camera zooms straight to it, using the live location when present and
        // otherwise the first stop. With several points it waits for the map to finish loading
        // before fitting the bounds with 48dp padding, because newLatLngBounds needs a laid-out
        // map.
        if (boundedPoints == 1) {
            LatLng target = liveLocation != null
                    ? new LatLng(liveLocation.optDouble("lat"), liveLocation.optDouble("lng"))
                    : new LatLng(
                    stops.optJSONObject(0).optDouble("lat"),
                    stops.optJSONObject(0).optDouble("lng")
            );
            routeMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
        } else if (boundedPoints > 1) {
            LatLngBounds boundsToFit = bounds.build();
            routeMap.setOnMapLoadedCallback(() ->
                    routeMap.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(boundsToFit, dp(48))
                    ));
        }
    }

    /**
     * Ignores out-of-range coordinates and every update once the trip has begun, so the captured
     * starting marker stays put. It creates the marker when the map is ready and none exists, and
     * otherwise moves the existing one. The position is also stored in pendingRoute so the next
     * redraw keeps it.
     */
    private void updateLiveLocationMarker(double lat, double lng) {
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180 || tripStarted) return;
        LatLng point = new LatLng(lat, lng);
        if (liveLocationMarker == null && routeMap != null) {
            liveLocationMarker = routeMap.addMarker(new MarkerOptions()
                    .position(point)
                    .title("Your live location")
                    .icon(BitmapDescriptorFactory.defaultMarker(
                            BitmapDescriptorFactory.HUE_GREEN
                    )));
        } else if (liveLocationMarker != null) {
            liveLocationMarker.setPosition(point);
        }
        try {
            if (pendingRoute != null) {
                pendingRoute.put("liveLocation", new JSONObject().put("lat", lat).put("lng", lng));
            }
        } catch (Exception ignored) {}
    }

    /** Decodes an encoded polyline string into coordinates. */
    private List<LatLng> decodePolyline(String encoded) {
        // Encoded-polyline format. Each character minus 63 gives 5 data bits plus a continuation
        // bit (0x20), and chunks are ORed in lowest first. A set low bit in the result marks a
        // negative value: result 3 decodes to ~1 = -2, and result 4 to 2. Each value is a delta
        // from the previous point in units of 1e-5 degrees, hence the running sums and the
        // division. An empty string gives an empty list.
        List<LatLng> points = new ArrayList<>();
        int index = 0, latitude = 0, longitude = 0;
        while (index < encoded.length()) {
            int result = 0, shift = 0, bite;
            do {
                bite = encoded.charAt(index++) - 63;
                result |= (bite & 0x1f) << shift;
                shift += 5;
            } while (bite >= 0x20 && index < encoded.length());
            latitude += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            result = 0;
            shift = 0;
            do {
                bite = encoded.charAt(index++) - 63;
                result |= (bite & 0x1f) << shift;
                shift += 5;
            } while (bite >= 0x20 && index < encoded.length());
            longitude += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            points.add(new LatLng(latitude / 1e5, longitude / 1e5));
        }
        return points;
    }

    /**
     * One step of a chain that onRequestPermissionsResult re-enters after each answer. The order
     * is fine location first, then notifications on Android 13 and later, then the background
     * step, which ends in startTracking. Each call asks only for the first thing still missing.
     */
    private void ensureLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, RC_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, RC_NOTIFICATIONS);
        } else requestBackgroundOrStart();
    }

    /**
     * True only when fine location is granted and either the GPS or the network provider is
     * switched on.
     */
    private boolean hasRequiredLocationAccess() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * When access is in place, it closes any open gate and, for a signed-in user who is not yet
     * tracking, resumes the permission chain. Otherwise it shows a gate dialog that cannot be
     * cancelled, unless one is already showing. The dialog's button requests the permission or
     * opens location settings, depending on which of the two is missing.
     */
    private void enforceLocationAccess() {
        if (hasRequiredLocationAccess()) {
            if (locationGateDialog != null) {
                locationGateDialog.dismiss();
                locationGateDialog = null;
            }
            if (authState != null && authState.isAuthorized() && !isTracking()) {
                ensureLocationPermissions();
            }
            return;
        }
        if (locationGateDialog != null && locationGateDialog.isShowing()) {
            return;
        }

        boolean permissionMissing = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED;
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this)
                        .setTitle("Location access required")
                        .setMessage(permissionMissing
                                ? "ElbeRia cannot be used without precise location access. Allow location to continue."
                                : "ElbeRia cannot be used while device location is turned off. Turn location on to continue.")
                        .setCancelable(false)
                        .setPositiveButton(
                                permissionMissing ? "Allow location" : "Location settings",
                                (dialogInterface, which) -> {
                                    // Clearing the reference before acting lets the next
                                    // enforceLocationAccess, for example on resume, build a new
                                    // gate if access is still missing.
                                    locationGateDialog = null;
                                    if (permissionMissing) {
                                        ActivityCompat.requestPermissions(
                                                this,
                                                new String[]{
                                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                                },
                                                RC_LOCATION
                                        );
                                    } else {
                                        startActivity(
                                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                        );
                                    }
                                }
                        );
        // When no rationale is due, which includes the case where the system will not show the
        // prompt again, the request may appear to do nothing. So an extra button opens the app's
        // own settings page.
        if (permissionMissing && !ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        )) {
            dialog.setNeutralButton("App settings", (dialogInterface, which) -> {
                locationGateDialog = null;
                startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())
                ));
            });
        }
        locationGateDialog = dialog.create();
        locationGateDialog.setCanceledOnTouchOutside(false);
        locationGateDialog.show();
    }

    private void requestBackgroundOrStart() {
        // From API 30 background location cannot be granted from a runtime prompt, so the user is
        // sent to app settings. "Not now" still starts tracking with foreground access. Only one
        // such dialog or request is open at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (backgroundLocationDialog != null && backgroundLocationDialog.isShowing()) return;
            backgroundLocationDialog = new AlertDialog.Builder(this)
                    .setTitle("Allow location during work")
                    .setMessage("For route tracking with the screen locked, open Permissions, choose Location, then select “Allow all the time”.")
                    .setNegativeButton("Not now", (dialog, which) -> startTracking())
                    .setPositiveButton("Open settings", (dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())), RC_BACKGROUND))
                    .show();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (backgroundLocationRequested) return;
            backgroundLocationRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, RC_BACKGROUND);
        } else startTracking();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A fine-location grant moves a signed-in user to the next step. Notification and
        // background results move on whether or not they were granted. Anything else shows the
        // location gate again.
        if (requestCode == RC_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { if (authState.isAuthorized()) ensureLocationPermissions(); }
        else if (requestCode == RC_NOTIFICATIONS) requestBackgroundOrStart();
        else if (requestCode == RC_BACKGROUND) { backgroundLocationRequested = false; startTracking(); }
        else enforceLocationAccess();
    }

    /**
     * Starts LocationTrackingService in the foreground with the start action and shows the active
     * text at once, without waiting for the service's status broadcast.
     */
    private void startTracking() {
        ContextCompat.startForegroundService(this, new Intent(this, LocationTrackingService.class).setAction("net.elberia.employee.START_TRACKING"));
        renderTracking(true);
    }

    private void stopTracking() {
        startService(new Intent(this, LocationTrackingService.class).setAction("net.elberia.employee.STOP_TRACKING"));
        renderTracking(false);
    }

    /**
     * Reads the "active" flag in the "tracking" preferences; this class only reads it and never
     * writes it.
     */
    private boolean isTracking() { return getSharedPreferences("tracking", MODE_PRIVATE).getBoolean("active", false); }

    /**
     * Stops tracking first. It then ends the provider session in the browser when the
     * configuration has an end-session endpoint and an ID token exists; otherwise only the local
     * session is cleared. RC_LOGOUT in onActivityResult clears the local session when the browser
     * returns, whatever the result.
     */
    private void logout() {
        if (isTracking()) stopTracking();
        AuthorizationServiceConfiguration config = authState.getAuthorizationServiceConfiguration();
        if (config == null || config.endSessionEndpoint == null || TextUtils.isEmpty(authState.getIdToken())) { clearSession(); return; }
        EndSessionRequest request = new EndSessionRequest.Builder(config)
                .setIdTokenHint(authState.getIdToken())
                .setPostLogoutRedirectUri(LOGOUT_REDIRECT)
                .build();
        startActivityForResult(authService.getEndSessionRequestIntent(request), RC_LOGOUT);
    }

    /**
     * Replaces the state with an empty AuthState rather than null, because several methods call
     * isAuthorized on it without a null check.
     */
    private void clearSession() {
        authState = new AuthState();
        AuthStore.clear(this); render(); Toast.makeText(this, "Signed out", Toast.LENGTH_SHORT).show();
    }

    /**
     * Syncs the sign-in texts, the refresh button and the tracking text with the current AuthState
     * and the stored tracking flag.
     */
    private void render() {
        boolean signedIn = authState != null && authState.isAuthorized();
        status.setText(signedIn ? "You’re signed in" : "Sign in to continue");
        details.setText(signedIn ? "Employee realm authentication is active." : "Use your ElbeRia employee account.");
        authButton.setText("☰");
        refreshRouteButton.setEnabled(signedIn);
        renderTracking(isTracking());
    }

    /**
     * There are three messages: active tracking, signed in but waiting for permissions, or signed
     * out.
     */
    private void renderTracking(boolean active) {
        trackingStatus.setText(active
                ? "Active — your administrator can see your work location."
                : (authState != null && authState.isAuthorized()
                ? "Waiting for location permission…"
                : "Tracking starts automatically after sign-in."));
    }

    /**
     * Shows the map page's spinner and blocks the menu button while sign-in requests run.
     */
    private void setBusy(boolean busy) { progress.setVisibility(busy ? View.VISIBLE : View.GONE); authButton.setEnabled(!busy); }
    /**
     * Plain TextView factory; the size is in sp, the default unit of setTextSize.
     */
    private TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD); return view; }
    /**
     * Dark rounded button with white, non-capitalised text; compactButton and the route rows build
     * on it.
     */
    private Button button(String text) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(Color.WHITE); b.setBackground(rounded(Color.rgb(18, 20, 19), 14)); return b; }
    private Button compactButton(String text) { Button b = button(text); b.setTextSize(14); b.setPadding(dp(8), 0, dp(8), 0); return b; }
    /**
     * White rounded, elevated vertical container used for the route card and the dashboard's work
     * card.
     */
    private LinearLayout card() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20), dp(18), dp(20), dp(20)); l.setElevation(dp(10)); l.setBackground(rounded(Color.WHITE, 22)); return l; }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private CoordinatorLayout.LayoutParams overlayParams(int gravity, int marginDp) {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = gravity;
        params.leftMargin = dp(marginDp);
        params.rightMargin = dp(marginDp);
        return params;
    }

    /**
     * Full width with an 18dp top gap, used between dashboard cards.
     */
    private LinearLayout.LayoutParams cardParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0, dp(18), 0, 0); return p; }
    private LinearLayout.LayoutParams buttonParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)); p.setMargins(0, dp(8), 0, 0); return p; }
    private LinearLayout.LayoutParams matchWrap(int height) { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height); }
    /**
     * Converts dp to pixels, rounding to the nearest one. Example: 54dp at density 2.75 is 148.5,
     * which rounds to 149 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void showError(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * Stops the update manager before super, and disposes of the AuthorizationService afterwards
     * to release its resources.
     */
    @Override protected void onDestroy() {
        updateManager.stop();
        super.onDestroy();
        authService.dispose();
    }

    /**
     * Returning from location or app settings lands here. The gate is re-evaluated, and once
     * access is in place the permission chain continues.
     */
    @Override protected void onResume() {
        super.onResume();
        if (updateManager != null) {
            updateManager.checkOnResume();
        }
        enforceLocationAccess();
    }
}
