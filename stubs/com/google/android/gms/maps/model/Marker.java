// Stand-in for Google's Maps SDK: a marker on the map. It keeps what its options gave; the map it
// stands on (its host) draws it and shows its info window, one window at a time.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map's side of a marker. */
    public interface Host {
        void invalidate();

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);

        void remove(Marker marker);
    }

    private final MarkerOptions options;
    private final Host host;

    /**
     * Public here; in the SDK markers come only from GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, Host host) {
        this.options = options.copy();
        this.host = host;
    }

    /** What the map view draws: icon, anchors, position. */
    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
        host.invalidate();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
        host.invalidate();
    }

    public boolean isVisible() {
        return options.isVisible();
    }

    public void setVisible(boolean visible) {
        options.visible(visible);
        if (!visible) hideInfoWindow();
        host.invalidate();
    }

    public void showInfoWindow() {
        if (isVisible()) host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) host.showInfoWindow(null);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        hideInfoWindow();
        host.remove(this);
    }
}
