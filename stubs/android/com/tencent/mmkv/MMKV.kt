// Stand-in for MMKV (com.tencent:mmkv): the served AAR needs its Android native library, which
// cannot load on the JVM. This small replacement keeps each id in a SharedPreferences file of its
// own; the crypt key is taken and not used.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mmapID: String) {
    // Looked up on each call, so an instance follows the context of the latest initialize.
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE)

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private lateinit var context: Context

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            // Only returns the path; MMKV itself sets up its storage there, which this stub never
            // uses.
            return context.filesDir.absolutePath + "/mmkv"
        }

        fun defaultMMKV(): MMKV = mmkvWithID("mmkv.default", MULTI_PROCESS_MODE)

        // The mode is ignored too, so nothing is shared between processes as MMKV does.
        fun mmkvWithID(mmapID: String, mode: Int, cryptKey: String? = null): MMKV = MMKV(mmapID)
    }

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()
    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean = prefs.getBoolean(key, defaultValue)

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun clearAll() {
        prefs.edit().clear().commit()
    }

    // The SharedPreferences and SharedPreferences.Editor calls that the app makes on an MMKV.
    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)
    fun putString(key: String, value: String?): MMKV {
        encode(key, value)
        return this
    }
}
