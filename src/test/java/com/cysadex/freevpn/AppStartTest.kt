/*
 * Robolectric tests of app start: the first-run preferences and push topic, activity tracking when
 * the main screen opens and is left, and the crash handler passing errors to the previous one.
 */
package com.cysadex.freevpn

import androidx.preference.PreferenceManager
import com.cysadex.freevpn.ui.CoreActivity
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartRunsItsFirstRunSetupAndTracksTheUser() {
        // Constructed for its setup of the app; the result is not needed.
        Host()
        val app = RuntimeEnvironment.getApplication() as AngApplication
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(app.firstRun)
        assertEquals(9, prefs.getInt(AngApplication.PREF_LAST_VERSION, 0))
        assertTrue(prefs.getBoolean("init_push6", false))
        assertEquals(setOf("push9"), FirebaseMessaging.getInstance().topics)

        val screen = Robolectric.buildActivity(CoreActivity::class.java).setup()
        assertTrue(prefs.getLong("user_open_app", 0) > 0)
        // Cleared first, so only the pause and stop below, after one second of main-looper time,
        // can set it.
        AngApplication.USER_GOING_OUT = false
        screen.pause().stop()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(AngApplication.USER_GOING_OUT)
    }

    @Test
    fun aCrashGoesOnToThePreviousHandler() {
        val crashes = mutableListOf<Throwable>()
        val crash = RuntimeException("crash")
        // The lambda is passed as the previous handler; the crash must reach it once and
        // unchanged.
        AngApplication.MyExceptionHandler { _, e -> crashes += e }.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), crashes)
    }
}
