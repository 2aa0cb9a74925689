/*
 * Drives the main screen end to end under Robolectric. Each test launches the activity, acts
 * through the floating button, the menu, dialogs or the back key, and then checks the map, the
 * toolbar, toasts, started intents and saved preferences. Launching, the map, the menu, toasts and
 * alerts come from AppTest, and Device gives the device a location and media before a launch.
 * Several tests launch more than once, so a later launch sees preferences written by an earlier
 * one or by the test itself. Device.settle runs between an action and a check whose effect does
 * not show at once.
 */
package de.selnodor.photomapper

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.selnodor.photomapper.helpers.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ScreensTest : AppTest() {

    /**
     * This is a getter, so each read finds the button of whichever activity the latest launch
     * made.
     */
    private val fab get() = activity.findViewById<FloatingActionButton>(R.id.main_fab)

    @Test
    fun myLocationMovesTheMapToTheDeviceOrSaysThePermissionIsMissing() {
        // The location is set before launch, so the first press on the button has a place to move
        // to.
        Device.location(48.1, 11.5)
        launch()
        fab.performClick()
        assertTrue(map.isMyLocationEnabled)
        assertEquals(LatLng(48.1, 11.5), map.cameraPosition.target)
        assertEquals(5f, map.cameraPosition.zoom)

        // The second launch runs with allowed = false and the permission is then denied as well,
        // so the press asks for it instead of moving the map.
        launch(allowed = false)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fab.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Robolectric records the request but does not answer it, so the result is fed back by
        // hand with both entries denied; the error toast is the activity's answer to that.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        Device.settle()
        assertEquals(activity.getString(R.string.error_permission_denied), toast)
    }

    @Test
    fun satelliteTogglesTheMapType() {
        launch()
        // The same menu item switches between the two types, so a second pick gives the normal map
        // back.
        menu(R.id.action_satellite_view)
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        menu(R.id.action_satellite_view)
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL, map.mapType)
    }

    @Test
    fun settingsShowTheVersionHintAtRestartsAndApplyClusteringOnTheWayBack() {
        // The two photos are 0.0001° of longitude apart, about 7 m at this latitude, so with
        // clustering on they share one cluster marker.
        launch(media = "/sdcard/a.jpg,image/jpeg,48.85,2.29,1000\n/sdcard/b.jpg,image/jpeg,48.85,2.2901,2000")
        assertTrue(map.displayedMarkers.single().isCluster)
        menu(R.id.action_settings)
        val settings = activity.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment
        assertEquals("Settings", toolbar.title)
        // DISPLAY_HOME_AS_UP set in the action bar's options means the up arrow shows while the
        // settings are open.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertTrue(fab.isOrWillBeHidden)
        assertTrue(settings.findPreference<Preference>("pref_app_version")!!.summary!!.startsWith("3.7.2 (42), installed "))

        // The first switch is answered by the restart hint toast. Clustering is turned off before
        // leaving, so the return to the map has that change to apply.
        settings.findPreference<TwoStatePreference>("pref_enable_crashlytics")!!.isChecked = false
        assertEquals(activity.getString(R.string.pref_enable_tracking_hint_restart), toast)
        settings.findPreference<TwoStatePreference>("pref_clustering")!!.isChecked = false
        activity.onBackPressed()
        Device.settle()

        assertEquals(activity.getString(R.string.app_name), toolbar.title)
        assertTrue(fab.isOrWillBeShown)
        // With clustering off, each of the two photos gets its own marker.
        assertEquals(2, map.displayedMarkers.count { !it.isCluster })
        // A third photo is added after launch. The reindex item brings it onto the map, where it
        // is found by its latitude of 10.0.
        Device.media("/sdcard/c.jpg,image/jpeg,10.0,20.0,3000")
        menu(R.id.action_reindex)
        assertTrue(map.markers.any { it.position.latitude == 10.0 })
    }

    @Test
    fun aboutShowsTheVersionAndOpensItsLinks() {
        launch()
        menu(R.id.action_about)
        val about = dialog("about_dialog")!!.dialog!!
        assertEquals("Version 3.7.2 (42)", about.findViewById<TextView>(R.id.about_version).text.toString())
        assertTrue(about.findViewById<TextView>(R.id.about_apache_license).text.contains("Apache License 2.0"))

        about.findViewById<android.view.View>(R.id.about_website_link).performClick()
        assertEquals(Uri.parse("http://www.example.org"), startedIntent().data)
        about.findViewById<android.view.View>(R.id.about_email_link).performClick()
        // The email link's intent carries the mail intent under EXTRA_INTENT, as a chooser intent
        // does, so the address and subject are read from the inner one. The subject has the
        // version name without the bracketed number.
        val mail = startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("mail@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Feedback on version 3.7.2", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // From here on, Robolectric throws ActivityNotFoundException for an intent that nothing
        // can handle, so this link ends in the error toast instead of a started activity.
        shadowOf(app).checkActivities(true)
        about.findViewById<android.view.View>(R.id.about_facebook_link).performClick()
        Device.settle()
        assertEquals(activity.getString(R.string.error_link_type_not_supported), toast)
    }

    @Test
    fun thePositionIsSavedOnPauseAndRestoredOnlyWhenRemembered() {
        launch()
        // Moving the camera and then pausing stores both the target and the zoom, and the next
        // launch starts there.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.0, -3.7), 7f))
        controller.pause()
        assertEquals(LatLng(40.0, -3.7), prefs.lastPosition)
        assertEquals(7f, prefs.lastZoomLevel)

        launch()
        assertEquals(LatLng(40.0, -3.7), map.cameraPosition.target)

        // With remembering turned off, the map stays at zoom 2, where its camera starts, instead
        // of the saved 7.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_remember_position", false).commit()
        launch()
        assertEquals(2f, map.cameraPosition.zoom)
    }

    @Test
    fun backPopsTheSettingsAndLeavesOnlyWhenPressedTwiceWithinASecond() {
        launch()
        menu(R.id.action_settings)
        // Back from the settings only pops to the map fragment: no toast is shown and the activity
        // goes on.
        activity.onBackPressed()
        Device.settle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainMapFragment)
        assertNull(toast)

        // The first back on the map shows the hint instead of leaving.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.press_back_again), toast)
        // 1100 ms is just over the one-second window, so the next press counts as a first press
        // again; only the press right after it finishes the activity.
        Thread.sleep(1100)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theRatingReminderAsksOnceFromSevenDaysAfterTheFirstStart() {
        val firstStart = PreferenceManager.getDefaultSharedPreferences(app)
        launch(allowed = false)
        assertNull(alert)
        val day = Constants.dayMillis
        // The first start is moved back six days, one short of the threshold, so no alert shows
        // yet.
        firstStart.edit().putLong("pref_rating_firststart", System.currentTimeMillis() - 6 * day).commit()
        launch(allowed = false)
        assertNull(alert)

        // At seven days the alert shows, and its positive button opens the app's store page.
        firstStart.edit().putLong("pref_rating_firststart", System.currentTimeMillis() - 7 * day).commit()
        launch(allowed = false)
        assertEquals(activity.getString(R.string.rating_reminder_title), alert)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Device.settle()
        assertEquals(Uri.parse("market://details?id=de.selnodor.photomapper"), startedIntent().data)

        // After that answer, a further launch asks nothing, although the first start is still
        // seven days back.
        launch(allowed = false)
        assertNull(alert)
    }
}
