package com.cysadex.freevpn

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import androidx.work.Configuration

import com.cysadex.freevpn.model.App
import com.cysadex.freevpn.util.TinyDB
import com.cysadex.freevpn.util.Utils
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AngApplication : MultiDexApplication(), Configuration.Provider {
    companion object {
        private lateinit var instance: AngApplication
        @SuppressLint("StaticFieldLeak")
        lateinit var application: AngApplication
        val appContext: Context
            get() = instance.applicationContext

        const val PREF_LAST_VERSION = "pref_last_version"

        var USER_GOING_OUT = false
        var USER_GOING_OUTf = false

        var app : App? = null
        var adsTimer: CountDownTimer? = null
    }

    var firstRun = false
        private set

    /**
     * Attaches the base context to the application.
     * @param base The base context to attach.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set here rather than in onCreate so it is available as early as the base context is,
        // including to content providers, which are created before onCreate.
        application = this
    }

    /**
     * Called when the application is starting.
     */
    override fun onCreate() {
        super.onCreate()

        // appContext reads this field and throws if it is read before this point.
        instance = this

        // Runs before the rest of the startup steps.
        MMKV.initialize(this)

        // Set night mode
        Utils.setNightMode(application)

        // Register activity lifecycle callbacks
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        // Set up a custom exception handler to catch uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()))

        // Initialize Firebase
        val firebaseApp = FirebaseApp.initializeApp(this)

        // Subscribe to the current push topic; on first init also unsubscribe from the older ones
        if (TinyDB(this).getBoolean("init_push6")){
            // A null FirebaseApp means no Firebase setup was found, so messaging calls are
            // skipped.
            if (firebaseApp != null){
                FirebaseMessaging.getInstance().subscribeToTopic("push9")
            }
        } else {
            if (firebaseApp != null){
                FirebaseMessaging.getInstance().subscribeToTopic("push9")
                // The range is 1 to 8, so topics push1 through push8 are dropped, leaving only
                // push9.
                for (i in 1..8){
                    // Each unsubscribe has its own try, so one failure does not skip the remaining
                    // topics.
                    try {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("push$i")
                    } catch (e: Exception){

                    }
                }
                // Only stored when Firebase initialized, so a launch without Firebase retries the
                // cleanup next time.
                TinyDB(this).putBoolean("init_push6", true)
            }
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())

        // Check if it's the first run of this version and remember the version
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val old = preferences.getInt(PREF_LAST_VERSION, 0)
        // A fresh install reads the default 0, so it also counts as a first run. After 9 is
        // stored, later launches are not first runs.
        firstRun = old != 9
        if (firstRun) {
            preferences.edit().putInt(PREF_LAST_VERSION, 9).apply()
        }
    }

    /**
     * Retrieves the configuration for the WorkManager.
     * @return The WorkManager configuration.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        // WorkManager uses this process name as its default process.
        return Configuration.Builder()
            .setDefaultProcessName("com.cysadex.freevpn:bg")
            .build()
    }

    /**
     * Lifecycle callbacks for activities in the application.
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        /**
         * Called when an activity is created.
         * @param activity The created activity.
         * @param savedInstanceState The saved instance state of the activity.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        /**
         * Called when an activity is started.
         * @param activity The started activity.
         */
        override fun onActivityStarted(activity: Activity) {
            // Stores the time of the latest activity start, pause or stop.
            TinyDB(applicationContext).putLong("user_open_app", System.currentTimeMillis())
        }

        /**
         * Called when an activity is resumed.
         * @param activity The resumed activity.
         */
        override fun onActivityResumed(activity: Activity) {

        }

        /**
         * Called when an activity is paused.
         * @param activity The paused activity.
         */
        override fun onActivityPaused(activity: Activity) {
            TinyDB(applicationContext).putLong("user_open_app", System.currentTimeMillis())
        }

        /**
         * Called when an activity is stopped.
         * @param activity The stopped activity.
         */
        override fun onActivityStopped(activity: Activity) {
            TinyDB(applicationContext).putLong("user_open_app", System.currentTimeMillis())
        }

        /**
         * Called to save the instance state of an activity.
         * @param activity The activity whose state is being saved.
         * @param outState The saved instance state of the activity.
         */
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        /**
         * Called when an activity is destroyed.
         * @param activity The destroyed activity.
         */
        override fun onActivityDestroyed(activity: Activity) {

        }
    }

    /**
     * Custom exception handler that hands an uncaught exception to the previous default handler,
     * or without one kills the process 10 seconds later.
     */
    class MyExceptionHandler(
        private val previousHandler: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {

        /**
         * Called when an uncaught exception occurs in a thread.
         * @param t The thread where the exception occurred.
         * @param e The uncaught exception.
         */
        override fun uncaughtException(t: Thread, e: Throwable) {

            // The previous default handler (the system's) reports the crash and ends the process.
            // Without one, the process keeps running for 10000 ms, about 10 seconds, and then ends.
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e)
                return
            }
            GlobalScope.launch {
                delay(10000)
                android.os.Process.killProcess(android.os.Process.myPid());
                // Reached only if killProcess returns.
                System.exit(1);
            }

        }
    }
}
