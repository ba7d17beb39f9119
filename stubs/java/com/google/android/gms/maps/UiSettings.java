// Stand-in for the Google Maps SDK, which needs Google Play services (see README).
package com.google.android.gms.maps;

/** Stand-in for the Maps SDK's UiSettings: the map controls have no renderer to show on here. */
public final class UiSettings {
    UiSettings() {}

    /**
     * Stores nothing, whereas the real class keeps each setting and has a getter for it.
     */
    public void setZoomControlsEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}

    public void setMapToolbarEnabled(boolean enabled) {}

    public void setMyLocationButtonEnabled(boolean enabled) {}
}
