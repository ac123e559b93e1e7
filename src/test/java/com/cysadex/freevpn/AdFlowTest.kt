/*
 * Robolectric tests of the splash's ad connection. Each test serves one config answer from a
 * MockWebServer, with the ad link pointing at a loopback socket. It then launches the splash and
 * checks whether the main screen opens in time and what VPN state it leaves.
 */
package com.cysadex.freevpn

import com.cysadex.freevpn.ui.CoreActivity
import com.cysadex.freevpn.ui.SplashActivity
import com.cysadex.freevpn.util.AppENV
import com.cysadex.freevpn.util.AppoAds
import com.cysadex.freevpn.util.MmkvManager
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AdFlowTest {
    private val server = MockWebServer()
    private val host = Host()
    /**
     * Port 0 lets the system pick a free loopback port; the socket listens with a backlog of 50.
     */
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        server.start()
        // Set before any launch so the splash fetches from the mock server.
        AppENV.api = server.url("/").toString()
        host.consentToVpn()
    }

    @After
    fun tearDown() {
        server.shutdown()
        socket.close()
        // Stops the core so one test's session does not carry into the next.
        Libv2ray.stopLoop()
    }

    private fun splashWithAdServer(port: Int, placement: String = "splash") {
        // One answer with a 3000 ms splash ad timer and a single ad link to the given port; the
        // placement defaults to splash.
        server.enqueue(MockResponse().setBody("""{"app":{"newMode":true,"isIran":true,"splashAdTimer":3000,
            "splashAdPlacementDt":"$placement","adConnect":"connect"},
            "adsConnections":[{"link":"vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:$port#ad"}]}"""))
        host.launch(SplashActivity::class.java)
    }

    /**
     * Runs the host for up to the given seconds and reports whether CoreActivity became the
     * current activity.
     */
    private fun openedMainScreen(seconds: Int) = host.run(seconds.toDouble()) { host.activity!!.get() is CoreActivity }

    @Test
    fun answeringAdServerIsConnectedInAdMode() {
        splashWithAdServer(socket.localPort)
        assertTrue(openedMainScreen(30))
        val selected = MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")
        assertEquals(MmkvManager.decodeServerList().single().guid, selected)
        assertTrue(AppoAds.isRunningVpnAd(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun offPlacementStopsTheVpnAndGoesOn() {
        splashWithAdServer(socket.localPort, "off")
        assertTrue(openedMainScreen(30))
        assertFalse(Libv2ray.isRunning())
    }

    @Test
    fun noAnswerWithin15SecondsGoesOnWithoutVpn() {
        val port = socket.localPort
        // Closing the socket first leaves the port with no listener, so the ad server never
        // answers. The main screen must not open by 14 s but must open by 19 s.
        socket.close()
        splashWithAdServer(port)
        assertFalse(openedMainScreen(14))
        assertTrue(openedMainScreen(5))
        assertFalse(Libv2ray.isRunning())
    }
}
