/*
 * Robolectric tests of the main screen: the terms dialog, a full connect through the consent
 * screen, a confirmed disconnect, the kept update notice, and skipping an update on the splash.
 */
package com.cysadex.freevpn

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.cysadex.freevpn.model.Connection
import com.cysadex.freevpn.model.Update
import com.cysadex.freevpn.ui.CoreActivity
import com.cysadex.freevpn.ui.SplashActivity
import com.cysadex.freevpn.util.AppoAds
import com.cysadex.freevpn.util.Helper
import com.cysadex.freevpn.util.MmkvManager
import com.cysadex.freevpn.util.TinyDB
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.DialogTerms
import unnamed.DialogUpdate
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CoreActivityTest {
    private val host = Host()
    private val tinyDB = TinyDB(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        // Stops the core so a connected test leaves nothing running.
        Libv2ray.stopLoop()
    }

    /**
     * Returns the latest dialog only while it is showing, otherwise null.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun termsShowUntilAccepted() {
        host.launch(CoreActivity::class.java)
        val terms = dialog() as DialogTerms
        terms.findViewById<Button>(R.id.update_button).performClick()
        assertFalse(terms.isShowing)
        assertTrue(tinyDB.getBoolean("accept_button_dialog_netro"))
        // Reset so the first launch's dialog is not returned as the latest.
        ShadowDialog.reset()
        host.launch(CoreActivity::class.java)
        assertNull(dialog())
    }

    @Test
    fun connectAfterConsentThenDisconnectOnConfirm() {
        // Accepted up front so the terms dialog does not cover the screen.
        tinyDB.putBoolean("accept_button_dialog_netro", true)
        // The socket only supplies a free loopback port for the link and is closed before
        // connecting.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { socket ->
            Helper.set(listOf(Connection("vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:${socket.localPort}#one")))
        }
        val screen = host.launch(CoreActivity::class.java).get()
        val state = screen.findViewById<TextView>(R.id.state)
        val button = screen.findViewById<Button>(R.id.connect)
        // The first click imports the link, selects it and, with no consent yet, asks for the
        // consent screen.
        button.performClick()
        // No consent yet: the system's consent screen is asked for, and the user accepts.
        val consent = shadowOf(screen).nextStartedActivityForResult
        host.consentToVpn()
        // Consent is granted before the result arrives, so the service's tun can be established.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Gives the service and its broadcasts a second to run.
        host.run(1.0)
        assertEquals(screen.getString(R.string.state_connected), state.text.toString())
        val selected = MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")
        assertEquals(MmkvManager.decodeServerList().first().guid, selected)
        // Passes because connecting from this screen stores the notification preference as true.
        assertTrue(AppoAds.isRunningVpn(screen))

        button.performClick()
        // Cancelling the confirmation leaves the VPN running; only bAccept sends the stop.
        dialog()!!.findViewById<Button>(R.id.bCancel).performClick()
        host.run(1.0)
        assertTrue(Libv2ray.isRunning())
        button.performClick()
        dialog()!!.findViewById<Button>(R.id.bAccept).performClick()
        host.run(1.0)
        assertFalse(Libv2ray.isRunning())
        assertEquals(screen.getString(R.string.state_not_connected), state.text.toString())
    }

    @Test
    fun keptUpdateShowsItsDialogAboveVersion9() {
        tinyDB.putBoolean("accept_button_dialog_netro", true)
        // The kept config alone decides: version 10 brings the update dialog, and version 9 brings
        // none.
        tinyDB.putString(AppoAds.KEY_CONFIG, """{"update":{"version":"10","title":"New"}}""")
        host.launch(CoreActivity::class.java)
        assertTrue(dialog() is DialogUpdate)
        ShadowDialog.reset()
        tinyDB.putString(AppoAds.KEY_CONFIG, """{"update":{"version":"9","title":"New"}}""")
        host.launch(CoreActivity::class.java)
        assertNull(dialog())
    }

    @Test
    fun skippingAnUpdateOnTheSplashGoesOn() {
        var skipped = false
        val splash = host.launch(SplashActivity::class.java).get()
        // The second argument is the skip callback that cancel_button calls.
        DialogUpdate(splash, { skipped = true }, Update(version = "10"))
        dialog()!!.findViewById<Button>(R.id.cancel_button).performClick()
        assertTrue(skipped)
    }
}
