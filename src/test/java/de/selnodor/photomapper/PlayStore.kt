/*
 * A fake in-app billing service that Robolectric hands to the app when it binds the store's
 * billing intent. It counts purchase queries and records requested products so tests can check
 * what the app asked for. Each call that returns a code returns 0; purchases are listed only for
 * the products passed to install and only for the "inapp" type.
 */
package de.selnodor.photomapper

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The store's billing service on the device: it answers unpaid; only a test's own call to [install]
 * names purchases that the account owns.
 */
class PlayStore private constructor(private val owned: List<String>) : IInAppBillingService.Stub() {
    /**
     * Raised on every getPurchases call; tests compare it across launches to tell whether the app
     * queried again.
     */
    var purchaseQueries = 0
    val buyRequests = mutableListOf<String>()

    override fun getPurchases(version: Int, pkg: String?, type: String?, token: String?) = Bundle().apply {
        purchaseQueries++
        val data = if (type == "inapp") owned.map { """{"productId":"$it","purchaseState":0,"purchaseTime":1,"purchaseToken":"t"}""" } else emptyList()
        putInt("RESPONSE_CODE", 0)
        // Each owned product becomes a purchase in state 0 with the same fixed time and token.
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(data))
        // One empty signature per purchase keeps both lists the same length.
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(data.map { "" }))
    }

    override fun getBuyIntent(version: Int, pkg: String?, sku: String, type: String?, payload: String?) = Bundle().apply {
        buyRequests += sku
        putInt("RESPONSE_CODE", 0)
        // The pending intent wraps an empty Intent; it exists so the response carries a buy
        // intent.
        putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * The remaining calls answer 0 or an empty Bundle.
     */
    override fun isBillingSupported(version: Int, pkg: String?, type: String?) = 0
    override fun isBillingSupportedExtraParams(version: Int, pkg: String?, type: String?, extras: Bundle?) = 0
    override fun getSkuDetails(version: Int, pkg: String?, type: String?, skus: Bundle?) = Bundle()
    override fun consumePurchase(version: Int, pkg: String?, token: String?) = 0
    override fun stub(version: Int, pkg: String?, type: String?) = 0
    override fun getBuyIntentToReplaceSkus(version: Int, pkg: String?, old: List<String>?, sku: String?, type: String?, payload: String?) = Bundle()
    override fun getBuyIntentExtraParams(version: Int, pkg: String?, sku: String?, type: String?, payload: String?, extras: Bundle?) = Bundle()
    override fun getPurchaseHistory(version: Int, pkg: String?, type: String?, token: String?, extras: Bundle?) = Bundle()

    companion object {
        fun install(vararg owned: String) = PlayStore(owned.toList()).also {
            // Binds this new instance for the explicit billing intent of the vending package, so
            // each call to install replaces the store a test sees.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                ComponentName("com.android.vending", "BillingService"), it)
        }
    }
}
