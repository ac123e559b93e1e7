/*
 * Registered on the process lifecycle in AngApplication.onCreate, this observer sets
 * USER_GOING_OUT when the whole app moves to the background.
 */
package com.cysadex.freevpn

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class AppLifecycleObserver : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        // Only set to true here; this observer never clears it.
        AngApplication.USER_GOING_OUT = true
    }
}
