// Stand-in for Google's Maps SDK: the map's state (camera, markers, the shown info window, type,
// listeners). Camera moves and timed animations run on the main looper and end with the camera
// change listener; the map view (MapView) draws the state and turns taps into the listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Host {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final int DEFAULT_ANIMATION_MS = 250;

    MapView view;
    final List<Marker> markers = new ArrayList<>();
    Marker infoWindowMarker;
    InfoWindowAdapter infoWindowAdapter;
    OnMarkerClickListener onMarkerClickListener;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMapClickListener onMapClickListener;
    OnMapLongClickListener onMapLongClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable animation;
    private CancelableCallback animationCallback;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public Projection getProjection() {
        DisplayMetrics display = view.getResources().getDisplayMetrics();
        boolean laidOut = view.getWidth() > 0 && view.getHeight() > 0;
        return new Projection(camera, laidOut ? view.getWidth() : display.widthPixels,
                laidOut ? view.getHeight() : display.heightPixels, display.density);
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        setCamera(update.applyTo(camera, MIN_ZOOM, MAX_ZOOM));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    /**
     * Here the camera stays where it is for durationMs, then jumps to the end in one step and
     * fires the change listener once; the SDK moves the camera gradually over that time.
     */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        stopAnimation();
        animationCallback = callback;
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                animationCallback = null;
                setCamera(update.applyTo(camera, MIN_ZOOM, MAX_ZOOM));
                if (callback != null) callback.onFinish();
            }
        };
        handler.postDelayed(animation, durationMs);
    }

    public void stopAnimation() {
        if (animation == null) return;
        handler.removeCallbacks(animation);
        CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        cameraChanged();
    }

    void cameraChanged() {
        invalidate();
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only the flag is stored here; the SDK throws a SecurityException when the app holds no
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    /** Nothing is dragged here, so the listener is never called. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    @Override
    public void invalidate() {
        if (view != null) {
            view.invalidate();
            view.requestLayout(); // the info window follows its marker
        }
    }

    @Override
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        View window = null;
        // Without an adapter nothing is shown, unlike the SDK, which then shows its default window
        // with the marker's title and snippet. A view from getInfoContents is shown bare here,
        // where the SDK puts it inside its default frame.
        if (marker != null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (view != null) view.showInfoWindow(window);
        invalidate();
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    @Override
    public void remove(Marker marker) {
        if (markers.remove(marker)) invalidate();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    // Listener types that android-maps-extensions names; this map never calls them.
    public interface OnCameraIdleListener {}
    /**
     * These types are empty here; in the SDK, each declares the callback method it is named for.
     */
    public interface OnCameraMoveCanceledListener {}
    public interface OnCameraMoveListener {}
    public interface OnCameraMoveStartedListener {}
    public interface OnInfoWindowCloseListener {}
    public interface OnInfoWindowLongClickListener {}
    public interface OnMapLoadedCallback {}
    public interface OnMyLocationButtonClickListener {}
    public interface OnMyLocationChangeListener {}
    public interface OnPoiClickListener {}
    public interface SnapshotReadyCallback {}
    public interface OnCircleClickListener {}
    public interface OnGroundOverlayClickListener {}
    public interface OnPolygonClickListener {}
    public interface OnPolylineClickListener {}
}
