/*
 * Checks how Helper turns pasted or fetched text into stored servers. Each test hands
 * Helper.base64ToString a payload and reads the result back through MmkvManager.decodeServerList,
 * parsing each stored config as JSON. A payload is either a prefix (short//, smess// or custom//)
 * followed by Base64 JSON, or vless links, plain or Base64-encoded. The assertions rely on each
 * test starting with no stored servers.
 */
package com.cysadex.freevpn

import android.util.Base64
import com.cysadex.freevpn.model.Connection
import com.cysadex.freevpn.util.Helper
import com.cysadex.freevpn.util.MmkvManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelperTest {
    /**
     * NO_WRAP keeps the output on one line, where Android's DEFAULT flag would add line breaks and
     * a trailing newline to the payload.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    /**
     * Parses every stored config, so a stored config that is not JSON fails here rather than at an
     * assertion.
     */
    private fun configs() = MmkvManager.decodeServerList().map { JSONObject(it.config) }
    /**
     * Takes the first outbound as the proxy, an order that checkVless confirms through the tags
     * proxy, direct, block.
     */
    private fun proxy(config: JSONObject) = config.getJSONArray("outbounds").getJSONObject(0)
    /**
     * The first link carries ws and tls in its query and is named one by its fragment; the second
     * has port 8443, no query and the name two.
     */
    private val vless = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@10.0.0.1:443?type=ws&security=tls#one\n" +
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@10.0.0.2:8443#two"

    @Test
    fun shortPutsTheOutboundsIntoTheBaseConfig() {
        val outbounds = """[{"protocol":"vmess","tag":"proxy","settings":{}}]"""
        Helper.base64ToString("short//" + b64(outbounds))
        val config = configs().single()
        // Both sides go through JSONArray.toString, so only the JSON content counts, not its
        // spacing.
        assertEquals(JSONArray(outbounds).toString(), config.getJSONArray("outbounds").toString())
        // The payload has no routing, so its presence shows the outbounds were put into a fuller
        // config.
        assertTrue(config.has("routing"))
    }

    @Test
    fun shortThatIsNotJsonImportsNothing() {
        Helper.base64ToString("short//" + b64("not json"))
        // Bad JSON after short// is swallowed: nothing is stored, and no exception reaches the
        // test.
        assertTrue(configs().isEmpty())
    }

    @Test
    fun smessFillsTheSshTemplate() {
        Helper.base64ToString("smess//" + b64("""{"remark":"A","host":"h.example","port":22,"extra":1}"""))
        val config = configs().single()
        val settings = proxy(config).getJSONObject("settings")
        assertEquals("A", config.getString("remarks"))
        assertEquals("h.example", settings.getString("host"))
        assertEquals(22, settings.getInt("port"))
        // The payload has no user, so admin comes from the template; the check on extra shows that
        // other input keys are not copied.
        assertEquals("admin", settings.getString("user"))
        assertTrue(!settings.has("extra"))
    }

    /**
     * Unlike short//, a smess// payload without remark lets the JSONException escape
     * base64ToString.
     */
    @Test(expected = JSONException::class)
    fun smessWithoutRemarkFails() {
        Helper.base64ToString("smess//" + b64("""{"host":"h.example"}"""))
    }

    @Test
    fun customKeepsTheConfig() {
        Helper.base64ToString("custom//" + b64("""{"remarks":"c","outbounds":[]}"""))
        assertEquals("c", MmkvManager.decodeServerList().single().remarks)
    }

    @Test
    fun vlessLinksBecomeFullConfigs() {
        Helper.base64ToString(vless)
        checkVless()
    }

    @Test
    fun base64VlessLinksAreDecodedFirst() {
        Helper.base64ToString(b64(vless))
        checkVless()
    }

    private fun checkVless() {
        val servers = MmkvManager.decodeServerList()
        assertEquals(listOf("one", "two"), servers.map { it.remarks })
        val first = proxy(JSONObject(servers[0].config))
        assertEquals("vless", first.getString("protocol"))
        val vnext = first.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("10.0.0.1", vnext.getString("address"))
        assertEquals(443, vnext.getInt("port"))
        assertEquals("ws", first.getJSONObject("streamSettings").getString("network"))
        val tags = JSONObject(servers[0].config).getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tag") } }
        assertEquals(listOf("proxy", "direct", "block"), tags)
    }

    @Test
    fun textThatIsNoConfigIsIgnored() {
        // Neither a known prefix nor a link, so nothing is stored.
        Helper.base64ToString("hello there")
        assertTrue(configs().isEmpty())
    }

    @Test
    fun importByListReplacesTheServers() {
        Helper.set(listOf(Connection(vless)))
        Helper.importByList()
        Helper.set(listOf(Connection("custom//" + b64("""{"remarks":"c","outbounds":[]}"""))))
        Helper.importByList()
        // Only c remains, so the second import replaced the two vless servers instead of adding to
        // them.
        assertEquals(listOf("c"), MmkvManager.decodeServerList().map { it.remarks })
        Helper.setAdConfigs(listOf(Connection(vless)))
        Helper.importAdConfigs()
        // importAdConfigs replaces the list in the same way, bringing back one and two.
        assertEquals(listOf("one", "two"), MmkvManager.decodeServerList().map { it.remarks })
    }
}
