/*
 * The constructor prepares the process once per test. launch then shows the first activity and
 * records it in activity. run advances app time in steps, and after each step it starts the
 * services and opens the activities the app asked for, then checks the caller's condition. launch
 * has to come first: without a current activity, run never opens another one.
 */
package com.cysadex.freevpn

import android.app.Activity
import android.app.Service
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * The host's part that a device does for the app: the user's VPN consent, running the services the
 * app starts and the activities it opens, and time passing on the main looper.
 */
class Host {
    /**
     * One controller per service class, so repeated starts reach the same instance until it stops
     * itself.
     */
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    /**
     * The screen now in front: null until launch, then replaced by openActivities.
     */
    var activity: ActivityController<out Activity>? = null

    init {
        // The content provider that the manifest names (a device installs it at the app's start).
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer::class.java,
            "com.cysadex.freevpn.lifecycle-process")
        // Frames come at vsync as time passes, as on a device: the splash's step pulse never ends.
        ShadowChoreographer.setPaused(true)
        // 16 ms is about 60 frames a second, so each 100 ms step of run draws about six frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // A device's handler logs an app's crash; the JVM has none before the app's, so the app's
        // handler only ends the process.
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            e.printStackTrace()
            appHandler?.uncaughtException(t, e)
        }
    }

    fun consentToVpn() {
        // prepare then gives null, its answer for an app the user already allowed, so no consent
        // dialog opens.
        ShadowVpnService.setPrepareResult(null)
    }

    fun <T : Activity> launch(cls: Class<T>): ActivityController<T> {
        val controller = Robolectric.buildActivity(cls)
        activity = show(controller)
        return controller
    }

    // An activity that finishes in onCreate is not started, as on a device.
    private fun <T : Activity> show(controller: ActivityController<T>): ActivityController<T> {
        controller.create()
        return if (controller.get().isFinishing) controller else controller.start().postCreate(null).resume().visible()
    }

    /** Runs the app for up to [seconds] of app time, in 100 ms steps, until [done]. */
    fun run(seconds: Double, done: () -> Boolean = { false }): Boolean {
        // The step count is seconds × 10, truncated: run(0.2) takes 2 steps, run(0.25) also 2, and
        // run(0.05) none, returning false at once.
        repeat((seconds * 10).toInt()) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            // Background threads work on real time, so each step lends them 5 ms; one app second
            // costs at least 50 ms of real time.
            Thread.sleep(5)
            startServices()
            openActivities()
            // Checked after the hand-over, so done already sees a service or screen started in
            // this same step.
            if (done()) return true
        }
        return false
    }

    private fun startServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className)
            var controller = services[cls]
            // A service that called stopSelf is destroyed and built afresh, as a device makes a
            // new instance for the next start.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf) {
                controller?.destroy()
                @Suppress("UNCHECKED_CAST")
                controller = Robolectric.buildService(cls as Class<Service>, intent).create()
                services[cls] = controller
            }
            // Every start goes with flags 0 and start id 1.
            controller!!.withIntent(intent).startCommand(0, 1)
        }
    }

    private fun openActivities() {
        val current = activity ?: return
        // At most one new activity is opened per step.
        val intent: Intent = shadowOf(current.get()).nextStartedActivity ?: return
        // Intents without an explicit component are skipped.
        val cls = Class.forName(intent.component?.className ?: return)
        if (!Activity::class.java.isAssignableFrom(cls)) return
        // Only a finishing activity is torn down; one that is not finishing is left as it is and
        // simply stops being current.
        if (current.get().isFinishing) {
            // show never started an activity that finished in onCreate, so pause and stop may fail
            // here; runCatching still lets destroy run.
            runCatching { current.pause().stop() }
            current.destroy()
        }
        @Suppress("UNCHECKED_CAST")
        activity = show(Robolectric.buildActivity(cls as Class<Activity>, intent))
    }

}
