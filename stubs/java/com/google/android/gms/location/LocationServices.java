// Stand-in for Google Play services' fused location client (see README).
package com.google.android.gms.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices, which can't run under Robolectric. Its
 * client answers from the device's android.location.LocationManager (Robolectric's, where a test
 * sets the position) and fails as the real one does without a location permission.
 */
public class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new DeviceLocationClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new DeviceLocationClient(context);
    }

    private static final class DeviceLocationClient implements FusedLocationProviderClient {
        private final Context context;
        private final LocationManager locationManager;
        private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        DeviceLocationClient(Context context) {
            this.context = context.getApplicationContext();
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * Ignores the priority and the cancellation token and returns the newer of the last known
         * GPS and network fixes, or null if there are none, where the real client can fetch a
         * fresh fix at the asked priority.
         */
        @Override public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
            if (!permitted()) return Tasks.forException(new SecurityException("Location permission missing"));
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null || (network != null && network.getTime() > gps.getTime())) gps = network;
            return Tasks.forResult(gps);
        }

        @Override public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            if (!permitted()) throw new SecurityException("Location permission missing");
            // As with the real client, a new request for the same callback replaces the old one.
            removeLocationUpdates(callback);
            LocationListener listener = location ->
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            listeners.put(callback, listener);
            // Listens to the GPS provider only, at the request's interval with no minimum
            // distance, while the real client fuses several sources and honours the request's
            // priority.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getIntervalMillis(), 0f, listener, looper);
            return Tasks.forResult(null);
        }

        @Override public Task<Void> removeLocationUpdates(LocationCallback callback) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) locationManager.removeUpdates(listener);
            return Tasks.forResult(null);
        }

        private boolean permitted() {
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
