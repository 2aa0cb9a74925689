/*
 * Tests the toolbar's place search under Robolectric. Each test launches the activity, types into
 * the search item's SearchView and checks where the map camera ends up, along with toasts, the
 * address chooser dialog, the error alert and the Answers log. The places system property names
 * the file the search uses and is set anew before each query. Results arrive later, so the tests
 * wait for them with waitFor.
 */
package de.selnodor.photomapper

import android.widget.ListView
import androidx.appcompat.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class SearchTest : AppTest() {

    private val searchItem get() = toolbar.menu.findItem(R.id.action_search)
    private val searchView get() = searchItem.actionView as SearchView

    /**
     * The property is set before submitting, so this query uses the given file.
     */
    private fun search(query: String, places: String = "sample/places.csv") {
        System.setProperty("places", places)
        searchItem.expandActionView()
        searchView.setQuery(query, true)
    }

    @Test
    fun oneMatchMovesTheMapThereAndSeveralLetThePersonChoose() {
        launch()
        search("paris")
        waitFor { map.cameraPosition.zoom == 10f }
        assertEquals(48.8566, map.cameraPosition.target.latitude, 1e-9)
        assertEquals("Paris, France", toast)
        assertTrue(searchView.isIconified)
        // The Answers stub logs an event as its name, a space and its attributes, so searching for
        // paris gives "Search {query=paris}" under that tag.
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg == "Search {query=paris}" })

        search("Rom")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.address_chooser_list)
        // "Rom" matches two places, so the chooser lists both in this order instead of moving the
        // map.
        assertEquals(listOf("Rome, Italy", "Romeo, Illinois, USA"), (0 until list.count).map { list.getItemAtPosition(it).toString() })
        // Picking position 1, Romeo, moves the camera to its longitude and closes the chooser.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        waitFor { map.cameraPosition.target.longitude == -90.5351 }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Romeo, Illinois, USA", toast)
    }

    @Test
    fun aQueryOfFewerThanThreeLettersIsNotSent() {
        launch()
        // Two letters are one short of the minimum of three, so only the hint shows and the camera
        // stays at zoom 2.
        search("Pa")
        Device.settle()
        assertEquals("Enter at least 3 letters!", toast)
        assertEquals(2f, map.cameraPosition.zoom)
    }

    @Test
    fun aFailingGeocoderShowsTheErrorDialog() {
        launch()
        // A file that does not exist makes the lookup fail, which brings up the error alert and
        // leaves the camera where it was.
        search("Paris", places = "no/such/gazetteer.csv")
        waitFor { alert != null }
        assertEquals(activity.getString(R.string.message_title_error), alert)
        assertEquals(2f, map.cameraPosition.zoom)
    }

    @Test
    fun backWhileSearchingOnlyClosesTheSearch() {
        launch()
        searchItem.expandActionView()
        // Passing false types the text without submitting it, so back has only the open search to
        // close.
        searchView.setQuery("Par", false)
        activity.onBackPressed()
        Device.settle()
        assertFalse(searchItem.isActionViewExpanded)
        assertFalse(activity.isFinishing)
        assertNull(toast)
    }
}
