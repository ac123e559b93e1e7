/*
 * Turns subscription text into stored servers under a subscription id. importBatchConfig builds a
 * core config for each vless link: an outbounds array of the proxy plus direct and block outbounds
 * goes into the stored base config or into Helper.originalJson, and each config is saved through
 * MmkvManager. appendCustomConfigServer keeps a ready JSON config as it is.
 */
package com.cysadex.freevpn.util

import android.net.Uri
import com.cysadex.freevpn.model.ServerConfig
import com.cysadex.freevpn.ui.SettingsStorageProvider
import org.json.JSONArray
import org.json.JSONObject

object AngConfigManager {
    private val settingsStorage by lazy { SettingsStorageProvider() }

    /**
     * Imports each vless://id@host:port?params#remarks line of the text as a full config and returns
     * how many were imported. With append false the servers of that subscription are dropped first.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Int {
        val links = server.orEmpty().lines().map { it.trim() }.filter { it.startsWith("vless://") }
        if (links.isEmpty()) return 0
        if (!append) {
            MmkvManager.decodeServerList().filter { it.subscriptionId == subid }.forEach { MmkvManager.removeServer(it.guid!!) }
        }
        val base = settingsStorage.decodeString("BASE_CONFIG")
        var count = 0
        for (link in links) {
            val uri = Uri.parse(link)
            // Uri.getPort is -1 when the link has no port, so links missing a host, port or id are
            // skipped and not counted.
            val host = uri.host ?: continue
            if (uri.port <= 0 || uri.userInfo.isNullOrEmpty()) continue
            val user = JSONObject().put("id", uri.userInfo).put("encryption", uri.getQueryParameter("encryption") ?: "none")
                .put("flow", uri.getQueryParameter("flow") ?: "")
            val proxy = JSONObject().put("protocol", "vless").put("tag", "proxy")
                .put("settings", JSONObject().put("vnext", JSONArray().put(
                    JSONObject().put("address", host).put("port", uri.port).put("users", JSONArray().put(user)))))
                .put("streamSettings", JSONObject().put("network", uri.getQueryParameter("type") ?: "tcp")
                    .put("security", uri.getQueryParameter("security") ?: ""))
            val outbounds = JSONArray().put(proxy)
                .put(JSONObject().put("protocol", "freedom").put("settings", JSONObject()).put("tag", "direct"))
                .put(JSONObject().put("protocol", "blackhole").put("settings", JSONObject()).put("tag", "block"))
            // Without a fragment, the host becomes the server's remarks.
            val remarks = uri.fragment ?: host
            // The base's outbound_place text is replaced by the array's JSON, so it must sit where
            // an array is valid; a base without it is not used.
            val config = if (base != null && base.contains("outbound_place")) {
                JSONObject(base.replace("outbound_place", outbounds.toString()))
            } else {
                JSONObject(Helper.originalJson).put("outbounds", outbounds)
            }
            MmkvManager.encodeServerConfig(ServerConfig(null, remarks, subid, config.put("remarks", remarks).toString()))
            count++
        }
        return count
    }

    // Keeps the text as one server when it is a JSON config; anything else is ignored.
    fun appendCustomConfigServer(server: String?, subid: String): Int {
        val config = try {
            JSONObject(server.orEmpty())
        } catch (e: Exception) {
            return 0
        }
        MmkvManager.encodeServerConfig(ServerConfig(null, config.optString("remarks"), subid, config.toString()))
        return 1
    }
}
