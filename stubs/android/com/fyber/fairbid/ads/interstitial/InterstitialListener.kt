// Stand-in for FairBid's interstitial listener interface (an ad service that cannot be had here).
package com.fyber.fairbid.ads.interstitial

import com.fyber.fairbid.ads.ImpressionData

interface InterstitialListener {
    fun onAvailable(placementId: String)
    fun onHide(placementId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onUnavailable(placementId: String)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onClick(placementId: String)
    fun onRequestStart(placementId: String, requestId: String)
}
