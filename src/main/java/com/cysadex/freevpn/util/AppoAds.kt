/*
 * Reads VPN state for the ad logic and reloads the kept config's app settings into
 * AngApplication.app.
 */
package com.cysadex.freevpn.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.cysadex.freevpn.AngApplication
import com.cysadex.freevpn.AppConfig
import com.cysadex.freevpn.model.ConfigModel
import com.cysadex.freevpn.ui.SettingsStorageProvider
import com.google.gson.Gson
import libv2ray.Libv2ray

object AppoAds {
    const val KEY_CONFIG = "app_config"

    // Reads back the config that the splash kept, for its ad settings.
    fun parseData(context: Context) {
        // With no kept config, TinyDB returns "" and Gson yields null, so AngApplication.app
        // becomes null.
        AngApplication.app = Gson().fromJson(TinyDB(context).getString(KEY_CONFIG), ConfigModel::class.java)?.app
    }

    // Any VPN network is up, ours or another app's.
    fun isVpnConnected(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        return cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    }

    /**
     * Reads the core's state in this process; the context is not used.
     */
    fun isOwnRunningVpn(context: Context): Boolean = Libv2ray.isRunning()

    // Ours, started by the user (the main screen), not by the splash's ad connection.
    fun isRunningVpn(context: Context): Boolean =
        isOwnRunningVpn(context) && SettingsStorageProvider().decodeBool(AppConfig.PREF_SHOW_NOTIFICATION, true)

    /**
     * The preference defaults to true, so a session that never wrote it counts as the user's.
     * While the core is running, exactly one of these two is true.
     */
    fun isRunningVpnAd(context: Context): Boolean =
        isOwnRunningVpn(context) && !SettingsStorageProvider().decodeBool(AppConfig.PREF_SHOW_NOTIFICATION, true)
}
