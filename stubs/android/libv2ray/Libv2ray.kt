// Stand-in for libv2ray, the Go core engine (an AAR with native code). It does not proxy traffic:
// it gives a version, keeps the config it was started with for the VPN service, and measures a
// server's delay as the TCP connect time to the config's proxy outbound.
package libv2ray

import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

object Libv2ray {
    private var runningConfig: String? = null

    fun getLibraryVersion(): String = "stand-in-1"

    /** Starts the core with a config; false when it is not a JSON config with outbounds. */
    fun startLoop(config: String): Boolean {
        runningConfig = try {
            JSONObject(config).getJSONArray("outbounds")
            config
        } catch (e: Exception) {
            null
        }
        return runningConfig != null
    }

    fun stopLoop() {
        runningConfig = null
    }

    fun isRunning(): Boolean = runningConfig != null

    /** Connect time in ms (at least 1) to the proxy outbound's address and port; -1 on failure. */
    fun measureOutboundDelay(config: String): Long {
        return try {
            val outbounds = JSONObject(config).getJSONArray("outbounds")
            val proxy = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
                .first { it.optString("tag") == "proxy" }
            val settings = proxy.getJSONObject("settings")
            val server = settings.optJSONArray("vnext")?.getJSONObject(0)
                ?: settings.optJSONArray("servers")?.getJSONObject(0)
                ?: settings
            val host = server.optString("address", server.optString("host"))
            val start = System.nanoTime()
            // Only a TCP connect is timed, rounded up to whole ms (0.2 ms gives 1); libv2ray
            // instead times a request sent through the proxy.
            Socket().use { it.connect(InetSocketAddress(host, server.getInt("port")), 5000) }
            (System.nanoTime() - start + 999_999) / 1_000_000
        } catch (e: Exception) {
            -1L
        }
    }
}
