/*
 * disconnectVpn starts this service, which on one start command briefly establishes and closes a
 * tun, then stops itself.
 */
package com.cysadex.freevpn.service

import android.content.Context
import android.content.Intent
import android.net.VpnService

// Takes the VPN over and lets it go at once, which ends another app's VPN.
class VpnCloserService : VpnService() {
    companion object {
        fun disconnectVpn(context: Context) {
            context.startService(Intent(context, VpnCloserService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // establish returns null without consent, in which case nothing is closed and no VPN is
        // taken over.
        Builder().addAddress("26.26.26.1", 30).establish()?.close()
        stopSelf()
        return START_NOT_STICKY
    }
}
