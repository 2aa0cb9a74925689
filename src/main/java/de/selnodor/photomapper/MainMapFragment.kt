/*
 * Shows the user's indexed photos and videos as markers on a map and handles the map's
 * interaction: marker taps, info windows with thumbnails, spreading small clusters into a
 * horizontal row, place search through the geocoder, and the options menu. Setup is asynchronous.
 * onResume calls findMapFragment, which retries until the extended map arrives, and then
 * setupMapListeners attaches the listeners and starts observing the view model's media list, which
 * feeds showMarkers. Scan state flows from the view model's indexing status to the progress
 * overlay, and through invalidateOptionsMenu to the reindex item. Location and media permission
 * requests both end in handlePermissionResult, either at once or after the system dialog returns.
 */
package de.selnodor.photomapper

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.location.Criteria
import android.location.Geocoder
import android.location.LocationManager
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer

import com.androidmapsextensions.ClusteringSettings
import com.androidmapsextensions.GoogleMap
import com.androidmapsextensions.Marker
import com.androidmapsextensions.MarkerOptions
import com.androidmapsextensions.SupportMapFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

import de.selnodor.photomapper.ui.AboutDialog
import de.selnodor.photomapper.ui.FirstStartDialogFragment
import de.selnodor.photomapper.ui.GpsHintDialog
import de.selnodor.photomapper.helpers.AnalyticsLogger
import de.selnodor.photomapper.helpers.ClusterIconProvider
import de.selnodor.photomapper.helpers.CrashReporter
import de.selnodor.photomapper.helpers.PermissionUtils
import de.selnodor.photomapper.helpers.BackPressHandler
import de.selnodor.photomapper.helpers.ActivityDialogs.hideKeyboard
import de.selnodor.photomapper.helpers.ActivityDialogs.showErrorDialog
import de.selnodor.photomapper.helpers.ActivityDialogs.showToast
import de.selnodor.photomapper.model.Place
import de.selnodor.photomapper.model.MediaItem
import de.selnodor.photomapper.settings.AppPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import java.util.Locale

import timber.log.Timber

/**
 * The main screen of the app. Contains the map.
 */
