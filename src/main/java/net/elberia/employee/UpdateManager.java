/*
 * Asks GET /app/version whether a newer build exists and, if so, shows a dialog that opens its
 * download URL. start and checkOnResume both lead to check. Its guard lets only one request run at
 * a time, and none while an offer is showing. stop sets a flag that the response callback tests,
 * so a late answer is dropped. All state is touched on the main thread, where ApiClient delivers
 * its callback.
 */
package net.elberia.employee;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

/**
 * Checks the company API for a newer version of the app at start and whenever the app returns to
 * the front, and offers it in a dialog. Every outcome goes to the listener as a message.
 */
final class UpdateManager {
    interface Listener {
        void onMessage(String message);
    }

    private final Activity activity;
    private final Listener listener;
    private AlertDialog dialog;
    private boolean checking, stopped;

    UpdateManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    void start() {
        check();
    }

    void checkOnResume() {
        check();
    }

    /** Ends the checks: no dialog or callback reaches the activity after this. */
    void stop() {
        stopped = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    private void check() {
        // One check at a time, and none while an offer is on screen.
        if (stopped || checking || (dialog != null && dialog.isShowing())) return;
        checking = true;
        ApiClient.request(activity, "GET", "/app/version", null, (code, body) -> {
            // Cleared first, so every answer, even a dropped one, frees the next check.
            checking = false;
            if (stopped) return;
            try {
                // Any status outside 2xx, including -1 for a failed connection, ends in the
                // failure message below.
                if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
                JSONObject latest = new JSONObject(body);
                long installed = PackageInfoCompat.getLongVersionCode(
                        activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                // The server's versionCode must exceed the installed one: with 42 installed, 42
                // reports up to date and 43 offers the update.
                if (latest.getLong("versionCode") <= installed) {
                    listener.onMessage("ElbeRia is up to date.");
                    return;
                }
                // A missing versionName shows as empty text, but a missing url throws and counts
                // as a failed check.
                offer(latest.optString("versionName"), latest.getString("url"));
            } catch (Exception failed) {
                listener.onMessage("Could not check for updates.");
            }
        });
    }

    private void offer(String versionName, String url) {
        String message = "Version " + versionName + " of ElbeRia is available.";
        listener.onMessage(message);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage(message)
                .setNegativeButton("Later", null)
                .setPositiveButton("Update", (shown, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .show();
    }
}
