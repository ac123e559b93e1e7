/*
 * Data classes that Gson fills from the config server's JSON answer: the app settings, the server
 * and ad server link lists, and an optional update notice.
 */
package com.cysadex.freevpn.model

// The config server's answer. Every field has a default so that Gson keeps it when the JSON lacks it.
data class ConfigModel(
    val app: App = App(),
    val connections: List<Connection>? = null,
    val adsConnections: List<Connection>? = null,
    val update: Update? = null
)

data class App(
    val newMode: Boolean = false,
    val isIran: Boolean = false,
    val baseConfig: String? = null,
    val autoDisconnectTime: Int = 0,
    // minutes
    val bgRequestTime: Int = 0,
    val adUnit: String? = null,
    val fairAppId: String? = null,
    val splashAdPlacementDt: String = "",
    val adConnect: String = "",
    val adConfigAutoDisconnectSplash: Int = 0,
    val autoReloadingAds: Boolean = false,
    // milliseconds
    val splashAdTimer: Long = 0
)

data class Connection(val link: String = "")

/**
 * An update notice; its version is kept as text, and a missing object leaves ConfigModel.update
 * null.
 */
data class Update(
    val version: String = "0",
    val title: String = "",
    val content: String = "",
    val updateText: String = "",
    val skipText: String = "",
    val canSkip: Boolean = true,
    val islink: Boolean = true,
    val link: String = "",
    val action: String = ""
)
