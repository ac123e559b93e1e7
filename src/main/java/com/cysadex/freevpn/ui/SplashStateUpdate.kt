/*
 * Switches the splash screen between a retry-only state and a loading state. In the loading state
 * the progress views are shown and the tick updater restarts.
 */
package com.cysadex.freevpn.ui

import android.view.View

fun SplashActivity.applySplashState(show: Boolean) {
    if (show) {
        binding.retry.visibility = View.VISIBLE
        binding.progressTv.visibility = View.GONE
        binding.loadingSplash.visibility = View.GONE
    } else {
        binding.retry.visibility = View.GONE
        binding.progressTv.visibility = View.VISIBLE
        binding.loadingSplash.visibility = View.VISIBLE
        tickUpdater.restartTicking()
    }
}
