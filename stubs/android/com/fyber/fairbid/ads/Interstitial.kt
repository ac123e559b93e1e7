// Stand-in for FairBid's interstitials: requests do nothing and no ad is ever available.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.fairbid.ads.interstitial.InterstitialListener

interface ImpressionData

object Interstitial {
    fun setInterstitialListener(listener: InterstitialListener?) {}
    fun disableAutoRequesting(placementId: String) {}
    fun request(placementId: String) {}
    /**
     * Always false here; FairBid reports whether an ad has loaded for the placement.
     */
    fun isAvailable(placementId: String): Boolean = false
    fun show(placementId: String, activity: Activity) {}
}
