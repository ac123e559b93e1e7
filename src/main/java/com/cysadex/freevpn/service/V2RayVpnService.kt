/*
 * Each start command stops the core, swaps in a fresh tun and starts the core with the selected
 * server, then reports success or failure to the UI. Any failure runs stopV2Ray, which ends the
 * core, the tun and the service in that order. The receiver answers state queries and stop
 * requests only while the service exists.
 */
package com.cysadex.freevpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.cysadex.freevpn.AppConfig
import com.cysadex.freevpn.R
import com.cysadex.freevpn.util.MessageUtil
import com.cysadex.freevpn.util.MmkvManager
import libv2ray.Libv2ray

// Runs the selected server's config on the core behind a tun, and answers the UI's messages.
class V2RayVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                AppConfig.MSG_REGISTER_CLIENT -> MessageUtil.sendMsg2UI(this@V2RayVpnService,
                    if (Libv2ray.isRunning()) AppConfig.MSG_STATE_RUNNING else AppConfig.MSG_STATE_NOT_RUNNING, "")
                AppConfig.MSG_STATE_STOP -> stopV2Ray()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Not exported, so only broadcasts from this app reach it; messages sent while the service
        // is not created get no answer.
        ContextCompat.registerReceiver(this, msgReceiver, IntentFilter(AppConfig.BROADCAST_ACTION_SERVICE),
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val server = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
        // Stopping first lets a repeated start replace a running session instead of running two.
        Libv2ray.stopLoop()
        tun?.close()
        tun = Builder().setSession(getString(R.string.app_name)).addAddress("26.26.26.1", 30)
            .addRoute("0.0.0.0", 0).establish()
        // Short-circuits, so the core is never started without both a tun and a decoded server.
        val started = tun != null && server != null && Libv2ray.startLoop(server.config)
        // On failure the UI gets STOP_SUCCESS from stopV2Ray and then START_FAILURE; the main
        // screen treats both as not running.
        if (!started) stopV2Ray()
        MessageUtil.sendMsg2UI(this, if (started) AppConfig.MSG_STATE_START_SUCCESS else AppConfig.MSG_STATE_START_FAILURE, "")
        return START_NOT_STICKY
    }

    private fun stopV2Ray() {
        Libv2ray.stopLoop()
        tun?.close()
        tun = null
        MessageUtil.sendMsg2UI(this, AppConfig.MSG_STATE_STOP_SUCCESS, "")
        stopSelf()
    }

    override fun onDestroy() {
        unregisterReceiver(msgReceiver)
        super.onDestroy()
    }
}
