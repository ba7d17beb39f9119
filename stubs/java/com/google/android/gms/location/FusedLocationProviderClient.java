// Stand-in for Google Play services' fused location client (see README).
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' fused location client, which can't run under Robolectric:
 * the members the app calls, with the real signatures. LocationServices hands out the
 * implementation, which answers from the device's LocationManager.
 */
public interface FusedLocationProviderClient {
    Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken);

    Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper);

    Task<Void> removeLocationUpdates(LocationCallback callback);
}
