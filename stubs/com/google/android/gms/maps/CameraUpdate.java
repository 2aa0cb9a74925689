// Stand-in for Google's Maps SDK: a camera move, a new target with or without a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera, float minZoom, float maxZoom) {
        float z = zoom != null ? zoom : camera.zoom;
        return new CameraPosition(target, Math.max(minZoom, Math.min(maxZoom, z)));
    }
}
