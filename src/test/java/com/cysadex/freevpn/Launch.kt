/*
 * Runs the whole app once, starting from SplashActivity with VPN consent already given, for
 * freevpn.seconds of app time. The loop advances time in 0.2 s slices. After each slice it
 * compares the current activity with the one seen last and reports each new screen.
 */
package com.cysadex.freevpn

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cysadex.freevpn.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: the app as a device would run it, with Robolectric as the host.
 * `mvn -B test -Dtest=Launch` (the config server of stubs/ running, or -Dfreevpn.api=URL).
 * Prints each screen's visible texts and saves target/screen-N-Name.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val host = Host()
        host.consentToVpn()
        host.launch(SplashActivity::class.java)
        val seconds = (System.getProperty("freevpn.seconds") ?: "10").toInt()
        var screen: android.app.Activity? = null
        var shown = 0
        // Five 0.2 s slices per second: the default of 10 gives 50 slices of 2 host steps each.
        repeat(seconds * 5) {
            host.run(0.2)
            val now = host.activity!!.get()
            // The check is by identity, not class, so a fresh instance of the same activity counts
            // as a new screen.
            if (now !== screen) show(now, ++shown)
            screen = now
        }
    }

    private fun show(activity: android.app.Activity, n: Int) {
        val root = activity.window.decorView
        println("== screen $n: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("   $it") }
        // Only the latest dialog, and only while it shows; each of its texts is cut to 80
        // characters.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.let { texts(it.window!!.decorView).forEach { text -> println("   [dialog] ${text.take(80)}") } }
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        // Measured and laid out at exactly 480×800, so the view tree fills the bitmap whatever
        // size it had before.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        root.draw(android.graphics.Canvas(bitmap))
        // target/ must already exist, as outputStream creates no directories.
        val file = File("target/screen-$n-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }

    /**
     * Walks depth-first in child order. isShown is false under a hidden parent too, so whole
     * hidden subtrees give nothing. Buttons count, being TextViews, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