class MainMapFragment : Fragment(), SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener,
    BackPressHandler, FirstStartDialogFragment.IntroCompletedListener {

    /**
     * Casts the host activity on every access. It throws if the fragment has no activity or the
     * host is a different activity class.
     */
    private val mainActivity: MainActivity
        get() = activity as MainActivity

    /**
     * Null until getExtendedMapAsync delivers the map, and set back to null in onDestroyView.
     * Every use either null-checks it or, in spreadSpacing, asserts it with !!.
     */
    private var map: GoogleMap? = null
    /**
     * Public index of the cluster member shown in a cluster's info window. In this class it is
     * only advanced and wrapped by infoWindowClickListener and is never reset.
     */
    var currentMarkerIndex = 0

    /**
     * spreadMarkers and spreadCenter together describe the one cluster that is currently spread.
     * spreadMarkers() sets both and clearSpread() resets both to null.
     */
    private var spreadMarkers: List<Marker>? = null
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var spreadCenter: LatLng? = null
    /**
     * Handler() binds to the looper of the thread that first reads this property. That is the main
     * thread here, because the first read is in onResume or onOptionsItemSelected.
     */
    private val handler: Handler by lazy { Handler() }
    private val settings: AppPreferences by inject()
    private val geocoder: Geocoder by inject()
    private val viewModel: MapViewModel by viewModel()

    /**
     * Converts the pixel size R.dimen.distance_between_markers into degrees of longitude at the
     * current zoom. It projects (0,0) to the screen, shifts the point right by that many pixels
     * and projects it back. Because it starts at longitude 0, the returned longitude is the
     * spacing itself: if 40 px cover 0.01° at this zoom, the result is 0.01. It requires map to be
     * set.
     */
    private val spreadSpacing: Double
        get() {
            val projection = map!!.projection
            val dotOrigin = projection.toScreenLocation(LatLng(0.0, 0.0))
            dotOrigin.x += resources.getDimensionPixelSize(R.dimen.distance_between_markers)
            val dotPos = projection.fromScreenLocation(dotOrigin)
            return dotPos.longitude
        }

    /**
     * Returns the most recent fix the device already has; it never requests a new one. Callers
     * must hold the location permission; moveToCurrentLocation reaches it only through
     * handlePermissionResult.
     */
    private val lastKnownLatLng: LatLng?
        @SuppressLint("MissingPermission")
        get() {
            val locationManager = activity?.getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager
            // getBestProvider is called with enabledOnly = false, so it may name a disabled
            // provider. The !! throws when it returns null.
            var location = locationManager.getLastKnownLocation(
                locationManager.getBestProvider(Criteria(), false)!!
            )
            // Falls back to the first provider that has any last fix. The property is null when no
            // provider has one.
            if (location == null) {
                location = locationManager.allProviders.map(locationManager::getLastKnownLocation)
                    .firstOrNull { it != null }
            }
            return location?.let { LatLng(it.latitude, it.longitude) }
        }

    /**
     * Returns true in every case, so the map's default tap handling is skipped and this listener
     * decides what happens.
     */
    private val markerClickListener = GoogleMap.OnMarkerClickListener { marker ->
        when {
            marker.isCluster -> map?.let {
                // A cluster is spread when the map is at maximum zoom, or at zoom 14 or more with
                // at most 9 members. Otherwise the camera zooms one level in on it over 300 ms.
                // For example, a 12-marker cluster at zoom 15 goes to zoom 16, while at maximum
                // zoom any cluster is spread.
                if (it.cameraPosition.zoom >= it.maxZoomLevel || (it.cameraPosition.zoom >= 14.0f && marker.markers.size <= 9)) {
                    spreadMarkers(marker)
                } else try {
                    it.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, (it.cameraPosition.zoom + 1)), 300, null)
                } catch (e: Exception) {
                    CrashReporter.logException(e)
                }
            }
            // A second tap on a marker whose window is already open closes the window.
            marker.isInfoWindowShown -> marker.hideInfoWindow()
            else -> map?.let {
                // Pans the map so the marker ends up 280 pixels below the new center, which leaves
                // room above it for the info window.
                val markerPosPixels = it.projection.toScreenLocation(marker.position)
                // move map so info windows fits
                val targetPosPixels = Point(markerPosPixels.x, markerPosPixels.y - 280)
                val targetPos = it.projection.fromScreenLocation(targetPosPixels)
                try {
                    it.animateCamera(CameraUpdateFactory.newLatLng(targetPos), 250, null)
                } catch (e: Exception) {
                    CrashReporter.logException(e)
                }
            }.let {
                // This is a plain let on the result of map?.let, so the window opens even when map
                // is null and the pan was skipped.
                marker.showInfoWindow()
            }
        }
        true
    }

    /**
     * Clicking the window of a single marker opens the item in an external viewer. Clicking the
     * window of a cluster steps to the next member.
     */
    private val infoWindowClickListener = GoogleMap.OnInfoWindowClickListener { marker ->
        if (!marker.isCluster)
            try {
                // Normal (non-cluster) marker:
                // Start intent to open default viewer app
                val media = marker.getData<MediaItem>()
                // Uses the MediaItem that showMarkers stored in the marker's data. Any failure,
                // such as no app being able to handle the type, ends in an error dialog instead of
                // a crash.
                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(media.uri, media.type.mimeType)
                }
                startActivity(viewIntent)
            } catch (e: Exception) {
                Timber.e(e)
                showErrorDialog(activity, e.message)
            }
        else {
            // cluster marker: Show next item in cluster
            currentMarkerIndex = if (currentMarkerIndex >= marker.markers.size - 1) {
                // Wraps around at the end: with 3 members the index runs 0, 1, 2, 0.
                0
            } else {
                currentMarkerIndex + 1
            }
            // Info windows are drawn as a snapshot, so hiding and showing again re-renders the
            // window for the new index.
            marker.hideInfoWindow()
            marker.showInfoWindow()
        }
    }

    /**
     * Hit-tests a long press against the displayed clusters in screen pixels. Non-cluster markers
     * are ignored.
     */
    private val mapLongClickListener = GoogleMap.OnMapLongClickListener { clickPos ->
        map?.let {
            for (marker in it.displayedMarkers) {
                if (marker.isCluster) {
                    val projectedClick = it.projection.toScreenLocation(clickPos)
                    val projectedMarkerPos = it.projection.toScreenLocation(marker.position)
                    // A hit is a 51 by 51 pixel square, ±25 px around the marker's screen
                    // position. For example, a press at (100,200) hits a cluster at (120,190),
                    // since dx = 20 and dy = 10.
                    if (projectedClick.x in (projectedMarkerPos.x - 25)..(projectedMarkerPos.x + 25)) {
                        if (
                            projectedClick.y in (projectedMarkerPos.y - 25)..(projectedMarkerPos.y + 25)
                        ) {
                            // Uses the same limit of 9 members as the tap listener. Larger
                            // clusters only zoom in one level and show a toast.
                            if (marker.markers.size > 9) {
                                it.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, it.cameraPosition.zoom + 1), 300, null) // zoom in
                                showToast(mainActivity, getString(R.string.message_too_large_for_decluster))
                            } else {
                                spreadMarkers(marker) // show linear view
                            }
                            break // we are only interested in one marker
                        }
                    }
                }
            }
        }
    }

    /**
     * Set up the map listeners and restore the last position once the map is ready.
     */
    @SuppressLint("NewApi")
    private fun setupMapListeners() {
        // Applies the current clustering preference to the newly obtained map before the listeners
        // and markers are set up.
        updateClusterer()

        map?.let {
            it.setOnMarkerClickListener(markerClickListener)
            it.setOnMapLongClickListener(mapLongClickListener)
            // A plain tap on the map collapses any spread cluster back to its center.
            it.setOnMapClickListener(GoogleMap.OnMapClickListener {
                clearSpread()
            })
            it.setInfoWindowAdapter(MarkerInfoAdapter(this))
            it.setOnInfoWindowClickListener(infoWindowClickListener)

            // Enabling the location dot without permission throws, so it is only turned on here
            // when the permission is already held. Otherwise moveToCurrentLocation turns it on
            // later.
            if (PermissionUtils.hasPermissions(this, *LOCATION_PERMISSIONS)) {
                it.isMyLocationEnabled = true // shows the location dot
            }
            it.uiSettings.isMyLocationButtonEnabled =
                false // disable maps default GPS button, we use our own
        }

        // load markers
        viewModel.mediaItems.observe(viewLifecycleOwner, Observer {
            // Tied to viewLifecycleOwner, so observation stops with the view. If the LiveData
            // already holds a list, it is delivered at once and the markers appear as soon as the
            // map is ready.
            showMarkers(it)
        })

        // reposition map to last known position
        val lastPosition = settings.lastPosition
        // The position and zoom restored here are the ones onPause wrote. Restoring happens only
        // when the remember option is on and a position has been stored.
        if (settings.isRememberPositionEnabled && lastPosition != null) {
            try {
                map?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        lastPosition, settings.lastZoomLevel
                    ), 1000, null
                )
            } catch (e: Exception) {
                CrashReporter.logException(e)
            }

        }
    }

    /**
     * Called on every new map and after returning from the settings screen. When map is null, both
     * branches do nothing.
     */
    private fun updateClusterer() {
        // Enable or disable clustering by setting up a (null) clusterer.
        if (settings.isClusteringEnabled) {
            val clusterer = ClusteringSettings()
            clusterer.clusterOptionsProvider(ClusterIconProvider(resources))
            // Marker size for clustering, in the library's units; addMarkersDynamically lets
            // markers be added while clustering is active.
            clusterer.clusterSize(128.0)
            clusterer.addMarkersDynamically(true)
            map?.setClustering(clusterer)
        } else {
            // Passing null turns clustering off.
            map?.setClustering(null as ClusteringSettings?)
        }
    }

    private fun showProgressOverlay() {
        // isRemoving and the isFinishing check prevent view work while the fragment or activity is going
        // away. The scan observer can fire late.
        if (!isRemoving && activity != null && !activity!!.isFinishing) {
            // Starts the slide-in animation and makes the overlay visible in the same main-thread
            // pass, so it appears sliding up from the bottom.
            AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom)
                .also { requireView().findViewById<TextView>(R.id.progress_overlay).startAnimation(it) }

            requireView().findViewById<TextView>(R.id.progress_overlay).visibility = View.VISIBLE
            // invalidateOptionsMenu triggers onPrepareOptionsMenu, which turns the reindex item on
            // or off depending on viewModel.isIndexing().
            activity?.invalidateOptionsMenu() // To disable the reindex button
        }
    }

    /**
     * Slides the progress overlay out while the guard below holds.
     */
    private fun hideProgressOverlay() {
        if (!isRemoving && activity != null && !activity!!.isFinishing) {
            AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom)
                .also {
                    it.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {
                        }

                        override fun onAnimationRepeat(animation: Animation) {}

                        override fun onAnimationEnd(animation: Animation) {
                            // The overlay is set to GONE only when the animation ends, so it stays
                            // visible while sliding out.
                            requireView().findViewById<TextView>(R.id.progress_overlay).visibility = View.GONE
                        }

                    })
                }
                .also { requireView().findViewById<TextView>(R.id.progress_overlay).startAnimation(it) }

            // The menu is re-evaluated immediately rather than after the animation, so the reindex
            // item becomes enabled as soon as isIndexing() reports false.
            activity?.invalidateOptionsMenu() // To enable the reindex button again
        }
    }

    /**
     * Find the map fragment and request the map from it, retrying every 3 seconds until the map
     * is available.
     */
    private fun findMapFragment() {
        // When the map is already present nothing happens, so repeated onResume calls keep the
        // existing setup. After onDestroyView the map is null again, and a new view gets a fresh
        // setup.
        if (map == null) {
            handler.post(object : Runnable {
                override fun run() {
                    try {
                        // Looks in the parent's fragment manager first, then in the child fragment
                        // manager, which is only accessed while the fragment is added.
                        var mapFragment = fragmentManager?.findFragmentById(R.id.map) as SupportMapFragment?
                        if (mapFragment == null && isAdded) {
                            mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
                        }
                        // The map arrives in a callback, which sets map and runs
                        // setupMapListeners.
                        mapFragment?.getExtendedMapAsync { googleMap ->
                            map = googleMap
                            setupMapListeners()
                        }
                        if (map == null) {
                            // Right after the request the callback has usually not run yet, so the
                            // runnable reschedules itself every 3 s while map is still null. An
                            // exception is logged and does not reschedule.
                            handler.postDelayed(this, 3000)
                        }
                    } catch (e: Exception) {
                        Timber.w("Error initializing map, retry in 3s")
                        CrashReporter.logException(e)
                    }
                }
            })
        }
    }

    /**
     * This zooms the map to where the user currently is.
     * Requires the location permission, see [requestLocationPermissions].
     */
    private fun moveToCurrentLocation() {
        // Reached only after the location permissions are confirmed. Enabling the location dot
        // here covers the case where setupMapListeners ran before the permission was granted.
        map?.isMyLocationEnabled = true
        map?.uiSettings?.isMyLocationButtonEnabled = false  // disable that so the button dont overlay "my location"
        try {
            // Jumps straight to zoom 5 without animation. With no known fix the camera stays where
            // it is.
            lastKnownLatLng?.let {
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        it, 5f
                    )
                )
            }
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    /**
     * Zoom the map to a given location.
     */
    private fun moveCamera(latitude: Double, longitude: Double) {
        // Used for geocoder results: animates to zoom 10 over one second. Camera errors are logged
        // instead of thrown.
        try {
            map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(latitude, longitude), 10f
                ), 1000, null
            )
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    /**
     * For the GPS button.
     */
    fun requestLocationPermissions() {
        // Ends in moveToCurrentLocation, either directly or after the permission dialog.
        requestPermissionsOrRun(PERMISSION_REQUEST_LOCATION, LOCATION_PERMISSIONS)
    }

    /**
     * Check permissions first, maybe the user already granted them, and ask only if
     * there are permissions missing.
     */
    private fun requestPermissionsOrRun(requestCode: Int, permissions: Array<String>) {
        // Both branches lead to handlePermissionResult with the same request code. The second
        // branch gets there through onRequestPermissionsResult after the user answers.
        if (PermissionUtils.hasPermissions(this, *permissions)) {
            handlePermissionResult(requestCode)
        } else {
            requestPermissions(permissions, requestCode)
        }
    }

    override fun onPause() {
        super.onPause()

        // Stores the camera for setupMapListeners to restore. If the map is not ready yet, the
        // previously saved values are kept.
        map?.let {
            settings.lastZoomLevel = it.cameraPosition.zoom
            settings.lastPosition = it.cameraPosition.target
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the donate item's visibility and the reindex item's enabled state through
        // onPrepareOptionsMenu.
        activity?.invalidateOptionsMenu()
        findMapFragment()
        hideKeyboard(activity)
        // Show the app name in the main action bar
        mainActivity.supportActionBar?.let {
            it.setTitle(R.string.app_name)
            it.setDisplayHomeAsUpEnabled(false)
        }
        mainActivity.setFabVisible(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain the map fragment with id R.id.map that findMapFragment looks up.
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is set up again for the next view, as after the settings screen.
        map = null
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // SETUP_REQUEST_ID is the only request code handled here. If the map is null at this point
        // the call does nothing, and the next setupMapListeners applies the setting anyway.
        if (SETUP_REQUEST_ID == requestCode) {
            // Returning from settings screen after user enabled/disabled clustering.
            // Update the clusterer on the map.
            updateClusterer()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result, which the system gives for an interrupted request, counts as denied.
        // Every requested permission must be granted, so on Android Q and later a scan needs both
        // media permissions.
        val allPermissionsGranted = grantResults.isNotEmpty() && grantResults.all {
            it == PackageManager.PERMISSION_GRANTED
        }

        if (allPermissionsGranted) {
            handlePermissionResult(requestCode)
        } else {
            showToast(activity, R.string.error_permission_denied)
        }
    }

    @SuppressLint("MissingPermission")
    private fun handlePermissionResult(requestCode: Int) {
        // Request codes other than the two below are ignored.
        when (requestCode) {
            PERMISSION_REQUEST_LOCATION -> {
                moveToCurrentLocation()
            }
            PERMISSION_REQUEST_MEDIA -> {
                // Starts a media scan. The view model's indexing status then shows the progress
                // overlay, and its media list then refreshes the markers.
                viewModel.indexMedia()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_main, menu)
        searchMenuItem = menu.findItem(R.id.action_search)
        // The expand listener returns true from both callbacks, which lets the search action view
        // expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, this)
        searchView =
            (MenuItemCompat.getActionView(searchMenuItem) as SearchView).apply {
                setIconifiedByDefault(true)
                setOnQueryTextListener(this@MainMapFragment)
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this call, neither onCreateOptionsMenu nor onOptionsItemSelected is called for
        // this fragment.
        setHasOptionsMenu(true)

        // Show/hide the progress overlay while scanning
        viewModel.indexingStatus.observe(viewLifecycleOwner, Observer {
            // The value is true while a scan runs.
            if (it) showProgressOverlay()
            else hideProgressOverlay()
        })

        // When showIfNeeded returns false, no intro is shown and the first-scan request runs at
        // once. Otherwise onIntroCompleted is left to the intro dialog through
        // IntroCompletedListener.
        if (!FirstStartDialogFragment.showIfNeeded(this)) {
            onIntroCompleted()
        }
    }

    /**
     * This method gets called when an info window gets opened: Fetch the thumbnail for the item
     * of the marker. Images are loaded in a reduced size.
     */
    fun loadImageIntoInfoWindow(
        marker: Marker,
        imgView: ImageView,
        playOverlay: View,
        metadata: MediaItem
    ) {
        // Cluster markers get no placeholder, so their view keeps the previous image until the new
        // one is loaded.
        imgView.visibility = View.VISIBLE
        if (!marker.isCluster) {
            // Show a placeholder until the thumbnail is loaded
            imgView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.hourglass_icon, mainActivity.theme))
        }
        if (metadata.type == MediaItem.MediaType.IMAGE) {
            // Glide.with(this) ties the request to this fragment's lifecycle. The bitmap is
            // center-cropped to at most 480 by 480 pixels.
            Glide.with(this).asBitmap()
                .load(metadata.uri)
                // Smaller image is enough for that, we need to save memory
                .apply(RequestOptions().override(480, 480).centerCrop())
                .into(object : BitmapImageViewTarget(imgView) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The base class puts the bitmap into the view. Because the info window is
                        // a snapshot, it is then re-rendered only if it is still open.
                        super.onResourceReady(resource, transition)
                        // Refresh the info window if it is still shown
                        if (marker.isInfoWindowShown) {
                            marker.hideInfoWindow()
                            marker.showInfoWindow()
                        }
                    }
                })
            // Images don't need the play overlay
            playOverlay.visibility = View.INVISIBLE
        } else {
            // Videos: create a thumbnail in the background
            GlobalScope.launch(Dispatchers.IO) {
                // Builds the thumbnail from the file path on an IO thread. A failed thumbnail
                // yields null, which leaves the view empty.
                val thumbnail = ThumbnailUtils.createVideoThumbnail(
                    metadata.path,
                    MediaStore.Video.Thumbnails.MINI_KIND // small
                )
                // View changes and the window refresh must run on the main thread.
                withContext(Dispatchers.Main) {
                    playOverlay.visibility = View.VISIBLE
                    imgView.setImageBitmap(thumbnail)
                    if (marker.isInfoWindowShown) {
                        marker.hideInfoWindow()
                        marker.showInfoWindow()
                    }
                }
            }
        }
    }

    override fun onQueryTextChange(query: String?): Boolean {
        // Returning false leaves text changes to SearchView's default handling. Searching happens
        // only on submit.
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val purchaseItem = menu.findItem(R.id.action_donate)
        // Runs after each invalidateOptionsMenu call. The donate item is only visible when the
        // activity reports ads as enabled.
        purchaseItem.isVisible = mainActivity.isAdsEnabled

        // Disable reindex while loading
        val indexItem = menu.findItem(R.id.action_reindex)
        indexItem.isEnabled = !viewModel.isIndexing()
    }

    @SuppressLint("NewApi")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every handled branch sets logtype, which is what the !! below relies on. Unknown items
        // return from the else branch before logging.
        var logtype: AnalyticsLogger.MenuItem? = null
        when (item.itemId) {
            R.id.action_settings -> {
                val settings = SettingsFragment.newInstance(this)
                // Posted to the handler, so the transaction is committed on a later main-loop
                // pass, after this menu callback has returned.
                handler.post(object : Runnable {
                    override fun run() {
                        mainActivity.supportFragmentManager.beginTransaction()
                            .replace(R.id.container, settings)
                            .addToBackStack("settings")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit()
                    }
                })
                logtype = AnalyticsLogger.MenuItem.SETTINGS
            }
            R.id.action_satellite_view -> {
                map?.let {
                    it.mapType = if (it.mapType == GoogleMap.MAP_TYPE_SATELLITE) GoogleMap.MAP_TYPE_NORMAL else GoogleMap.MAP_TYPE_SATELLITE  // toggle satellite view
                } ?: return false
                logtype = AnalyticsLogger.MenuItem.SATTELITE
            }
            R.id.action_reindex -> {
                // Goes through the same permission path as the first-start scan and ends in
                // viewModel.indexMedia().
                requestPermissionsOrRun(PERMISSION_REQUEST_MEDIA, getMediaPermissions())
                logtype = AnalyticsLogger.MenuItem.SCAN_IMAGES
            }
            R.id.action_about -> {
                AboutDialog.companion.show(requireActivity())
                logtype = AnalyticsLogger.MenuItem.ABOUT
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        AnalyticsLogger.logMenuClick(logtype!!)
        return true
    }

    override fun onIntroCompleted() {
        // hasScanRequest lives in the companion object. The automatic scan request therefore
        // happens at most once per process, even if the fragment is recreated. The menu's reindex
        // item is not affected.
        if (!hasScanRequest) {
            hasScanRequest = true
            requestPermissionsOrRun(PERMISSION_REQUEST_MEDIA, getMediaPermissions())
        }
    }

    /**
     * Collapses the search view if it is open. Returns true if it was open.
     */
    override fun handleBackPress(): Boolean {
        // Returns false until the options menu has been created. Otherwise it returns true when
        // the search was expanded or in query mode, so the host does not handle the back press
        // itself.
        return if (searchMenuItem != null && searchView != null) {
            (MenuItemCompat.isActionViewExpanded(searchMenuItem)
                    || searchView != null && !searchView!!.isIconified
                    ).also {
                if (it) {
                    MenuItemCompat.collapseActionView(searchMenuItem) // collapse
                    searchView?.setIconified(true) // switch back from query mode
                    MenuItemCompat.collapseActionView(searchMenuItem) // collapse
                    searchView?.setIconified(true) // switch back from query mode
                }
            }
        } else false
    }

    override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
        return true
    }

    override fun onQueryTextSubmit(queryText: String?): Boolean {
        // The query needs at least 3 characters: "Ber" is sent to the geocoder, while "Be" only
        // shows the toast.
        if (queryText != null && queryText.length > 2) {
            // Close the search, dont need it anymore
            searchView?.setIconified(true)
            searchView?.setIconified(true) // switch back from query mode

            val country = Locale.getDefault().country
            sendGeoRequest(queryText, country)
            hideKeyboard(activity)
            AnalyticsLogger.logSearch(queryText)
        } else {
            showToast(activity, "Enter at least 3 letters!")
        }
        return false // Let SearchView do the rest
    }

    private fun sendGeoRequest(query: String, countryCode: String) {
        // Geocoding runs in the background
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Asks for at most 10 matches on an IO thread.
                val locationList = geocoder.getFromLocationName(query, 10)
                withContext(Dispatchers.Main) {
                    // Each match becomes a Place named after its first address line. The list is
                    // mapped and shown on the main thread.
                    val addresses = locationList.map {
                        Place(it.latitude, it.longitude, it.getAddressLine(0))
                    }
                    showAddressResults(addresses)
                }
            } catch (e: Exception) {
                // Any exception from the lookup or from handling its results ends in a generic
                // error dialog.
                showErrorDialog(activity, getString(R.string.general_error))
            }
        }
    }

    @Synchronized
    private fun showMarkers(mediaItems: List<MediaItem>) {
        // The media observer is only registered once a map is set, but map can become null again
        // in onDestroyView.
        if (map == null) {
            Timber.e("Map not initialized!")
            return
        }

        // Nothing found although no scan is running: if the permissions are there,
        // show a hint to the user
        if (!viewModel.isIndexing() && mediaItems.isEmpty()) {
            val permissions = getMediaPermissions()
            if (PermissionUtils.hasPermissions(this, *permissions)) {
                GpsHintDialog.companion.show(requireActivity())
            }
        }

        // Clear and re-add all markers
        map?.clear()
        for (metadata in mediaItems) {
            map?.let {
                val markerOptions = MarkerOptions().apply {
                    position(LatLng(metadata.latitude, metadata.longitude))
                    title(metadata.filename)
                    // Stores the MediaItem on the marker for infoWindowClickListener and
                    // loadImageIntoInfoWindow.
                    data(metadata)
                }
                it.addMarker(markerOptions)
            }
        }
    }

    private fun showAddressResults(addresses: List<Place>) {
        // Several matches open a chooser dialog whose rows come from ArrayAdapter, which shows
        // each Place through toString. A single match jumps there directly, and an empty list does
        // nothing.
        if (addresses.size > 1) {
            val dialog = Dialog(requireContext())
            dialog.setTitle(R.string.message_title_did_you_mean)
            dialog.setContentView(R.layout.address_chooser_dialog)
            val listView = dialog.findViewById<ListView>(R.id.address_chooser_list)
            listView.setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                val result = listView.getItemAtPosition(position) as Place
                dialog.dismiss()
                showToast(activity, result.name)
                moveCamera(result.latitude, result.longitude)
            }
            listView.adapter = ArrayAdapter(
                requireContext(), R.layout.address_chooser_row, addresses
            )
            dialog.show()
        } else if (addresses.isNotEmpty()) {
            val result = addresses[0]
            showToast(activity, result.name)
            moveCamera(result.latitude, result.longitude)
        }
    }

    /**
     * Switch to spread view for markers on the same place which the user clicked on.
     * If another sibling was already spreaded, switch that back to group view.
     */
    private fun spreadMarkers(marker: Marker) {
        // Collapses any earlier spread first, so at most one cluster is spread at a time.
        clearSpread()

        val markers = marker.markers
        spreadMarkers = markers
        spreadCenter = marker.position
        val center = marker.position

        // This is a linear spread
        val spacing = spreadSpacing
        // Markers are laid out left to right, starting half the group's width west of the center.
        // For example, 5 markers with spacing s start at offset -2s and end at +2s, and 4 markers
        // get the offsets -1.5s, -0.5s, +0.5s and +1.5s.
        var offset = -(markers.size - 1) / 2.0 * spacing
        for (m in markers) {
            m.setClusterGroup(-1) // exclude from clustering while spread
            m.animatePosition(
                LatLng(center.latitude, center.longitude + offset)
            )
            offset += spacing
        }
    }

    private fun clearSpread() {
        // Called on every map tap and before each new spread. It does nothing when no cluster is
        // spread.
        spreadMarkers?.let {
            if (spreadCenter != null) {
                for (m in it) {
                    // Move the marker back and put it into the default cluster group again
                    m.setPosition(spreadCenter)
                    m.setClusterGroup(0)
                }
                spreadMarkers = null
                spreadCenter = null
            }
        }

    }

    companion object {

        /**
         * Request codes passed to requestPermissions. They are matched in handlePermissionResult
         * to pick the action after permission is confirmed.
         */
        private const val PERMISSION_REQUEST_LOCATION = 6474
        private const val PERMISSION_REQUEST_MEDIA = 6475
        /**
         * Compared in onActivityResult to refresh the clusterer.
         */
        private const val SETUP_REQUEST_ID = 1

        /**
         * Shared by all instances for the life of the process, and never reset.
         */
        private var hasScanRequest: Boolean = false

        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        private fun getMediaPermissions(): Array<String> {
            // onRequestPermissionsResult requires every returned permission to be granted before a
            // scan starts. On Android Q and later that means both permissions.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                // For Q and later scoped storage, this is needed to read GPS locations
                Manifest.permission.ACCESS_MEDIA_LOCATION
            ) else arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }
}
