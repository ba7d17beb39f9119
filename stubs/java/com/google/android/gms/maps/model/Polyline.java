// Stand-in for the Google Maps SDK, which needs Google Play services (see README).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Maps SDK's Polyline: the points of a line drawn on the map. */
public final class Polyline {
    private final List<LatLng> points;

    /**
     * Keeps only the points, dropping the width, colour and other options that the real line
     * keeps.
     */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() { return points; }
}
