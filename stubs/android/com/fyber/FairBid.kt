// Stand-in for the FairBid ad SDK: an ad service that cannot be had here. It starts and never has an ad.
package com.fyber

import android.app.Activity

object FairBid {
    private var started = false

    fun hasStarted(): Boolean = started

    /**
     * Ignores both arguments, where FairBid initializes its SDK with appId.
     */
    fun start(appId: String?, activity: Activity) {
        started = true
    }
}
