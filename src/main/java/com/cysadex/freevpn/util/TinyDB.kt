/*
 * Wraps the app's default SharedPreferences; missing strings read as "" and missing booleans as
 * false.
 */
package com.cysadex.freevpn.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class TinyDB(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""
    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * sees the value.
     */
    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)
    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
