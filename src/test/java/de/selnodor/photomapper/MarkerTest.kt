/*
 * Drives the map's markers as a user would: photos come from CSV rows fed to the fake media store,
 * look places the camera, and taps land on screen points computed from the map projection. The
 * tests cover a single marker and its info window, paging through a cluster's window, zooming into
 * or spreading a cluster, and a photo that no app can open. The title and snippet are read from
 * views inside the map view, so they reflect the info window currently shown.
 */
package de.selnodor.photomapper

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.androidmapsextensions.Marker
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat

class MarkerTest : AppTest() {

    /**
     * Each photo lies at latitude 48.85 with the given longitude, is named p0.jpg, p1.jpg and so
     * on by index, and is dated 1000 ms times its index plus one; photos(2.29, 2.2901, 2.6) makes
     * p2.jpg at 2.6 dated 3000.
     */
    private fun photos(vararg longitudes: Double) =
        longitudes.mapIndexed { i, lng -> "/sdcard/p$i.jpg,image/jpeg,48.85,$lng,${(i + 1) * 1000}" }.joinToString("\n")

    /**
     * Settling after the move lets the main looper run what the camera change posts before any
     * marker is read.
     */
    private fun look(zoom: Float, longitude: Double = 2.45) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.85, longitude), zoom))
        Device.settle()
    }

    private fun point(marker: Marker) = map.projection.toScreenLocation(marker.position)
    private fun tap(marker: Marker, long: Boolean = false) = point(marker).let { Device.touch(mapView, it.x, it.y - 5, long) }
    private fun tapWindow() {
        // The difference of the two window positions is the title's offset inside the map view; 5
        // pixels are added so the touch falls inside the title.
        val (title, map) = listOf(mapView.findViewById<TextView>(R.id.title), mapView).map { IntArray(2).also(it::getLocationInWindow) }
        Device.touch(mapView, title[0] - map[0] + 5, title[1] - map[1] + 5)
    }
    private val title get() = mapView.findViewById<TextView>(R.id.title).text.toString()
    private val snippet get() = mapView.findViewById<TextView>(R.id.snippet).text.toString()
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)
    /**
     * single() throws unless exactly one cluster, or one non-cluster marker, is displayed.
     */
    private val cluster get() = map.displayedMarkers.single { it.isCluster }
    private val single get() = map.displayedMarkers.single { !it.isCluster }

    @Test
    fun exploreASingleMarkerAndACluster() {
        // At zoom 10 the two photos 0.0001 degrees apart form a cluster while the one at 2.6 stays
        // single, so single is p2.jpg dated 3000.
        launch(media = photos(2.29, 2.2901, 2.6))
        look(10f)

        tap(single)
        assertTrue(single.isInfoWindowShown)
        assertEquals("p2.jpg", title)
        assertEquals(dateFormat.format(3000L), snippet)
        assertTrue(map.cameraPosition.target.latitude > 48.85)

        tapWindow()
        val view = startedIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The URI ends in the row's _ID, which the fake media store sets to the CSV index plus
        // one: 3 for p2.jpg.
        assertEquals(Uri.parse("content://media/external/images/media/3"), view.data)
        assertEquals("image/*", view.type)

        tap(single)
        assertFalse(single.isInfoWindowShown)

        cluster.showInfoWindow()
        Device.settle()
        assertEquals("2 items", title)
        // The window starts on the item dated 1000 with a counter after the date; each tap on it
        // moves to the next item and wraps from 2/2 back to 1/2.
        assertTrue(snippet.endsWith(dateFormat.format(1000L) + " (1/2)"))
        tapWindow()
        assertTrue(snippet.endsWith(dateFormat.format(2000L) + " (2/2)"))
        tapWindow()
        assertTrue(snippet.endsWith("(1/2)"))

        val center = cluster.position
        // A long press spreads the cluster into markers taken out of clustering (group -1), spaced
        // by distance_between_markers and centred on the cluster's position; a touch elsewhere
        // returns them to group 0 at that centre.
        tap(cluster, long = true)
        val spread = map.markers.filter { it.clusterGroup == -1 }
        assertEquals(2, spread.size)
        val spacing = Math.abs(point(spread[1]).x - point(spread[0]).x)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.distance_between_markers).toFloat(), spacing.toFloat(), 1f)
        assertEquals(center.longitude, (spread[0].position.longitude + spread[1].position.longitude) / 2, 1e-9)
        Device.touch(mapView, 10, 10)
        assertTrue(spread.all { it.clusterGroup == 0 && it.position == center })
        assertEquals(2, cluster.markers.size)
    }

    @Test
    fun aClusterZoomsInBelowStreetLevelAndSpreadsItsFewItemsCentredAtStreetLevel() {
        launch(media = photos(2.29, 2.29001, 2.29002))
        look(10f, 2.29)
        tap(cluster)
        // Below street level a tap zooms in one step, from 10 to 11.
        assertEquals(11f, map.cameraPosition.zoom)

        look(14f, 2.29)
        val center = cluster.position
        // At zoom 14 a tap spreads the three items into a row whose middle marker sits on the
        // cluster's screen point, with equal gaps on both sides.
        tap(cluster)
        val row = map.markers.filter { it.clusterGroup == -1 }.map { point(it).x }.sorted()
        assertEquals(3, row.size)
        assertEquals(map.projection.toScreenLocation(center).x.toFloat(), row[1].toFloat(), 1f)
        assertEquals((row[2] - row[1]).toFloat(), (row[1] - row[0]).toFloat(), 1f)
    }

    @Test
    fun aLargeClusterZoomsInUntilTheMaximumZoomAndALongPressOnItSaysSo() {
        launch(media = photos(*DoubleArray(10) { 2.29 + it * 1e-6 }))
        look(14f, 2.29)
        // Ten items at zoom 14: a tap zooms to 15, a long press zooms to 16 and shows a toast
        // instead of spreading; at zoom 21 a tap spreads all ten.
        tap(cluster)
        assertEquals(15f, map.cameraPosition.zoom)

        tap(cluster, long = true)
        assertEquals(16f, map.cameraPosition.zoom)
        assertEquals(activity.getString(R.string.message_too_large_for_decluster), toast)

        look(21f, 2.29)
        tap(cluster)
        assertEquals(10, map.markers.count { it.clusterGroup == -1 })
    }

    @Test
    fun aPhotoThatNoViewerOpensShowsTheErrorDialog() {
        launch(media = photos(2.6))
        look(10f)
        // With checkActivities on, an activity start that nothing resolves throws, and the app
        // answers it with the error dialog.
        shadowOf(app).checkActivities(true)
        tap(single)
        tapWindow()
        assertEquals(activity.getString(R.string.message_title_error), alert)
    }
}
