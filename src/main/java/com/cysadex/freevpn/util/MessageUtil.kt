/*
 * Sends an int code and a Serializable payload under the extras "key" and "content". Service and
 * UI messages go as broadcasts limited to this app's package. Test service messages are start
 * intents, since that service has no receiver.
 */
package com.cysadex.freevpn.util

import android.content.Context
import android.content.Intent
import com.cysadex.freevpn.AppConfig
import com.cysadex.freevpn.service.V2RayTestService
import java.io.Serializable

object MessageUtil {
    fun sendMsg2Service(context: Context, what: Int, content: Serializable) {
        sendMsg(context, AppConfig.BROADCAST_ACTION_SERVICE, what, content)
    }

    fun sendMsg2UI(context: Context, what: Int, content: Serializable) {
        sendMsg(context, AppConfig.BROADCAST_ACTION_ACTIVITY, what, content)
    }

    fun sendMsg2TestService(context: Context, what: Int, content: Serializable) {
        context.startService(Intent(context, V2RayTestService::class.java)
            .putExtra("key", what).putExtra("content", content))
    }

    private fun sendMsg(context: Context, action: String, what: Int, content: Serializable) {
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(Intent(action).setPackage(context.packageName)
            .putExtra("key", what).putExtra("content", content))
    }
}
