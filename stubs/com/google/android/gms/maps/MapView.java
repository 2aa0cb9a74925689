// Stand-in for Google's Maps SDK: the map view. It draws the map as a person would see it (a plain
// ground in the map type's colour, each visible marker's icon at its projected position, the shown
// info window, a child view, above its marker) and turns taps and long presses into the map's listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    /**
     * Package-private and tied to a given map, unlike the SDK's public MapView(Context), which
     * makes its own map and hands it out through getMapAsync.
     */
    MapView(Context context, GoogleMap map) {
        super(context);
        setWillNotDraw(false);
        this.map = map;
        map.view = this;
        // Only taps and long presses are handled here; drags and pinches leave the camera where it
        // is, whereas the SDK's view pans and zooms on them.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (MapView.this.map.onMapLongClickListener != null) {
                    MapView.this.map.onMapLongClickListener.onMapLongClick(pointAt(e.getX(), e.getY()));
                }
            }
        });
    }

    private com.google.android.gms.maps.model.LatLng pointAt(float x, float y) {
        return map.getProjection().fromScreenLocation(new Point((int) x, (int) y));
    }

    /** Where the marker's icon stands on the screen. */
    private Rect iconBounds(Marker marker, Projection projection) {
        MarkerOptions options = marker.getOptions();
        Point p = projection.toScreenLocation(marker.getPosition());
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        int w = options.getIcon() != null ? options.getIcon().getBitmap().getWidth() : size;
        int h = options.getIcon() != null ? options.getIcon().getBitmap().getHeight() : size;
        int left = Math.round(p.x - options.getAnchorU() * w), top = Math.round(p.y - options.getAnchorV() * h);
        return new Rect(left, top, left + w, top + h);
    }

    void showInfoWindow(View window) {
        removeAllViews();
        if (window == null) return;
        if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Where the shown info window stands, above its marker; null when none is shown. */
    private Rect infoWindowBounds(Projection projection) {
        View window = getChildCount() > 0 ? getChildAt(0) : null;
        if (window == null || map.infoWindowMarker == null) return null;
        Rect icon = iconBounds(map.infoWindowMarker, projection);
        MarkerOptions options = map.infoWindowMarker.getOptions();
        int x = Math.round(icon.left + options.getInfoWindowAnchorU() * icon.width()) - window.getMeasuredWidth() / 2;
        int y = Math.round(icon.top + options.getInfoWindowAnchorV() * icon.height()) - window.getMeasuredHeight();
        return new Rect(x, y, x + window.getMeasuredWidth(), y + window.getMeasuredHeight());
    }

    private void tap(int x, int y) {
        Projection projection = map.getProjection();
        Rect window = infoWindowBounds(projection);
        if (window != null && window.contains(x, y)) {
            if (map.onInfoWindowClickListener != null) map.onInfoWindowClickListener.onInfoWindowClick(map.infoWindowMarker);
            return;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (marker.isVisible() && iconBounds(marker, projection).contains(x, y)) {
                // When the listener is missing or returns false, this view only opens the info
                // window; the SDK's default also centres the camera on the marker.
                if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        map.showInfoWindow(null);
        if (map.onMapClickListener != null) map.onMapClickListener.onMapClick(pointAt(x, y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect window = infoWindowBounds(map.getProjection());
        if (window != null) getChildAt(0).layout(window.left, window.top, window.right, window.bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        map.cameraChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One flat colour per map type, where the SDK draws map tiles.
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? 0xFF3B5E3B : 0xFFEDE8DC);
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) continue;
            Rect bounds = iconBounds(marker, projection);
            if (marker.getOptions().getIcon() != null) {
                canvas.drawBitmap(marker.getOptions().getIcon().getBitmap(), bounds.left, bounds.top, null);
            } else { // plain default marker: a blue dot with a white rim
                paint.setColor(Color.WHITE);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
                paint.setColor(0xFF1E63C4);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f - 3, paint);
            }
        }
    }
}
