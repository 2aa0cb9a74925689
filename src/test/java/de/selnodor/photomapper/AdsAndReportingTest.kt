/*
 * Checks the donation and ad side of the main screen through activities launched by the shared
 * test base: the banner's visibility, the donate menu item, the purchase and billing-error
 * callbacks, and the lines the app logs under the "Answers" and "Crashlytics" tags. Purchases come
 * from the fake billing service that a test binds with PlayStore.install before launching. A
 * report counts as sent only when its exact message shows in the log that ShadowLog collects.
 */
package de.selnodor.photomapper

import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.view.View
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AdsAndReportingTest : AppTest() {

    private val banner get() = activity.findViewById<AdView>(R.id.admob_view)
    private val donate get() = toolbar.menu.findItem(R.id.action_donate)
    /**
     * True when any line logged under the tag has exactly this message, so a differing key order
     * or spacing makes it false.
     */
    private fun reported(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg == message }
    /**
     * Builds a purchase of the donation product whose JSON carries the given purchaseState, with
     * an empty second argument; the tests pass 1 for a purchase that must not count and 0 for one
     * that does.
     */
    private fun details(state: Int) = TransactionDetails(PurchaseInfo(
        """{"productId":"donate_and_remove_ads","purchaseState":$state,"purchaseTime":1,"purchaseToken":"t"}""", ""))

    @Test
    fun unpaidTheBannerShowsAndDonateStartsThePurchase() {
        // Installing before launch lets the activity bind the fake service, which records each buy
        // request.
        val store = PlayStore.install()
        launch()
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(donate.isVisible)
        menu(R.id.action_donate)
        assertEquals(listOf("donate_and_remove_ads"), store.buyRequests)
        assertTrue(reported("Answers", "MenuItemClick {MenuItem=DONATE}"))
    }

    @Test
    fun onlyASuccessfulDonationHidesTheBannerAndIsReported() {
        launch()
        // details(1) leaves the banner visible; only details(0) hides it and produces the report.
        activity.onProductPurchased("donate_and_remove_ads", details(1))
        assertEquals(View.VISIBLE, banner.visibility)
        activity.onProductPurchased("donate_and_remove_ads", details(0))
        assertEquals(View.GONE, banner.visibility)
        assertTrue(reported("Answers", "Purchase {itemId=donate_and_remove_ads, success=true}"))
    }

    @Test
    fun aDonationThatTheStoreRestoresTurnsTheAdsOff() {
        // The service lists this product as owned, so the first launch already hides the banner;
        // the second launch shows the state holds for a new activity.
        PlayStore.install("donate_and_remove_ads")
        launch()
        assertEquals(View.GONE, banner.visibility)
        launch()
        assertEquals(View.GONE, banner.visibility)
        assertFalse(donate.isVisible)
    }

    @Test
    fun ownedPurchasesAreRefreshedAtMostOnceADayAndTheTimeKeptOnlyAfterASuccess() {
        launch()
        // No service is installed for this first launch, so nothing is refreshed and the stored
        // time stays 0.
        assertEquals(0L, prefs.iapRefreshTimestamp)
        val store = PlayStore.install()
        launch()
        val refreshed = prefs.iapRefreshTimestamp
        // Both values are taken after the second launch so the third launch, on the same day, can
        // be shown to query no more and keep the time.
        val queries = store.purchaseQueries
        assertTrue(refreshed > 0)
        launch()
        assertEquals(queries, store.purchaseQueries)
        assertEquals(refreshed, prefs.iapRefreshTimestamp)
    }

    @Test
    fun billingErrorsOtherThanACancelAreShownAndReported() {
        launch()
        // Code 1 leaves no toast; code 3 shows one and is reported with its code.
        activity.onBillingError(1, null)
        assertNull(toast)
        activity.onBillingError(3, null)
        assertEquals("Billing error!", toast)
        assertTrue(reported("Answers", "Purchase {success=false, error_code=3}"))
    }

    @Test
    fun aNetworkErrorOfTheBannerWhileOnlineSuggestsAnAdBlocker() {
        launch(allowed = false)
        // Code 3 brings no alert while the device is online.
        banner.adListener.onAdFailedToLoad(3)
        assertNull(alert)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = connectivity.activeNetworkInfo
        val network = shadowOf(connectivity)
        // With no active network, code 2 brings no alert either; once the saved network info is
        // restored, code 2 shows the ad-blocker alert after the main looper settles.
        network.setActiveNetworkInfo(null)
        banner.adListener.onAdFailedToLoad(2)
        assertNull(alert)
        network.setActiveNetworkInfo(online)
        banner.adListener.onAdFailedToLoad(2)
        Device.settle()
        assertEquals(activity.getString(R.string.adblocker_title), alert)
        assertTrue(reported("Answers", "UserAction {Name=AdBlockMessageShown}"))
    }

    @Test
    fun reportsGoOnlyToTheKitsThatTheSettingsStarted() {
        // Writes both settings, stops the dependency container and reruns the application's
        // onCreate so the kits start again from the settings, then clears the log and produces
        // reports: a menu click, and a website link that cannot open because checkActivities makes
        // unresolved activity starts throw.
        fun restart(tracking: Boolean, crashes: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_enable_tracking", tracking).putBoolean("pref_enable_crashlytics", crashes).commit()
            stopKoin()
            app.onCreate()
            ShadowLog.clear()
            launch()
            menu(R.id.action_satellite_view)
            shadowOf(app).checkActivities(true)
            menu(R.id.action_about)
            dialog("about_dialog")!!.dialog!!.findViewById<View>(R.id.about_website_link).performClick()
        }
        restart(tracking = false, crashes = true)
        assertFalse(reported("Answers", "MenuItemClick {MenuItem=SATTELITE}"))
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isNotEmpty())
        restart(tracking = true, crashes = false)
        assertTrue(reported("Answers", "MenuItemClick {MenuItem=SATTELITE}"))
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isEmpty())
    }

    @Test
    fun endingTheActivityReleasesTheBillingService() {
        PlayStore.install()
        launch()
        // Pausing, stopping and destroying the activity must unbind exactly one service
        // connection.
        controller.pause().stop().destroy()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }
}
