package com.cysadex.freevpn.service

import android.content.Context
import android.content.Intent
import com.cysadex.freevpn.util.MmkvManager
import com.tencent.mmkv.MMKV

object V2RayServiceManager {
    // Starts the VPN service for the selected server; nothing when none is selected.
    fun startV2Ray(context: Context) {
        val selected = MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE).decodeString(MmkvManager.KEY_SELECTED_SERVER)
        if (selected.isNullOrEmpty()) return
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
