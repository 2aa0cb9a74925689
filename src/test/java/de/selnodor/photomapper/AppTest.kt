package de.selnodor.photomapper

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.ViewModelProvider
import androidx.fragment.app.DialogFragment
import com.androidmapsextensions.GoogleMap
import com.androidmapsextensions.SupportMapFragment
import de.selnodor.photomapper.settings.AppPreferences
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the app as Android does, each test a new process; the device's part comes from [Device]. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    val app get() = RuntimeEnvironment.getApplication() as App
    val prefs: AppPreferences get() = app.settings
    /**
     * Throws NoSuchElementException when no MainMapFragment is attached.
     */
    val fragment get() = activity.supportFragmentManager.fragments.first { it is MainMapFragment } as MainMapFragment
    val mapFragment get() = fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
    val map: GoogleMap get() = mapFragment.extendedMap
    val mapView: View get() = mapFragment.requireView()
    val toolbar: Toolbar get() = activity.findViewById(R.id.toolbar)
    val toast: String? get() = ShadowToast.getTextOfLatestToast()
    /** The title of the alert dialog on top, if one shows. */
    val alert: String? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    @Before
    fun roomOnTheMainLooper() {
        // Room's queries run where they are asked for and hand their results to the main looper,
        // so the main looper alone decides when they show
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            // Disk work runs at once on the calling thread.
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
            override fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
        })
    }

    @After
    fun stop() {
        // Each launch's App starts Koin, so it is stopped for the next test.
        stopKoin()
        // The default executor comes back for the next test.
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    val indexing get() = activity.supportFragmentManager.fragments.filterIsInstance<MainMapFragment>()
        .any { ViewModelProvider(it)[MapViewModel::class.java].isIndexing() }

    /** Lets the app run until the condition holds, as background work takes its own time. */
    fun waitFor(condition: () -> Boolean) {
        // Each round sleeps at least 2 × 2 ms in settle plus 10 ms, so 500 rounds give about 7 s
        // before failing.
        repeat(500) {
            Device.settle(32)
            // After the condition holds, a full settle lets the results that follow it post.
            if (condition()) return Device.settle()
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Starts the app's process anew; the scan is asked for once per process unless [scanAsked] says it was. */
    fun launch(introSeen: Boolean = true, media: String? = null, allowed: Boolean = true, scanAsked: Boolean = false): MainActivity {
        // The field is static, so it is set with a null receiver. Setting it on every launch
        // mimics a fresh process.
        MainMapFragment::class.java.getDeclaredField("hasScanRequest").apply { isAccessible = true }.setBoolean(null, scanAsked)
        if (introSeen) prefs.setIntroShown(true)
        if (media != null) Device.media(media)
        if (allowed) Device.allow(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // setup() drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Returns only after any scan that the launch started has ended.
        waitFor { !indexing }
        return activity
    }

    /**
     * Only valid while the App's Koin context is started.
     */
    inline fun <reified T : Any> inject(): T = GlobalContext.get().get()

    fun menu(id: Int) {
        toolbar.menu.performIdentifierAction(id, 0)
        waitFor { !indexing }
    }

    fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    /** The activity that the app started last, the system's permission requests aside. */
    fun startedIntent() = generateSequence { shadowOf(activity).nextStartedActivity }
        .last { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
}
