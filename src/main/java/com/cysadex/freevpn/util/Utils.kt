/*
 * Small helpers for theme, VPN consent, stopping the VPN, locale and Base64.
 */
package com.cysadex.freevpn.util

import android.content.Context
import android.net.VpnService
import android.util.Base64
import androidx.appcompat.app.AppCompatDelegate
import com.cysadex.freevpn.AppConfig
import java.util.Locale

object Utils {
    // The app has no night-mode setting: it follows the system.
    fun setNightMode(context: Context) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * prepare returns null once this app has VPN consent.
     */
    fun hasVpnPermission(context: Context): Boolean = VpnService.prepare(context) == null

    fun stopVService(context: Context) {
        // Only a broadcast: with no running service, nothing receives it.
        MessageUtil.sendMsg2Service(context, AppConfig.MSG_STATE_STOP, "")
    }

    fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

    // Base64 text decoded, or "" when it is not Base64.
    fun decode(text: String): String = try {
        // Base64.DEFAULT accepts line breaks; the bytes are read in the platform's default
        // charset.
        String(Base64.decode(text.trim(), Base64.DEFAULT))
    } catch (e: IllegalArgumentException) {
        ""
    }
}
