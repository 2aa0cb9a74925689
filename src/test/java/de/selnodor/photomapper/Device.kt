package de.selnodor.photomapper

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Locale

/**
 * The device's part, played here: its media store, its geocoder, its last location, the user's
 * "Allow", and the passing of time on its main thread.
 */
object Device {

    /** The media store lists the photos and videos of a CSV: path, mime type, latitude, longitude, date taken. */
    fun media(csv: String) {
        // Blank lines are dropped and fields trimmed. There is no quoting, so a field must not
        // hold a comma.
        MediaStoreProvider.rows = csv.lines().filter { it.isNotBlank() }.map { it.split(',').map(String::trim) }
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    /** A media store that refuses to be read, as one does once the permission is taken back. */
    fun mediaRefused() = Robolectric.setupContentProvider(RefusingMediaStore::class.java, MediaStore.AUTHORITY)

    fun location(latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // Only the GPS provider gets a last location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
        })
    }

    fun allow(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Lets background work post its results and the main thread run them, the clock moving on meanwhile. */
    fun settle(millis: Long = 1500) {
        val looper = shadowOf(Looper.getMainLooper())
        // One step per 16 ms frame: settle(1500) makes 93 steps, since 1500 / 16 truncates, which
        // moves the clock at least 1488 ms.
        repeat((millis / 16).toInt()) {
            // The real sleep gives background threads time to post to the main looper.
            Thread.sleep(2)
            while (!looper.isIdle) {
                // Each task costs a frame, so delayed posts come due as the queue drains.
                ShadowSystemClock.advanceBy(Duration.ofMillis(16))
                looper.runOneTask()
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        }
    }

    /** A finger on the screen: a tap, or a long press when held. */
    fun touch(view: View, x: Int, y: Int, long: Boolean = false) {
        // Both events share this down time, while each takes the current time as its event time.
        val down = SystemClock.uptimeMillis()
        fun event(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x.toFloat(), y.toFloat(), 0)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN))
        // The finger stays down while the clock moves at least 992 ms, past the long-press
        // timeout.
        if (long) settle(1000)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP))
        settle()
    }
}

/** The device's media store, serving the rows of a CSV under the columns that are asked for. */
open class MediaStoreProvider : ContentProvider() {
    companion object {
        /**
         * Shared by every provider instance and set through Device.media.
         */
        var rows: List<List<String>> = emptyList()
    }

    private fun isImage(row: List<String>) = row[1].startsWith("image/")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val images = uri.pathSegments.contains("images")
        val cursor = MatrixCursor(projection)
        // An images URI lists only image/ rows and any other URI only the rest. Selection args,
        // when given, must match the MIME type.
        rows.forEachIndexed { index, row ->
            if (isImage(row) != images || (args != null && row[1] != args[0])) return@forEachIndexed
            // Any column not listed gets the file's length, which is 0 for a path that does not
            // exist.
            cursor.addRow(projection!!.map { column ->
                when (column) {
                    // The id is the CSV row number counted from 1, which openFile turns back into
                    // a row.
                    MediaStore.MediaColumns._ID -> (index + 1).toString()
                    MediaStore.MediaColumns.DATA -> row[0]
                    MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME -> File(row[0]).name
                    MediaStore.MediaColumns.MIME_TYPE -> row[1]
                    MediaStore.Images.ImageColumns.LATITUDE -> row[2].toDouble()
                    MediaStore.Images.ImageColumns.LONGITUDE -> row[3].toDouble()
                    MediaStore.MediaColumns.DATE_TAKEN -> row[4].toLong()
                    else -> File(row[0]).length()
                }
            })
        }
        return cursor
    }

    /**
     * For example, .../media/3 opens the path of the third row.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(rows[uri.lastPathSegment!!.toInt() - 1][0]), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class RefusingMediaStore : MediaStoreProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        throw SecurityException("Permission Denial: reading $uri")
}

/**
 * The device's geocoder, answering from the gazetteer CSV named by the system property "places"
 * (name, latitude, longitude, address line): the rows whose name holds the query, ignoring case.
 * Without a gazetteer it fails as a geocoder without its service does.
 */
@Implements(Geocoder::class)
class GazetteerShadow {
    @Implementation
    fun getFromLocationName(query: String, maxResults: Int): List<Address> {
        // A missing property and a missing file fail alike.
        val file = File(System.getProperty("places") ?: throw IOException("Service not available"))
        if (!file.exists()) throw IOException("Service not available")
        // limit = 4 keeps the commas inside the address line. Rows with fewer fields are skipped,
        // and at most maxResults rows are returned.
        return file.readLines().map { it.split(',', limit = 4).map(String::trim) }
            .filter { it.size == 4 && it[0].contains(query, ignoreCase = true) }
            .take(maxResults)
            .map { Address(Locale.getDefault()).apply { latitude = it[1].toDouble(); longitude = it[2].toDouble(); setAddressLine(0, it[3]) } }
    }
}
