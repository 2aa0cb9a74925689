// Stand-in for Google's Maps SDK: a latitude/longitude rectangle that may cross the antimeridian.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude box that may span the antimeridian; unlike the SDK, the constructor accepts
 * south above north rather than throwing IllegalArgumentException.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    public LatLng getCenter() {
        double east = northeast.longitude < southwest.longitude ? northeast.longitude + 360 : northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
    }

    private static boolean containsLongitude(double west, double east, double lng) {
        return west <= east ? west <= lng && lng <= east : lng >= west || lng <= east;
    }

    /** Degrees from one longitude eastwards to another. */
    private static double eastwards(double from, double to) {
        return ((to - from) % 360 + 360) % 360;
    }

    public static final class Builder {
        private double south = Double.NaN, north, west, east;

        public Builder include(LatLng point) {
            if (Double.isNaN(south)) {
                south = north = point.latitude;
                west = east = point.longitude;
                return this;
            }
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            if (!containsLongitude(west, east, point.longitude)) {
                // widen the side that needs the shorter stretch
                if (eastwards(point.longitude, west) < eastwards(east, point.longitude)) west = point.longitude;
                else east = point.longitude;
            }
            return this;
        }

        /**
         * With no point included this returns NaN latitudes; the SDK throws IllegalStateException.
         */
        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
