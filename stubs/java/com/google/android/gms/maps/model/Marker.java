// Stand-in for the Google Maps SDK, which needs Google Play services (see README).
package com.google.android.gms.maps.model;

/** Stand-in for the Maps SDK's Marker: a title and a position that the app can move. */
public final class Marker {
    private final String title;
    private LatLng position;

    /**
     * Keeps only the title and position, whereas a real marker keeps every option it was given.
     */
    public Marker(MarkerOptions options) {
        title = options.getTitle();
        position = options.getPosition();
    }

    public String getTitle() { return title; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }
}
