// Stand-in for the Google Maps SDK, which needs Google Play services (see README).
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Stand-in for the Maps SDK's BitmapDescriptorFactory, which needs Google Play services: a
 * default marker is described by its hue.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    /**
     * Needs no SDK initialization, whereas the real factory throws without it.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(ObjectWrapper.wrap(hue));
    }
}
