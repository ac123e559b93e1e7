/*
 * Handles start intents from MessageUtil.sendMsg2TestService. A check code launches a delay
 * measurement on a background scope, which saves the result through MmkvManager and broadcasts it
 * to the UI. A cancel code stops the measurements in flight.
 */
package com.cysadex.freevpn.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.cysadex.freevpn.AppConfig
import com.cysadex.freevpn.util.MessageUtil
import com.cysadex.freevpn.util.MmkvManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import libv2ray.Libv2ray

// Measures a server's real delay on the core and reports it to the UI as Pair(guid, delay).
class V2RayTestService : Service() {
    /**
     * SupervisorJob keeps one failing measurement from cancelling the others or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getIntExtra("key", 0)) {
            AppConfig.MSG_MEASURE_REAL_DELAY_CHECK -> {
                // Only the guid is read, so the pair's second element is never type-checked;
                // content that is not a Pair throws ClassCastException.
                @Suppress("UNCHECKED_CAST")
                val guid = (intent.getSerializableExtra("content") as Pair<String, Int>).first
                scope.launch {
                    // An unknown guid ends the measurement without saving or reporting anything.
                    val config = MmkvManager.decodeServerConfig(guid) ?: return@launch
                    val delay = Libv2ray.measureOutboundDelay(config.config)
                    MmkvManager.encodeServerTestDelayMillis(guid, delay)
                    MessageUtil.sendMsg2UI(this@V2RayTestService, AppConfig.MSG_MEASURE_CONFIG_SUCCESS, Pair(guid, delay))
                }
            }
            // cancelChildren leaves the scope's own job active, so later check requests still
            // launch.
            AppConfig.MSG_MEASURE_CONFIG_CANCEL -> scope.coroutineContext.cancelChildren()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
