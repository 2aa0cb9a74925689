// Stand-in for Google's Maps SDK: the map's own controls (none are drawn here).
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * Starts false, unlike the SDK's default of true.
     */
    private boolean myLocationButtonEnabled;

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
