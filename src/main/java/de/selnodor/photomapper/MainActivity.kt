/*
 * Hosts the map screen: it sets up the toolbar, billing, optional banner ads and the first
 * MainMapFragment, and routes the floating button, back presses and menu items to the visible
 * fragment or the fragment back stack. Billing controls the ads. isAdsRemoved checks the
 * "donate_and_remove_ads" purchase, so ads are loaded in onCreate only when that purchase is not
 * owned, and the banner is hidden when a purchase completes or history is restored. Views are
 * looked up once through findViewCached and kept for the activity's life. billingProcessor is
 * initialised in onCreate and released, together with the ad view, in onDestroy.
 */
package de.selnodor.photomapper

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.Constants.BILLING_RESPONSE_RESULT_USER_CANCELED
import com.anjlab.android.iab.v3.PurchaseState
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.selnodor.photomapper.helpers.ActivityDialogs
import de.selnodor.photomapper.helpers.AnalyticsLogger
import de.selnodor.photomapper.helpers.Constants
import de.selnodor.photomapper.helpers.BackPressHandler
import de.selnodor.photomapper.settings.AppPreferences

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import timber.log.Timber

import java.util.HashMap

class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    /**
     * Time of the last back press that only showed the "press again" toast; onBackPressed leaves
     * the activity when the next press comes within 1000 ms of it.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Starts true and is set to false in onStart once the remove-ads purchase is found; it is read
     * through isAdsEnabled.
     */
    private var adsEnabled = true // default

    /**
     * Koin builds the processor with this activity as its parameter when the property is first
     * read, which is the initialize() call in onCreate.
     */
    private val billingProcessor: BillingProcessor by inject { parametersOf(this) }

    private val settings: AppPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Status bar colouring needs API 21, and the colour only takes effect once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // draw system bar backgrounds:
            window
                .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = ResourcesCompat.getColor(resources, R.color.primary_dark, theme)
        }

        // Must run before the toolbar, FAB and ad view lookups below, which all search this
        // layout.
        setContentView(R.layout.activity_main)

        // support toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        //init billing
        billingProcessor.initialize()

        //init ads if necessary
        if (!isAdsRemoved()) {
            // The check runs right after initialize(), so it sees only the purchase state
            // available at that point; onProductPurchased and onPurchaseHistoryRestored hide the
            // banner if the purchase turns up later.
            initAds()
        }

        // add the map fragment is activity not restored
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing fragment itself, so adding
            // one only when savedInstanceState is null keeps a second MainMapFragment out of the
            // container.
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.add(R.id.container, MainMapFragment())
            transaction.commit()
        }

        //check for apprating
        ActivityDialogs.showRatingReminder(this)

        // set up FAB
        findViewCached<FloatingActionButton>(R.id.main_fab).setOnClickListener {
            // The FAB acts only when the visible fragment is the map; with any other fragment a
            // tap does nothing.
            val f = findActiveFragment()
            if (f is MainMapFragment) {
                f.requestLocationPermissions()
            }
        }

        // init google maps
        MapsInitializer.initialize(this)

    }

    override fun onStart() {
        super.onStart()

        if (isAdsRemoved()) {
            adsEnabled = false
        }

    }

    /**
     * True only when an active network exists and is connected or connecting; a null active
     * network gives false through the == true comparison.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo?.isConnectedOrConnecting == true
    }

    val isAdsEnabled: Boolean
        get() = adsEnabled


    /*********************************************************
     * helpers etc.
     */

    lateinit private var viewCache: HashMap<Int, View>

    /**
     * Calls show or hide only when the FAB is not already in, or moving to, that state, so
     * repeated calls with the same value leave the button alone.
     */
    fun setFabVisible(show: Boolean) {
        if (show) {
            if (!findViewCached<FloatingActionButton>(R.id.main_fab).isOrWillBeShown()) {
                findViewCached<FloatingActionButton>(R.id.main_fab).show()
            }
        } else {
            if (!findViewCached<FloatingActionButton>(R.id.main_fab).isOrWillBeHidden()) {
                findViewCached<FloatingActionButton>(R.id.main_fab).hide()
            }
        }
    }

    /**
     * Each id is looked up once with findViewById and later served from viewCache, which is
     * created on first use. The cast to T is unchecked, so the caller's type must match the real
     * view. Cached views stay referenced for the activity's lifetime.
     */
    fun <T : View> findViewCached(id: Int): T {
        if (!::viewCache.isInitialized) {
            viewCache = HashMap()
        }
        return (viewCache[id] ?: findViewById<View>(id).also { viewCache[id] = it }) as T
    }

    /**
     * Takes the first visible fragment in the manager's list, or null when none is visible.
     */
    private fun findActiveFragment(): Fragment? = this.supportFragmentManager.fragments.firstOrNull{ it.isVisible }

    /**
     * Makes the banner visible and starts loading it. The failure listener reacts only to
     * ERROR_CODE_NETWORK_ERROR while the activity is not finishing. Any other error code is
     * ignored.
     */
    private fun initAds() {
        val adRequest = AdRequest.Builder()
                .addTestDevice("1592BE46E83D47FA0F3F5CCB47675EAC")
                .addTestDevice("D8C32CD2A2DD705C5D94BC93E2981408")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("88382DBFF7D2728816AD0CB54EF8E2B6")
                .build()

        val adView = findViewCached<AdView>(R.id.admob_view)
        adView.visibility = View.VISIBLE
        adView.loadAd(adRequest)

        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                if (!isFinishing) {
                    // A network error counts as an ad blocker only when isNetworkAvailable reports
                    // a connection; with no connection the failure is expected and nothing is
                    // shown.
                    if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        // network error -> assume ad blocker blocking
                        if (isNetworkAvailable()) {
                            ActivityDialogs.showAlertDialog(this@MainActivity, R.string.adblocker_title, R.string.adblocker_message)
                            AnalyticsLogger.logUserAction(AnalyticsLogger.UserAction.AdBlockMessageShown)
                        }
                    }
                }
            }
        }
    }

    /*********************************************************
     * Billing
     */

    private fun isAdsRemoved(): Boolean = billingProcessor.getPurchaseTransactionDetails("donate_and_remove_ads")?.purchaseInfo?.purchaseData?.purchaseState == PurchaseState.PurchasedSuccessfully


    /**
     * A user cancellation is ignored silently. Every other reason is logged with its throwable,
     * shown as a short toast and sent to analytics.
     */
    override fun onBillingError(reason: Int, error: Throwable?) {
        if (reason != BILLING_RESPONSE_RESULT_USER_CANCELED) {
            Timber.e(error,"onBillingError -  code %s", reason)
            Toast.makeText(this, "Billing error!", Toast.LENGTH_SHORT).show()
            AnalyticsLogger.logErrorCode(reason)
        }
    }

    /**
     * Only the "donate_and_remove_ads" product in PurchasedSuccessfully state hides the banner and
     * is logged; null details or any other state changes nothing.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        Timber.d( "onProductPurchased -  product %s", productId)
        if ("donate_and_remove_ads" == productId) {
            if (details?.purchaseInfo?.purchaseData?.purchaseState == PurchaseState.PurchasedSuccessfully){
                findViewCached<ViewGroup>(R.id.admob_view).apply { visibility = View.GONE }
                AnalyticsLogger.logPurchase(details)
            }
        }
    }

    override fun onBillingInitialized() {
        Timber.d( "onBillingInitialized -  ready to purchase")
        // The refresh runs only when more than Constants.dayMillis have passed since the stored
        // time. The time is saved only when billingProcessor.loadOwnedPurchasesFromGoogle() returns true, so a failed refresh
        // is tried again at the next initialisation.
        if (System.currentTimeMillis() - settings.iapRefreshTimestamp > Constants.dayMillis) {
            if (billingProcessor.loadOwnedPurchasesFromGoogle()) {
                settings.iapRefreshTimestamp = System.currentTimeMillis()

            }
        }
    }

    /**
     * Hides the banner when the restored history now contains the remove-ads purchase; it never
     * loads ads when the purchase is missing.
     */
    override fun onPurchaseHistoryRestored() {
        Timber.d(  "onPurchaseHistoryRestored")
        if (isAdsRemoved()) {
            findViewCached<ViewGroup>(R.id.admob_view).apply { visibility = View.GONE }
        }

    }


    /*********************************************************
     * Activity events
     */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // handleActivityResult reports whether the result belonged to the billing flow; the return
        // value is only logged.
        if (billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            Timber.d(  "onActivityResult handled by BillingProcessor")
        }
    }

    /**
     * Order: the fragment's own handler, then a back stack pop, then the double press. Example: a
     * press at t=5000 shows the toast and stores 5000. A press at 5800 (800 ms later) leaves the
     * activity. A press at 6200 (1200 ms later) would show the toast again and start a new window.
     */
    override fun onBackPressed() { //double back to leave logic

        val f = findActiveFragment()

        // A back press that the active fragment handles itself goes no further.
        if (f !is BackPressHandler || !f.handleBackPress()) {

            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack() //remove fragment backstack
            } else if (System.currentTimeMillis() - lastBackPressTime < 1000) {
                super.onBackPressed()
            } else {
                lastBackPressTime = System.currentTimeMillis()
                ActivityDialogs.showToast(this, R.string.press_back_again)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            // Starts the purchase flow for the remove-ads product; its result comes back through
            // onActivityResult, which passes it to billingProcessor.
            R.id.action_donate -> {
                Timber.d( "donating!")
                billingProcessor.purchase(this, "donate_and_remove_ads")
                AnalyticsLogger.logMenuClick(AnalyticsLogger.MenuItem.DONATE)
                true
            }

            // The Up arrow only pops the back stack; with an empty stack the click is consumed and
            // nothing happens.
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * The ad view is destroyed even when ads were never loaded, since findViewCached finds it in
     * the layout either way; super.onDestroy runs last.
     */
    override fun onDestroy() {
        findViewCached<AdView>(R.id.admob_view).destroy()
        billingProcessor.release()

        super.onDestroy()
    }
}
