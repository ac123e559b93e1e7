/*
 * Starts the VPN service once a server has been selected.
 */
package com.cysadex.freevpn.service

import android.content.Context
import android.content.Intent
import com.cysadex.freevpn.util.MmkvManager

object V2RayServiceManager {
    // Starts the VPN service for the selected server; nothing when none is selected.
    fun startV2Ray(context: Context) {
        // Checks only that a guid is stored; the service itself reports failure if that guid no
        // longer decodes.
        if (MmkvManager.getSelectServer().isNullOrEmpty()) return
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
