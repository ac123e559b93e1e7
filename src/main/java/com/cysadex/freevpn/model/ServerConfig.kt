package com.cysadex.freevpn.model

// A stored server: its full core config (JSON) under a guid.
data class ServerConfig(
    var guid: String? = null,
    val remarks: String = "",
    val subscriptionId: String = "",
    val config: String = ""
)
