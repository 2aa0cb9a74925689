/*
 * Launches the main activity straight through Robolectric, without the shared test base, so no
 * preference or permission is set first and the intro counts as unseen. After the main looper
 * settles it checks the application class, the toolbar title, the floating button, the visible
 * banner, the map inside the first fragment and the intro dialog under its tag.
 */
package de.selnodor.photomapper

import android.view.View
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import com.androidmapsextensions.SupportMapFragment
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.selnodor.photomapper.ui.FirstStartDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * Stops the dependency container the application started, so the next test's application can
     * start it again.
     */
    @After
    fun stop() = stopKoin()

    @Test
    fun firstStartShowsTheMapTheBannerAndTheIntro() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Device.settle()

        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(activity.getString(R.string.app_name), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(activity.findViewById<FloatingActionButton>(R.id.main_fab).isShown)
        assertEquals(View.VISIBLE, activity.findViewById<AdView>(R.id.admob_view).visibility)
        // Index 0 expects the map's host fragment to be the first fragment added.
        val map = activity.supportFragmentManager.fragments[0].childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        assertNotNull(map.extendedMap)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("FirstStartDialogFragment") is FirstStartDialogFragment)
    }
}
