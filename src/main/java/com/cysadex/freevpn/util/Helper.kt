/*
 * Keeps cached server lists in encrypted, multi-process MMKV stores and turns each cached link
 * into an imported server config. Lists come in through set or setAdConfigs as Gson JSON and are
 * read back by connections or connectionsAd. importByList and importAdConfigs walk those lists and
 * hand every link to base64ToString. That method picks a path by the link's prefix: it fills a
 * stored template, patches the built-in SSH template through updateJson, or passes decoded text
 * through, and each path reaches importBatchConfig. Call set before setAdConfigs, because set
 * wipes the whole cache store.
 */
package com.cysadex.freevpn.util

import android.text.TextUtils
import android.util.Base64
import com.cysadex.freevpn.model.Connection
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import org.json.JSONException
import org.json.JSONObject

class Helper {
    companion object {
        /**
         * Opened on first use in multi-process mode; the third argument is the MMKV crypt key, so
         * stored data is bound to the Libv2ray version string.
         */
        private val settingsStorage by lazy {
            MMKV.mmkvWithID(
                "SETTING", MMKV.MULTI_PROCESS_MODE, Libv2ray.getLibraryVersion()
            )
        }

        private val cacheStorage by lazy {
            MMKV.mmkvWithID(
                "CACHE", MMKV.MULTI_PROCESS_MODE, Libv2ray.getLibraryVersion()
            )
        }

        /**
         * Replaces the main server list; clearAll also drops "ad_data", so any ad list written
         * earlier is lost and must be stored again afterwards.
         */
        fun set(connections: List<Connection>) {
            val connectionsJson: String = Gson().toJson(connections)
            cacheStorage.clearAll()
            cacheStorage.encode("cache_data", connectionsJson)
        }

        /**
         * Writes only the "ad_data" key and leaves "cache_data" untouched.
         */
        fun setAdConfigs(connections: List<Connection>) {
            val connectionsJson: String = Gson().toJson(connections)
            cacheStorage.encode("ad_data", connectionsJson)
        }

        /**
         * Any failure while reading or parsing the stored ad list yields an empty list rather than
         * an exception.
         */
        fun connectionsAd(): List<Connection> {
            val connections: List<Connection> = try {
                val type = object : TypeToken<List<Connection>>() {}.type
                val connectionsJson: String? = cacheStorage.decodeString("ad_data")
                Gson().fromJson(connectionsJson, type)
            } catch (e: Exception) {
                emptyList()
            }
            return connections
        }

        /**
         * Same as connectionsAd but reads "cache_data"; malformed or unreadable data gives an
         * empty list.
         */
        fun connections(): List<Connection> {
            val connections: List<Connection> = try {
                val type = object : TypeToken<List<Connection>>() {}.type
                val connectionsJson: String? = cacheStorage.decodeString("cache_data")
                Gson().fromJson(connectionsJson, type)
            } catch (e: Exception) {
                emptyList()
            }
            return connections
        }

        /**
         * Calls MmkvManager.removeAllServer first, then imports every cached link in list order.
         */
        fun importByList() {
            MmkvManager.removeAllServer()
            // A "smess" or "custom" entry that fails to decode or parse throws out of
            // base64ToString; it is skipped and the entries after it are still imported.
            connections().forEach {
                try {
                    base64ToString(it.link)
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Mirrors importByList for the ad list, including the removeAllServer call at the start.
         */
        fun importAdConfigs() {
            MmkvManager.removeAllServer()
            connectionsAd().forEach {
                try {
                    base64ToString(it.link)
                } catch (_: Exception) {
                }
            }
        }


        /**
         * Despite the name, this returns nothing: it dispatches on the link prefix and imports the
         * result. Only the "short" branch swallows its own errors.
         */
        fun base64ToString(b64: String) {
            // "short" links splice their decoded payload into the stored BASE_CONFIG template, or
            // the inline default, in place of the unquoted outbound_place marker, so the payload
            // must itself be valid JSON for the outbounds value.
            if (b64.startsWith("short")) {
                try {
                    var json =
                        settingsStorage.getString(
                            "BASE_CONFIG",
                            "{\"dns\":{\"hosts\":{\"common.dot.dns.yandex.net\":[\"77.88.8.8\",\"77.88.8.1\",\"2a02:6b8::feed:0ff\",\"2a02:6b8:0:1::feed:0ff\"],\"dns.alidns.com\":[\"223.5.5.5\",\"223.6.6.6\",\"2400:3200::1\",\"2400:3200:baba::1\"],\"dns.google\":[\"8.8.8.8\",\"8.8.4.4\",\"2001:4860:4860::8888\",\"2001:4860:4860::8844\"],\"dns.quad9.net\":[\"9.9.9.9\",\"149.112.112.112\",\"2620:fe::fe\",\"2620:fe::9\"],\"domain:googleapis.cn\":\"googleapis.com\",\"dot.pub\":[\"1.12.12.12\",\"120.53.53.53\"],\"geosite:category-ads-all\":\"127.0.0.1\",\"one.one.one.one\":[\"1.1.1.1\",\"1.0.0.1\",\"2606:4700:4700::1111\",\"2606:4700:4700::1001\"]},\"servers\":[\"1.1.1.1\",{\"address\":\"1.1.1.1\",\"domains\":[\"domain:googleapis.cn\",\"domain:gstatic.com\"]},{\"address\":\"223.5.5.5\",\"domains\":[\"domain:alidns.com\",\"domain:doh.pub\",\"domain:dot.pub\",\"domain:360.cn\",\"domain:onedns.net\",\"geosite:cn\"],\"expectIPs\":[\"geoip:cn\"],\"skipFallback\":true}]},\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":53557,\"protocol\":\"socks\",\"settings\":{\"auth\":\"noauth\",\"udp\":true,\"userLevel\":8},\"sniffing\":{\"destOverride\":[\"http\",\"tls\"],\"enabled\":true,\"routeOnly\":false},\"tag\":\"socks\"}],\"log\":{\"loglevel\":\"warning\"},\"outbounds\":outbound_place,\"policy\":{\"levels\":{\"8\":{\"connIdle\":300,\"downlinkOnly\":1,\"handshake\":4,\"uplinkOnly\":1}},\"system\":{\"statsOutboundDownlink\":true,\"statsOutboundUplink\":true}},\"remarks\":\"United states#245\",\"routing\":{\"domainStrategy\":\"IPIfNonMatch\",\"rules\":[{\"ip\":[\"1.1.1.1\"],\"outboundTag\":\"proxy\",\"port\":\"53\",\"type\":\"field\"},{\"ip\":[\"223.5.5.5\"],\"outboundTag\":\"direct\",\"port\":\"53\",\"type\":\"field\"},{\"domain\":[\"domain:googleapis.cn\",\"domain:gstatic.com\"],\"outboundTag\":\"proxy\",\"type\":\"field\"},{\"network\":\"udp\",\"outboundTag\":\"block\",\"port\":\"443\",\"type\":\"field\"},{\"domain\":[\"geosite:category-ads-all\"],\"outboundTag\":\"block\",\"type\":\"field\"},{\"ip\":[\"geoip:private\"],\"outboundTag\":\"direct\",\"type\":\"field\"},{\"domain\":[\"geosite:private\"],\"outboundTag\":\"direct\",\"type\":\"field\"},{\"ip\":[\"223.5.5.5\",\"223.6.6.6\",\"2400:3200::1\",\"2400:3200:baba::1\",\"119.29.29.29\",\"1.12.12.12\",\"120.53.53.53\",\"2402:4e00::\",\"2402:4e00:1::\",\"180.76.76.76\",\"2400:da00::6666\",\"114.114.114.114\",\"114.114.115.115\",\"114.114.114.119\",\"114.114.115.119\",\"114.114.114.110\",\"114.114.115.110\",\"180.184.1.1\",\"180.184.2.2\",\"101.226.4.6\",\"218.30.118.6\",\"123.125.81.6\",\"140.207.198.6\",\"1.2.4.8\",\"210.2.4.8\",\"52.80.66.66\",\"117.50.22.22\",\"2400:7fc0:849e:200::4\",\"2404:c2c0:85d8:901::4\",\"117.50.10.10\",\"52.80.52.52\",\"2400:7fc0:849e:200::8\",\"2404:c2c0:85d8:901::8\",\"117.50.60.30\",\"52.80.60.30\"],\"outboundTag\":\"direct\",\"type\":\"field\"},{\"domain\":[\"domain:alidns.com\",\"domain:doh.pub\",\"domain:dot.pub\",\"domain:360.cn\",\"domain:onedns.net\"],\"outboundTag\":\"direct\",\"type\":\"field\"},{\"ip\":[\"geoip:cn\"],\"outboundTag\":\"direct\",\"type\":\"field\"},{\"domain\":[\"geosite:cn\"],\"outboundTag\":\"direct\",\"type\":\"field\"}]},\"stats\":{}}"
                        ).toString()
                    val replacedData =
                        json.replace("outbound_place", splitAndDecode(b64).toString(Charsets.UTF_8))
                    importCustomizeConfig(replacedData)
                } catch (_: Exception) {
                }
            } else if (b64.startsWith("smess")) {
                // The decoded payload must be a JSON object; JSONObject throws otherwise, and the
                // exception reaches the caller.
                val result = splitAndDecode(b64)
                val json = JSONObject(result.toString(Charsets.UTF_8))
                // Patches a fresh copy of originalJson each time, so earlier imports never leak
                // into later ones.
                val plainJson = updateJson(originalJson, json)
                importCustomizeConfig(plainJson)
            } else if (b64.startsWith("custom")) {
                // "custom" payloads are imported as decoded text with no template.
                val result = splitAndDecode(b64)
                val replacedData = result.toString(Charsets.UTF_8)
                importCustomizeConfig(replacedData)
            } else {
                // Links with none of the three prefixes are passed on unchanged.
                importBatchConfig(b64)
            }
        }

        /**
         * Null or empty input is ignored; any exception from the import is printed and not
         * rethrown.
         */
        fun importCustomizeConfig(server: String?) {
            try {
                if (server == null || TextUtils.isEmpty(server)) {
                    return
                }

                importBatchConfig(server)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * An empty subid means "use the saved subscriptionId and append"; a non-empty subid sets
         * append to false.
         */
        fun importBatchConfig(server: String?, subid: String = "") {
            var subid2 = subid
            val append = subid2.isEmpty()
            if (append) {
                subid2 = subscriptionId
            }
            // A count of zero or less means the raw text was not understood, so the same text is
            // retried after Utils.decode.
            var count = AngConfigManager.importBatchConfig(server, subid2, append)
            if (count <= 0) {
                // server!! throws if server is null; importCustomizeConfig rules out null before
                // calling here.
                count = AngConfigManager.importBatchConfig(Utils.decode(server!!), subid2, append)
            }
            if (count <= 0) {
                //maybe it's a custom config when currently import failed
                AngConfigManager.appendCustomConfigServer(server, subid2)
            }
        }

        // Base64-decodes the part that follows the first "//" on its line
        fun splitAndDecode(b64: String): ByteArray {
            // "." stops at a line break, so only the rest of the first matching line is taken. A
            // link without "//" passes null to Base64.decode.
            val data = Regex("//(.+)").find(b64)?.groupValues?.lastOrNull()
            return Base64.decode(data, Base64.DEFAULT)
        }

        /**
         * Example: params {"remark":"A","host":"h","port":22,"foo":1} set remarks to "A", replace
         * host and port in each ssh outbound's settings, and drop foo. A missing "remark" key
         * throws JSONException.
         */
        @Throws(JSONException::class)
        fun updateJson(
            originalJson: String,
            replacementParams: JSONObject
        ): String {
            val rootJson = JSONObject(originalJson)
            rootJson.put("remarks", replacementParams.getString("remark"))
            val outbounds = rootJson.getJSONArray("outbounds")
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.getJSONObject(i)
                // Only outbounds whose protocol is exactly "ssh" are changed; the freedom and
                // blackhole outbounds stay as they are.
                if (outbound.has("protocol") && outbound.getString("protocol") == "ssh") {
                    val settings = outbound.getJSONObject("settings")
                    for (param in replacementParams.keys()) {
                        // Only keys already in settings are overwritten, so the template decides
                        // which parameters a payload can change.
                        if (settings.has(param)) {
                            settings.put(param, replacementParams.get(param))
                        }
                    }
                }
            }
            return rootJson.toString()
        }

        val originalJson: String = """{
        "remarks": "name",
  "dns": {
    "hosts": {
      "domain:googleapis.cn": "googleapis.com"
    },
    "servers": [
      "1.1.1.1"
    ]
  },
  "inbounds": [
    {
      "listen": "127.0.0.1",
      "port": 53557,
      "protocol": "socks",
      "settings": {
        "auth": "noauth",
        "udp": true,
        "userLevel": 8
      },
      "sniffing": {
        "destOverride": [
          "http",
          "tls"
        ],
        "enabled": true
      },
      "tag": "socks"
    },
    {
      "listen": "127.0.0.1",
      "port": 10809,
      "protocol": "http",
      "settings": {
        "userLevel": 8
      },
      "tag": "http"
    }
  ],
  "log": {
    "loglevel": "none"
  },
  "outbounds": [
    {
      "mux": {
        "concurrency": 8,
        "enabled": false
      },
      "protocol": "ssh",
      "settings": {
        "host": "203.0.113.10",
        "port": 2291,
        "user": "admin",
        "password": "YOUR_SSH_PASSWORD",
        "timeout": 10
      },
      "streamSettings": {
        "network": "tcp",
        "security": ""
      },
      "tag": "proxy"
    },
    {
      "protocol": "freedom",
      "settings": {},
      "tag": "direct"
    },
    {
      "protocol": "blackhole",
      "settings": {
        "response": {
          "type": "http"
        }
      },
      "tag": "block"
    }
  ],
  "policy": {
    "levels": {
      "8": {
        "connIdle": 300,
        "downlinkOnly": 1,
        "handshake": 4,
        "uplinkOnly": 1
      }
    },
    "system": {
      "statsOutboundUplink": true,
      "statsOutboundDownlink": true
    }
  },
  "routing": {
    "domainStrategy": "IPIfNonMatch",
    "rules": [
      {
        "ip": [
          "1.1.1.1"
        ],
        "outboundTag": "proxy",
        "port": "53",
        "type": "field"
      }
    ]
  },
  "stats": {}
}
    """.trimIndent()

        /**
         * Read while the companion object initializes, which forces settingsStorage open on the
         * first access to any Helper member, so MMKV must already be initialized. The "" default
         * means a missing key gives an empty string, not null.
         */
        var subscriptionId: String = settingsStorage.decodeString("cache_subscription_id", "")!!
    }
}
