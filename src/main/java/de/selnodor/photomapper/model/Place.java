/*
 * Names a geographic point by latitude, longitude and a name, where only the name decides equality
 * and hashing.
 */
package de.selnodor.photomapper.model;

public class Place {
    private double latitude = 0.0d;
    private double longitude = 0.0d;
    private String name;

    public Place(double lat, double lon, String name) {
        this.latitude = lat;
        this.longitude = lon;
        this.name = name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Compares only the name, so two places with the same name but different coordinates are
     * equal, and so are two places whose names are both null; a subclass instance never equals a
     * Place because the classes must match exactly.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Place.class != obj.getClass()) {
            return false;
        }
        Place other = (Place) obj;
        String str = this.name;
        if (str == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!str.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * Matches equals by hashing only the name, so a null name gives 31.
     */
    public int hashCode() {
        String str = this.name;
        return 31 + (str == null ? 0 : str.hashCode());
    }

    public String toString() {
        return this.name;
    }
}
