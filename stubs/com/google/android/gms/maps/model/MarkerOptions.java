// Stand-in for Google's Maps SDK: what a marker is made from, with the SDK's defaults.
package com.google.android.gms.maps.model;

/**
 * Marker settings with the SDK's defaults, set through chained setters; position(null) is simply
 * stored here, while the SDK's MarkerOptions throws IllegalArgumentException for a null position.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private float alpha = 1, anchorU = 0.5f, anchorV = 1, infoWindowAnchorU = 0.5f, infoWindowAnchorV, rotation, zIndex;
    private boolean draggable, flat, visible = true;

    MarkerOptions copy() {
        return new MarkerOptions().position(position).title(title).snippet(snippet).icon(icon).alpha(alpha)
                .anchor(anchorU, anchorV).infoWindowAnchor(infoWindowAnchorU, infoWindowAnchorV).rotation(rotation)
                .zIndex(zIndex).draggable(draggable).flat(flat).visible(visible);
    }

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions alpha(float alpha) { this.alpha = alpha; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions infoWindowAnchor(float u, float v) { infoWindowAnchorU = u; infoWindowAnchorV = v; return this; }
    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }
    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }
    public MarkerOptions flat(boolean flat) { this.flat = flat; return this; }
    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public float getAlpha() { return alpha; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getInfoWindowAnchorU() { return infoWindowAnchorU; }
    public float getInfoWindowAnchorV() { return infoWindowAnchorV; }
    public float getRotation() { return rotation; }
    public float getZIndex() { return zIndex; }
    public boolean isDraggable() { return draggable; }
    public boolean isFlat() { return flat; }
    public boolean isVisible() { return visible; }
}
