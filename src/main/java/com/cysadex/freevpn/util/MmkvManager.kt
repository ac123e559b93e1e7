/*
 * Stores servers in three multi-process MMKV instances. MAIN holds the guid list as a JSON array
 * plus the selected guid, SERVER_CONFIG maps each guid to its ServerConfig as JSON, and SERVER_AFF
 * maps guids to measured delays. The guid list fixes import order, and encode and remove keep it
 * in step with the config entries.
 */
package com.cysadex.freevpn.util

import com.cysadex.freevpn.model.ServerConfig
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

object MmkvManager {
    const val ID_MAIN = "MAIN"
    const val ID_SETTING = "SETTING"
    const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    private const val ID_SERVER_AFF = "SERVER_AFF"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"

    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage by lazy { MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    private val serverAffStorage by lazy { MMKV.mmkvWithID(ID_SERVER_AFF, MMKV.MULTI_PROCESS_MODE) }
    private val gson = Gson()

    /**
     * A missing list decodes to null and becomes an empty mutable list.
     */
    private fun decodeGuids(): MutableList<String> =
        gson.fromJson(mainStorage.decodeString(KEY_ANG_CONFIGS), Array<String>::class.java)?.toMutableList() ?: mutableListOf()

    private fun encodeGuids(guids: List<String>) {
        mainStorage.encode(KEY_ANG_CONFIGS, gson.toJson(guids))
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    // The stored servers, in import order.
    fun decodeServerList(): MutableList<ServerConfig> = decodeGuids().mapNotNull { decodeServerConfig(it) }.toMutableList()

    fun decodeServerConfig(guid: String): ServerConfig? =
        serverStorage.decodeString(guid)?.let { gson.fromJson(it, ServerConfig::class.java) }

    // Saves the server (a new guid when it has none), adds its guid to the list once and returns it.
    fun encodeServerConfig(config: ServerConfig): String {
        // A new guid is a random UUID without dashes, 32 hex digits, and it is also written back
        // into the passed object.
        val guid = config.guid ?: UUID.randomUUID().toString().replace("-", "")
        config.guid = guid
        serverStorage.encode(guid, gson.toJson(config))
        val guids = decodeGuids()
        // Re-saving a known guid overwrites its config but keeps its place in the list.
        if (!guids.contains(guid)) {
            guids.add(guid)
            encodeGuids(guids)
        }
        return guid
    }

    fun removeServer(guid: String) {
        // Removes one occurrence of the guid from the list, then its config and its delay.
        encodeGuids(decodeGuids() - guid)
        serverStorage.removeValueForKey(guid)
        serverAffStorage.removeValueForKey(guid)
    }

    /**
     * Leaves KEY_SELECTED_SERVER as it is.
     */
    fun removeAllServer() {
        mainStorage.removeValueForKey(KEY_ANG_CONFIGS)
        serverStorage.clearAll()
        serverAffStorage.clearAll()
    }

    fun encodeServerTestDelayMillis(guid: String, delay: Long) {
        serverAffStorage.encode(guid, delay)
    }

    fun clearAllTestDelayResults() {
        serverAffStorage.clearAll()
    }
}
