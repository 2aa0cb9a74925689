/*
 * Builds the map's info window for a marker, showing one media item's image, date and title. For a
 * cluster it shows the item at mainFragment.currentMarkerIndex with an "(n/size)" counter.
 * renderMarker fills the view only when the marker changed or the chosen cluster index moved,
 * tracked by lastMarker and lastClusterIndex. It resets the fragment's shared index to 0 on a new
 * marker. Each callback reuses one lazily inflated View for every marker.
 */
package de.selnodor.photomapper

import android.annotation.SuppressLint
import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.androidmapsextensions.GoogleMap
import com.androidmapsextensions.Marker

import de.selnodor.photomapper.model.MediaItem

import java.text.DateFormat

class MarkerInfoAdapter(private val mainFragment: MainMapFragment) : GoogleMap.InfoWindowAdapter {

    /**
     * Inflated on first use with no parent, so the fragment must be attached to an activity by
     * then.
     */
    private val infoWindowView: View by lazy {
        mainFragment.requireActivity().layoutInflater.inflate(R.layout.custom_info_window, null)
    }
    private val infoContentsView: View by lazy {
        mainFragment.requireActivity().layoutInflater.inflate(R.layout.custom_info_contents, null)
    }

    private var lastMarker: Marker? = null

    /**
     * -1 means no cluster item has been shown, so any real index differs from it.
     */
    private var lastClusterIndex = -1

    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)

    @SuppressLint("NewApi")
    private fun renderMarker(marker: Marker, view: View) {

        // Example: the same cluster with currentMarkerIndex moved from 0 to 2 while
        // lastClusterIndex is 0 is redrawn. The same single marker shown again skips the body and
        // keeps the old content.
        if (marker !== lastMarker || (marker.isCluster && mainFragment.currentMarkerIndex != lastClusterIndex) //must update content
        ) {

            val img = view.findViewById<ImageView>(R.id.badge)
            val titleUi = view.findViewById<TextView>(R.id.title)
            val snippetUi = view.findViewById<TextView>(R.id.snippet)
            val playOverlay = view.findViewById<View>(R.id.play_icon)
            var title: String? = marker.title

            img.visibility = View.GONE // default, show only if we get it below

            if (marker.isCluster) { // cluster
                // Only a cluster new to this adapter is reset to its first item and gets the
                // hourglass drawable before the image load below.
                if (marker !== lastMarker) { // reset previously stored values
                    mainFragment.currentMarkerIndex = 0 // select first item
                    lastClusterIndex = -1
                    img.setImageDrawable(ResourcesCompat.getDrawable(mainFragment.resources, R.drawable.hourglass_icon, null))
                }
                val items = marker.markers
                // currentMarkerIndex must lie in 0 until items.size; the fragment sets it and
                // nothing bounds it here.
                val currentMarker = items[mainFragment.currentMarkerIndex]
                val mediaItem = currentMarker.getData<MediaItem>()

                mainFragment.loadImageIntoInfoWindow(marker, img, playOverlay, mediaItem)

                val timestamp = mediaItem.timestamp
                title = mainFragment.getString(R.string.cluster_title, marker.markers.size)
                // Example: the third of five items ends the subtitle with " (3/5)", because the
                // index is zero-based.
                snippetUi.text = mainFragment.getString(R.string.cluster_subtitle, dateFormat.format(timestamp)) + " (" + (mainFragment.currentMarkerIndex + 1) + "/" + marker.markers.size + ")"

                lastClusterIndex = mainFragment.currentMarkerIndex

            } else { // single marker
                val media = marker.getData<MediaItem>()
                mainFragment.loadImageIntoInfoWindow(marker, img, playOverlay, media)

                val timestamp = media.timestamp
                snippetUi.text = dateFormat.format(timestamp)

                mainFragment.currentMarkerIndex = 0 // select first item
                lastClusterIndex = -1
            }
            titleUi.text = SpannableString(title ?: "")

        }
        // Stored even when nothing was redrawn, and compared by reference, so a different Marker
        // object always counts as new.
        lastMarker = marker // remember reference for redraw
    }

    override fun getInfoWindow(marker: Marker): View {
        renderMarker(marker, infoWindowView)
        return infoWindowView
    }

    override fun getInfoContents(marker: Marker): View? {
        renderMarker(marker, infoContentsView)
        return infoContentsView
    }
}
