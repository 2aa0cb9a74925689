/*
 * Wraps the app's default SharedPreferences so callers read and write typed settings through
 * methods instead of raw keys. Each key string is looked up from string resources on every call,
 * so the preference store and the resources are the only state kept. Setters write with apply(),
 * and getters fall back to fixed defaults when a key was never stored.
 */
package de.selnodor.photomapper.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import de.selnodor.photomapper.R;

public final class AppPreferences {

    private final SharedPreferences preferences;
    private final Resources resources;

    /**
     * Uses the default shared preferences of the given context, so values are shared with any
     * other code reading that same store.
     */
    public AppPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.resources = context.getResources();
    }

    public final long getIapRefreshTimestamp() {
        // Returns 0 when no timestamp has been stored yet.
        return preferences.getLong(resources.getString(R.string.pref_iap_refresh_timestamp), 0L);
    }

    public final void setLastZoomLevel(float zoom) {
        // apply() updates the in-memory value at once and persists in the background, so a getter
        // called right after already sees the new zoom.
        preferences.edit().putFloat(resources.getString(R.string.pref_last_zoom_level), zoom).apply();
    }

    public final void setIapRefreshTimestamp(long timestamp) {
        preferences.edit().putLong(resources.getString(R.string.pref_iap_refresh_timestamp), timestamp).apply();
    }

    public final void setLastPosition(LatLng position) {
        // A null position is ignored, leaving the previously saved coordinates in place.
        if (position != null) {
            // Coordinates are stored as decimal strings, e.g. 52.52 becomes "52.52", since
            // SharedPreferences has no double type; each coordinate is its own edit and apply.
            preferences.edit().putString(resources.getString(R.string.pref_last_lat), "" + position.latitude).apply();
            preferences.edit().putString(resources.getString(R.string.pref_last_long), "" + position.longitude).apply();
        }
    }

    public final void setIntroShown(boolean shown) {
        preferences.edit().putBoolean(resources.getString(R.string.pref_intro_shown_new), shown).apply();
    }

    public final long getLastIndexing() {
        return preferences.getLong(resources.getString(R.string.pref_last_indexing), 0);
    }

    public final LatLng getLastPosition() {
        LatLng position = null;
        // Only the latitude key decides whether a position exists; with no saved latitude the
        // method returns null, and with latitude but no longitude the longitude falls back to "0",
        // giving e.g. (52.52, 0.0).
        if (preferences.contains(resources.getString(R.string.pref_last_lat))) {
            String lastLatString = preferences.getString(resources.getString(R.string.pref_last_lat), "0");
            double lastLat = lastLatString != null ? Double.parseDouble(lastLatString) : 0.0;
            String lastLngString = preferences.getString(resources.getString(R.string.pref_last_long), "0");
            double lastLng = lastLngString != null ? Double.parseDouble(lastLngString): 0.0;
            position = new LatLng(lastLat, lastLng);
        }
        return position;
    }

    public final float getLastZoomLevel() {
        // Defaults to zoom 5.0 when nothing was saved.
        return preferences.getFloat(resources.getString(R.string.pref_last_zoom_level), 5.0f);
    }

    public final boolean isClusteringEnabled() {
        // This toggle and the other is...Enabled flags below default to true, so each feature
        // stays on until the setting is turned off.
        return preferences.getBoolean(resources.getString(R.string.pref_clustering_key), true);
    }

    public final boolean isCrashlyticsEnabled() {
        return preferences.getBoolean(resources.getString(R.string.pref_enable_crashlytics_key), true);
    }

    public final boolean isIntroShown() {
        // Defaults to false, so the intro counts as not yet shown on a fresh install.
        return preferences.getBoolean(resources.getString(R.string.pref_intro_shown_new), false);
    }

    public final boolean isRememberPositionEnabled() {
        return preferences.getBoolean(resources.getString(R.string.pref_remember_position_key), true);
    }

    public final boolean isTrackingEnabled() {
        return preferences.getBoolean(resources.getString(R.string.pref_enable_tracking_key), true);
    }

    /**
     * Compile-time constant, fixed at false.
     */
    public static final boolean DEBUG_ENABLED = false;
}
