// Stand-in for the Google Maps SDK, which needs Google Play services (see README).
package com.google.android.gms.maps;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Maps SDK's CameraUpdateFactory, which needs Google Play services: each update
 * wraps its target (a position and zoom, or bounds and padding) in the real CameraUpdate.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    /**
     * Usable before the Maps SDK is initialized, whereas the real factory throws until then.
     */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(ObjectWrapper.wrap(new Object[]{target, zoom}));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(ObjectWrapper.wrap(new Object[]{bounds, padding}));
    }
}
