/*
 * On creation the main screen asks the VPN service for its state, then mirrors every state
 * broadcast in its text and button. Connecting imports servers, selects the first one and marks
 * the session as user-started. It then either starts the service or first asks for VPN consent,
 * whose answer arrives in onActivityResult. A disconnect is sent only after the user confirms in a
 * dialog.
 */
package com.cysadex.freevpn.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cysadex.freevpn.AppConfig
import com.cysadex.freevpn.R
import com.cysadex.freevpn.model.ConfigModel
import com.cysadex.freevpn.service.V2RayServiceManager
import com.cysadex.freevpn.util.AppoAds
import com.cysadex.freevpn.util.Helper
import com.cysadex.freevpn.util.MessageUtil
import com.cysadex.freevpn.util.MmkvManager
import com.cysadex.freevpn.util.TinyDB
import com.cysadex.freevpn.util.Utils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import unnamed.DialogConfrimDisconnect
import unnamed.DialogTerms
import unnamed.DialogUpdate

// The main screen: the VPN's state and one connect / disconnect button.
class CoreActivity : BaseActivity() {
    companion object {
        const val REQUEST_CODE_VPN_PREPARE = 0
    }

    /**
     * Last state the service reported; it decides whether a click disconnects or connects.
     */
    private var isRunning = false
    private lateinit var stateText: TextView
    private lateinit var connectButton: Button

    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                AppConfig.MSG_STATE_RUNNING, AppConfig.MSG_STATE_START_SUCCESS -> showState(true)
                AppConfig.MSG_STATE_NOT_RUNNING, AppConfig.MSG_STATE_START_FAILURE,
                AppConfig.MSG_STATE_STOP_SUCCESS -> showState(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_core)
        stateText = findViewById(R.id.state)
        connectButton = findViewById(R.id.connect)
        connectButton.setOnClickListener {
            // The dialog's callback only broadcasts the stop request; the screen changes when the
            // service answers with STOP_SUCCESS.
            if (isRunning) DialogConfrimDisconnect(this) { Utils.stopVService(this) }.show() else connect()
        }
        val tinyDB = TinyDB(this)
        // The terms dialog returns on every launch until that flag is stored.
        if (!tinyDB.getBoolean("accept_button_dialog_netro")) {
            DialogTerms(this).show()
        }
        // With no stored config, TinyDB returns "" and Gson yields null, so no update dialog is
        // built. The dialog's skip callback does nothing here.
        Gson().fromJson(tinyDB.getString(AppoAds.KEY_CONFIG), ConfigModel::class.java)?.update?.let {
            DialogUpdate(this, {}, it)
        }
        // Registered before the state query below, so the service's answer cannot arrive before
        // the receiver exists.
        ContextCompat.registerReceiver(this, mMsgReceiver, IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        MessageUtil.sendMsg2Service(this, AppConfig.MSG_REGISTER_CLIENT, "")
    }

    private fun connect() {
        Helper.importByList()
        // Servers are kept in import order, so the first imported one is always chosen.
        val guid = MmkvManager.decodeServerList().firstOrNull()?.guid
        if (guid == null) {
            showToast(getString(R.string.no_server))
            return
        }
        // Written to the same multi-process store and key that MmkvManager.getSelectServer reads,
        // so the service finds this guid.
        MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE).encode(MmkvManager.KEY_SELECTED_SERVER, guid)
        // True marks the session as user-started for AppoAds.isRunningVpn.
        SettingsStorageProvider().encode(AppConfig.PREF_SHOW_NOTIFICATION, true)
        // prepare returns null once consent is given, so the service starts at once; otherwise the
        // consent screen is shown first.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_CODE_VPN_PREPARE)
        } else {
            V2RayServiceManager.startV2Ray(this)
        }
    }

    @Deprecated("The VPN consent screen answers here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused consent starts nothing and leaves the shown state unchanged.
        if (requestCode == REQUEST_CODE_VPN_PREPARE && resultCode == RESULT_OK) {
            V2RayServiceManager.startV2Ray(this)
        }
    }

    private fun showState(running: Boolean) {
        isRunning = running
        stateText.setText(if (running) R.string.state_connected else R.string.state_not_connected)
        connectButton.setText(if (running) R.string.disconnect else R.string.connect)
    }

    override fun onDestroy() {
        unregisterReceiver(mMsgReceiver)
        super.onDestroy()
    }
}
