/*
 * Base for the app's Robolectric tests, standing in for the device. Each test gets a fresh stubs
 * server, a browser-like app, location switched on and an empty FileProvider root cache.
 * Subclasses then grant permissions, launch MainActivity and drive it by visible text. The waiting
 * helpers pump the main looper while the app's background network threads finish. browse with
 * follow replays AppAuth's browser round trip against the stubs server, and close tears the
 * activity down after each test.
 */
package net.elberia.employee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import net.elberia.stubs.StubServer;
import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Plays the device for the app under Robolectric: the stubs server, the installed apps, the
 * permissions and position, and the user's taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every permission the app asks for, for tests that begin past the permission prompts.
     */
    static final String[] ALL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    protected StubServer server;
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before public void device() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Gives ACTION_VIEW intents for http and https pages an activity to resolve to, as a
        // browser would.
        install("com.example.browser", filter(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE, "http", "https"));
        locationOn(true);
        // FileProvider keeps its roots per authority for the process; each test has new app folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After public void close() {
        // Runs the rest of the lifecycle, so MainActivity's pause, stop and destroy code runs in
        // every test that launched it.
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start, resume and visible; idle then runs what
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void allow(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected void locationOn(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(on);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Moves the device to a position, as its GPS would report it. */
    protected void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A 5-metre accuracy and the current time make the reading look fresh and precise.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Installs an app whose one activity answers the intent filter. */
    protected void install(String packageName, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package carries a signature and an activity with the given filter, so the package
        // manager both lists the app and resolves intents to it.
        info.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    protected static IntentFilter filter(String action, String category, String... schemes) {
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity intents match only activities with CATEGORY_DEFAULT, so every
        // filter adds it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) filter.addCategory(category);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        return filter;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the app's network calls run until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // 15 seconds in nanoseconds; nanoTime does not jump when the wall clock changes.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < deadline) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                // The short sleep gives the app's network threads time to finish between looper
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
        // The failure lists the visible texts and the latest toast, to show where the app stopped.
        fail("Timed out waiting for " + what + "; the screen shows " + screen()
                + ", the last toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The texts that are visible on the activity and in any open dialog. */
    protected List<String> screen() {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews()) texts.add(view.getText().toString());
        return texts;
    }

    protected boolean shows(String text) {
        return find(text) != null;
    }

    protected void showsSoon(String text) {
        waitFor("\"" + text + "\"", () -> shows(text));
    }

    protected void tap(String text) {
        // find runs again after the wait, so the click goes to the view that is current at that
        // moment.
        waitFor("a view \"" + text + "\" to tap", () -> find(text) != null && find(text).isEnabled());
        find(text).performClick();
        idle();
    }

    /** The visible view with the given text, else the first whose text starts with it. */
    protected TextView find(String text) {
        TextView partial = null;
        for (TextView view : textViews()) {
            String shown = view.getText().toString();
            // An exact match returns at once, even after a prefix match: "Whole route • " returns
            // the first view starting with it unless some view shows exactly that text.
            if (shown.equals(text)) return view;
            if (partial == null && shown.startsWith(text)) partial = view;
        }
        return partial;
    }

    /** The open dialog that shows the given text. */
    protected AlertDialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            List<TextView> views = new ArrayList<>();
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), views);
            for (TextView view : views) {
                // A prefix match, so a dialog can be named by the start of any of its texts.
                if (view.getText().toString().startsWith(text)) return (AlertDialog) dialog;
            }
        }
        return null;
    }

    protected void menu(String title) {
        // The menu button. The popup's items are not views, so the item is found in the menu and
        // its listener is called directly.
        tap("☰");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int index = 0; index < popup.getMenu().size(); index++) {
            MenuItem item = popup.getMenu().getItem(index);
            if (title.contentEquals(item.getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        fail("No menu item " + title);
    }

    protected ShadowActivity.IntentForResult startedForResult() {
        waitFor("an activity started for a result",
                () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The camera app's intent, past the activities that the app started before it. */
    protected ShadowActivity.IntentForResult camera() {
        ShadowActivity.IntentForResult started;
        // Skips results started for other reasons, such as sign-in; if no capture intent ever
        // comes, startedForResult times out and fails the test.
        do started = startedForResult(); while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction()));
        return started;
    }

    /** The map that the app draws on, as the Play services stand-in keeps it. */
    protected GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().getFragments().get(0)).getMapAsync(ready -> map[0] = ready);
        idle();
        return map[0];
    }

    /** Signs in through the realm, as the user would with the device's browser. */
    protected void signIn() throws Exception {
        // With no session, tapping the menu button starts the sign-in request for a result.
        tap("☰");
        browse(startedForResult(), AppTest::follow);
        showsSoon("You’re signed in");
    }

    /**
     * Runs AppAuth's own management activity for a request the app started: the device's browser
     * opens its URL and returns where the browser lands, and the result goes back to the app.
     */
    protected void browse(ShadowActivity.IntentForResult started, Function<Uri, Uri> browser) {
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
        // The management activity starts the browser with the realm's URL; that data is what the
        // browser function loads.
        Uri url = shadowOf(management.get()).getNextStartedActivity().getData();
        // AppAuth's activity learns that the browser came back from this new intent; if it has not
        // finished yet, a pause and resume makes it handle the response.
        management.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, browser.apply(url)));
        if (!management.get().isFinishing()) management.pause().resume();
        ShadowActivity shadow = shadowOf(management.get());
        // Hands the management activity's result back to MainActivity as the answer to its
        // original request.
        shadowOf(activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** The browser loads the URL from the stubs server and lands on its redirect. */
    protected static Uri follow(Uri url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Redirects stay unfollowed, so the Location header itself is returned rather than
            // loaded.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 302) throw new AssertionError("No redirect from " + url);
            return Uri.parse(connection.getHeaderField("Location"));
        } catch (java.io.IOException failed) {
            throw new AssertionError(failed);
        }
    }

    private List<TextView> textViews() {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), views);
        }
        return views;
    }

    private static void collect(View view, List<TextView> views) {
        // A hidden view hides its whole subtree, and empty texts are left out, so screen lists
        // only what a user could read.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) views.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), views);
            }
        }
    }
}
