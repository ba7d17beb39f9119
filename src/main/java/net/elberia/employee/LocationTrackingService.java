/*
 * Runs as a foreground service while the device position is shared. onStartCommand turns a
 * STOP_TRACKING intent into stopTracking, and anything else, including the null intent of a sticky
 * restart, into startTracking. startTracking shows the ongoing notification, requests
 * high-accuracy fused updates every 30 seconds and marks tracking active. Each update reaches
 * callback on the main looper, and report posts it to /location through ApiClient and broadcasts
 * it inside the app. setActive keeps the "active" preference and the TRACKING_STATUS broadcast in
 * step, whichever way tracking ends.
 */
package net.elberia.employee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import org.json.JSONObject;

/**
 * Foreground location service. START_TRACKING requests location updates, sends each position to
 * the company API and broadcasts it as LIVE_LOCATION; STOP_TRACKING ends it. The "tracking"
 * preferences' "active" flag and the TRACKING_STATUS broadcast tell MainActivity its state.
 */
public class LocationTrackingService extends Service {
    private static final String ACTION_STOP = "net.elberia.employee.STOP_TRACKING";
    private static final String CHANNEL_ID = "tracking";
    private static final int NOTIFICATION_ID = 1;
    private static final long INTERVAL_MILLIS = 30_000;

    private FusedLocationProviderClient locationClient;
    private final LocationCallback callback = new LocationCallback() {
        @Override public void onLocationResult(@NonNull LocationResult result) {
            // A result can hold several positions batched together; each one is reported in order.
            for (Location location : result.getLocations()) report(location);
        }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTracking();
            // Not sticky, so the system does not recreate a service that was told to stop.
            return START_NOT_STICKY;
        }
        // START_TRACKING, or a restart of the sticky service.
        startTracking();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void startTracking() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so every start may run
            // this.
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Work location", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("ElbeRia")
                .setContentText("Sharing your work location with your administrator.")
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the service declares the location type along with its notification.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Kept for the service's lifetime so stopTracking removes updates from the same client and
        // callback.
        if (locationClient == null) locationClient = LocationServices.getFusedLocationProviderClient(this);
        try {
            locationClient.requestLocationUpdates(
                    new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MILLIS).build(),
                    callback,
                    Looper.getMainLooper());
        } catch (SecurityException noPermission) {
            // Without location permission the request throws; tracking is torn down at once, so
            // the flag ends false rather than true.
            stopTracking();
            return;
        }
        setActive(true);
    }

    private void stopTracking() {
        if (locationClient != null) locationClient.removeLocationUpdates(callback);
        setActive(false);
        // Removes the notification as the service leaves the foreground, then ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void setActive(boolean active) {
        getSharedPreferences("tracking", MODE_PRIVATE).edit().putBoolean("active", active).apply();
        // Limited to this app's package, so only its own receivers get the state.
        sendBroadcast(new Intent("net.elberia.employee.TRACKING_STATUS")
                .setPackage(getPackageName())
                .putExtra("tracking", active));
    }

    private void report(Location location) {
        try {
            // The API's answer is ignored. JSONObject.put throws on NaN or infinite values, and
            // any failure here skips only the upload, not the broadcast below.
            ApiClient.request(this, "POST", "/location", new JSONObject()
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("accuracy", location.getAccuracy()), (code, body) -> {});
        } catch (Exception ignored) {}
        sendBroadcast(new Intent("net.elberia.employee.LIVE_LOCATION")
                .setPackage(getPackageName())
                .putExtra("lat", location.getLatitude())
                .putExtra("lng", location.getLongitude()));
    }
}
