/*
 * Adds a suspending runDtAd extension to SplashActivity with an empty body, so awaiting it returns
 * at once.
 */
package com.cysadex.freevpn.ui

suspend fun SplashActivity.runDtAd() {
}
