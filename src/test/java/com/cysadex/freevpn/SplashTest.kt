/*
 * Tests SplashActivity's start-up against a MockWebServer whose URL goes into AppENV.api before
 * each test, with Host driving the app. Each test launches the splash and runs app time until a
 * screen or view state shows. It then checks what was requested, stored or shown. tearDown also
 * stops the core, whose running state lives in the Libv2ray object and can outlive one test.
 */
package com.cysadex.freevpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.preference.PreferenceManager
import com.cysadex.freevpn.model.Connection
import com.cysadex.freevpn.service.V2RayServiceManager
import com.cysadex.freevpn.service.VpnCloserService
import com.cysadex.freevpn.ui.CoreActivity
import com.cysadex.freevpn.ui.SettingsStorageProvider
import com.cysadex.freevpn.ui.SplashActivity
import com.cysadex.freevpn.util.AppENV
import com.cysadex.freevpn.util.Helper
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * JUnit makes a new SplashTest for each test, so each test gets its own server and Host.
     */
    private val server = MockWebServer()
    private val host = Host()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Points at the loopback address, so nothing outside the machine is contacted.
     */
    private val vless = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:9#one"

    @Before
    fun setUp() {
        server.start()
        // Set before any launch; the trailing slash comes from url("/").
        AppENV.api = server.url("/").toString()
    }

    @After
    fun tearDown() {
        server.shutdown()
        Libv2ray.stopLoop()
    }

    /**
     * True once the current activity is a CoreActivity within the given seconds of app time.
     */
    private fun openedMainScreen(seconds: Int = 10) = host.run(seconds.toDouble()) { host.activity!!.get() is CoreActivity }

    @Test
    fun fetchedConfigIsStoredAndOpensTheMainScreen() {
        server.enqueue(MockResponse().setBody("""{"app":{"autoDisconnectTime":30,"bgRequestTime":5,
            "baseConfig":"{\"outbounds\":outbound_place}"},"connections":[{"link":"$vless"}]}"""))
        host.launch(SplashActivity::class.java)
        assertTrue(openedMainScreen())
        val url = server.takeRequest().requestUrl!!
        val userId = prefs.getString("user_id", "")!!
        // The id is 64 lower-case hex characters, saved in prefs and sent as the user_id query
        // value.
        assertTrue(userId.matches(Regex("[0-9a-f]{64}")))
        assertEquals(userId, url.queryParameter("user_id"))
        assertEquals(app.packageName, url.queryParameter("package"))
        // autoDisconnectTime 30 is stored unchanged under wsasxz.
        assertEquals(30, prefs.getInt("wsasxz", 0))
        // bgRequestTime is taken as minutes and stored in milliseconds: 5 × 60 × 1000 = 300000.
        assertEquals(300000L, prefs.getLong("bg_req_time", 0))
        // The base config is kept as served, with outbound_place still in it.
        assertEquals("{\"outbounds\":outbound_place}", SettingsStorageProvider().decodeString("BASE_CONFIG"))
        assertEquals(listOf(Connection(vless)), Helper.connections())
    }

    @Test
    fun serverErrorShowsRetryAndATapFetchesAgain() {
        server.enqueue(MockResponse().setResponseCode(500))
        // The second answer is an empty object, which is still enough to reach the main screen.
        server.enqueue(MockResponse().setBody("{}"))
        val splash = host.launch(SplashActivity::class.java).get()
        assertTrue(host.run(5.0) { splash.binding.retry.visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, splash.binding.reFetch.visibility)
        assertEquals(View.GONE, splash.binding.progressTv.visibility)
        splash.binding.reFetch.performClick()
        assertTrue(openedMainScreen())
        // Exactly two fetches: the failed one and the one the tap started.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun noServerShowsRetry() {
        // Shut down before launch, so the fetch finds nothing listening at that port.
        server.shutdown()
        val splash = host.launch(SplashActivity::class.java).get()
        assertTrue(host.run(5.0) { splash.binding.retry.visibility == View.VISIBLE })
        assertEquals(View.GONE, splash.binding.loadingSplash.visibility)
    }

    @Test
    fun silentServerShowsRetryAfterTheConnectTimeout() {
        // Backlog 1 and never accepting, so the queue fills at once; runCatching swallows the
        // connects that time out past it.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            // With its accept queue full, the server leaves further connection requests unanswered.
            val queued = List(3) { Socket().apply { runCatching { connect(silent.localSocketAddress, 200) } } }
            AppENV.api = "http://${silent.inetAddress.hostAddress}:${silent.localPort}/"
            val splash = host.launch(SplashActivity::class.java).get()
            // At least 20 s of real time: 5 ms of it for each 100 ms step.
            assertTrue(host.run(400.0) { splash.binding.retry.visibility == View.VISIBLE })
            queued.forEach(Socket::close)
        }
    }

    @Test
    fun ourRunningVpnGoesStraightToTheMainScreen() {
        // The core runs before launch, so the splash moves on within 1 s and the server gets no
        // request.
        Libv2ray.startLoop("{\"outbounds\":[]}")
        host.launch(SplashActivity::class.java)
        assertTrue(openedMainScreen(1))
        assertEquals(0, server.requestCount)
    }

    private fun vpnNetworkUp() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // The active network then reports a VPN transport, as when some VPN is up.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    @Test
    fun ourLeftoverAdVpnIsStoppedBeforeFetching() {
        host.consentToVpn()
        vpnNetworkUp()
        Helper.set(listOf(Connection(vless)))
        Helper.importByList()
        // Selects the imported server by its guid under the key that is read from MMKV's main id.
        MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE).encode("SELECTED_SERVER", MmkvManager.decodeServerList()[0].guid)
        SettingsStorageProvider().encode("pref_show_notification", false)
        V2RayServiceManager.startV2Ray(app)
        // Host starts the service that startV2Ray asked for during this run.
        host.run(1.0)
        assertTrue(Libv2ray.isRunning())
        host.launch(SplashActivity::class.java)
        host.run(1.0)
        // Within a second of the splash starting, the core is stopped and the imported servers are
        // gone.
        assertFalse(Libv2ray.isRunning())
        assertTrue(MmkvManager.decodeServerList().isEmpty())
    }

    @Test
    fun anotherAppsVpnIsTakenOver() {
        host.consentToVpn()
        vpnNetworkUp()
        host.launch(SplashActivity::class.java)
        // Read before any host.run, which would take the start off the queue, so the splash asks
        // for VpnCloserService during launch itself.
        assertEquals(VpnCloserService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun splashShowsStepsCounterAndQuiz() {
        server.shutdown()
        val splash = host.launch(SplashActivity::class.java).get()
        host.run(5.0)
        // After 5 s without a server, step 1 shows done and step 2 shows in progress.
        assertEquals(R.drawable.ic_done, shadowOf(splash.binding.steper.step1.drawable).createdFromResId)
        assertEquals(R.drawable.ic_doing, shadowOf(splash.binding.steper.step2.drawable).createdFromResId)
        assertEquals("6", splash.binding.progressTv.text.toString())
        assertTrue(splash.binding.tvQuestion.text.toString().endsWith("?"))
    }

    @Test
    @Config(qualifiers = "fa")
    fun quizIsInFarsiForAFarsiLocale() {
        server.shutdown()
        val splash = host.launch(SplashActivity::class.java).get()
        host.run(5.0)
        // The fa qualifier selects Farsi resources, whose question ends with the Arabic question
        // mark.
        assertTrue(splash.binding.tvQuestion.text.toString().endsWith("؟"))
    }
}
