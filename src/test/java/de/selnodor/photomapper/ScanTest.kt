/*
 * Checks how the app scans the media store into its database and onto the map: the intro leading
 * into the first scan, reindexing from the menu, the 24-hour rule, a media store that refuses
 * reading, denied permissions and a scan that finds nothing. Media comes from the fake media
 * store's CSV rows, and results are read back from the MediaDao and from the data attached to the
 * map's markers. One photo carries its geotag only in EXIF, written by geotaggedJpeg, so it is
 * placed only if the scan reads the file.
 */
package de.selnodor.photomapper

import android.Manifest
import android.content.pm.PackageManager
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import de.selnodor.photomapper.model.MediaItem
import de.selnodor.photomapper.settings.MediaDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class ScanTest : AppTest() {

    /** A photo whose EXIF holds the geotag (52.5 N, 13.4 E) while the media store's columns hold none. */
    private fun geotaggedJpeg() = File.createTempFile("IMG_exif", ".jpg").also {
        // The JPEG is written first because ExifInterface saves attributes into an existing image
        // file.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it)
        ExifInterface(it.path).apply {
            // Rational degrees, minutes and seconds: 52° 30' 0" is 52.5 and 13° 24' 0" is 13.4.
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, "52/1,30/1,0/1")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "13/1,24/1,0/1")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            saveAttributes()
        }
    }

    /**
     * mediaId equals the CSV index plus one, so sorting by it puts the items back in CSV order.
     */
    private val items get() = map.markers.map { it.getData<MediaItem>() }.sortedBy { it.mediaId }

    @Test
    fun afterTheIntroTheScanPutsTheGeotaggedMediaOnTheMap() {
        launch(introSeen = false, media = """
            /sdcard/DCIM/a.jpg,image/jpeg,48.85,2.29,1000
            /sdcard/DCIM/b.mp4,video/mp4,41.9,12.5,2000
            /sdcard/DCIM/untagged.jpg,image/jpeg,0.0,0.0,3000
            ${geotaggedJpeg()},image/jpeg,0.0,0.0,4000
        """.trimIndent())
        val intro = dialog("FirstStartDialogFragment")!!.requireView()
        // The intro's OK button is pressed three times, settling after each press.
        repeat(3) { intro.findViewById<Button>(R.id.first_start_button_ok).performClick(); Device.settle() }
        waitFor { !indexing }

        assertTrue(prefs.isIntroShown)
        // The untagged row at 0.0, 0.0 with no EXIF is left out, so three of four rows are stored,
        // with IDs 1, 2 and 4.
        assertEquals(3L, inject<MediaDao>().count())
        assertEquals(listOf("1", "2", "4"), items.map { it.mediaId })
        assertEquals(MediaItem.MediaType.VIDEO, items[1].type)
        assertEquals(52.5, items[2].latitude, 1e-6)
        assertEquals(13.4, items[2].longitude, 1e-6)
        assertTrue(map.displayedMarkers.any { it.isCluster })
    }

    @Test
    fun reindexReplacesRowsByIdAndRunsAgainBecauseNothingStoresTheIndexingTime() {
        launch(media = "/sdcard/a.jpg,image/jpeg,48.85,2.29,1000")
        // The store now places the same row 1 elsewhere; the reindex replaces the row with that ID
        // instead of adding one, leaving one row at latitude 10.
        Device.media("/sdcard/a.jpg,image/jpeg,10.0,20.0,1000")
        val overlay = fragment.requireView().findViewById<View>(R.id.progress_overlay)
        // The action runs without waiting, and onPrepareOptionsMenu is called by hand so the menu
        // reflects the running scan: overlay shown, reindex disabled until indexing ends.
        toolbar.menu.performIdentifierAction(R.id.action_reindex, 0)
        fragment.onPrepareOptionsMenu(toolbar.menu)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertFalse(toolbar.menu.findItem(R.id.action_reindex).isEnabled)
        waitFor { !indexing }

        assertEquals(1L, inject<MediaDao>().count())
        assertEquals(10.0, items.single().latitude, 0.0)
        // The scan stores no indexing time, so lastIndexing still reads 0.
        assertEquals(0L, prefs.lastIndexing)
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(toolbar.menu.findItem(R.id.action_reindex).isEnabled)
    }

    @Test
    fun anIndexUnder24HoursOldWithRowsIsNotScannedAgain() {
        launch(media = "/sdcard/a.jpg,image/jpeg,48.85,2.29,1000")
        // Storing the current time as the last indexing makes the index younger than 24 hours, so
        // the reindex below keeps a.jpg and never picks up b.jpg.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putLong(app.getString(R.string.pref_last_indexing), System.currentTimeMillis()).commit()
        Device.media("/sdcard/b.jpg,image/jpeg,10.0,20.0,1000")
        menu(R.id.action_reindex)
        assertEquals("a.jpg", items.single().filename)
    }

    @Test
    fun aScanThatTheMediaStoreRefusesEndsAndIsReported() {
        // The refusing store throws SecurityException on every query; the scan must still end,
        // with reindex enabled again and the exception in the Crashlytics log.
        Device.mediaRefused()
        launch()
        assertTrue(toolbar.menu.findItem(R.id.action_reindex).isEnabled)
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.throwable is SecurityException })
    }

    @Test
    fun deniedPermissionsShowTheToast() {
        launch(allowed = false)
        // With no permissions granted the activity requests media reading and media location, and
        // both are answered with denials.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        Device.settle()
        assertEquals(activity.getString(R.string.error_permission_denied), toast)
        assertEquals(0L, inject<MediaDao>().count())
    }

    @Test
    fun nothingFoundShowsTheHintWhoseCameraButtonFailsWithoutACamera() {
        // the map screen shown again in a process whose scan found nothing
        launch(media = "/sdcard/untagged.jpg,image/jpeg,0.0,0.0,1000", scanAsked = true)
        // The hint is the platform AlertDialog, so its button is read through that class.
        val hint = dialog("GpsHintDialogFragment")!!.dialog as android.app.AlertDialog
        // With checkActivities on, the camera intent has nothing to resolve it, which the app
        // reports with the no-camera toast.
        shadowOf(app).checkActivities(true)
        hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Device.settle()
        assertFalse(hint.isShowing)
        assertEquals(activity.getString(R.string.error_no_camera_app), toast)
    }
}
