/*
 * Runs the launch screen: it stops any VPN that is already up, fetches the app config over HTTP,
 * and then either goes straight to CoreActivity or tests the ad servers that the config delivers.
 * It connects through the first one that reports a delay and shows an interstitial before moving
 * on. Control runs onCreate → adChecks → getLinks → getConfig → splashFirstLogic, then through
 * mMsgReceiver to delaySuccess and loadSplashAd. Progress shows on a four-step indicator
 * (changeStepTo), a one-to-sixty counter (TickUpdater) and shuffled, typed questions. The ad
 * listener and the countdown timer both end in startCoreActivity, and delayFailed gives up after
 * 15 seconds when no ad VPN is running.
 */
package com.cysadex.freevpn.ui

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.cysadex.freevpn.AngApplication
import com.cysadex.freevpn.AppConfig
import com.cysadex.freevpn.R
import com.cysadex.freevpn.databinding.ActivitySplashBinding
import com.cysadex.freevpn.model.ConfigModel
import com.cysadex.freevpn.service.V2RayServiceManager
import com.cysadex.freevpn.service.VpnCloserService
import com.cysadex.freevpn.service.WebService
import com.cysadex.freevpn.util.AppENV
import com.cysadex.freevpn.util.AppoAds
import com.cysadex.freevpn.util.Helper
import com.cysadex.freevpn.util.MessageUtil
import com.cysadex.freevpn.util.MmkvManager
import com.cysadex.freevpn.util.TinyDB
import com.cysadex.freevpn.util.Utils
import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SplashActivity : BaseActivity() {

    lateinit var binding: ActivitySplashBinding
    var tinyDB: TinyDB? = null
    /**
     * Must be assigned in onCreate before onResume calls startTicking.
     */
    lateinit var tickUpdater: TickUpdater
    val handler = Handler(Looper.getMainLooper())
    val gson: Gson = Gson()
    var count=0
    /**
     * Replaced by a fresh scope on each realTestAll, so an earlier test run can be cancelled
     * without touching lifecycleScope.
     */
    private var realTestScope = CoroutineScope(Dispatchers.Default)
    var appMMKV: MMKV = MMKV.defaultMMKV()
    /**
     * handleDelaySuccess and handleDelayFail cancel each other, so only one of them can end the
     * splash.
     */
    private var handleDelaySuccess: Job? = null
    private var handleDelayFail: Job? = null
    var done=false
    /**
     * MULTI_PROCESS_MODE lets the app's other processes read the same store; the chosen server
     * guid is written here in delaySuccess.
     */
    private  val mainStorage by lazy {
        MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    }

    /**
     * Holds the fixed ports written in onCreate, the base config, the ad timer value and the
     * notification flag.
     */
    private  val settingsStorage by lazy {
        MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE)
    }


    /**
     * Reports root when an su binary exists in one of three paths or when running "su -c ls"
     * prints any output; any exception, such as exec failing to find su, makes it return false.
     */
    fun rootCheck(): Boolean {
        return try {
            var isRooted: Boolean = File("/system/xbin/su").exists() || File("/system/bin/su").exists()
            isRooted = isRooted || File("/sbin/su").exists()
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "ls"))
            val `in` = BufferedReader(InputStreamReader(process.inputStream))
            val response = StringBuilder()
            // readLine blocks until su writes a line or exits, so this runs synchronously on the
            // caller's thread.
            var line = `in`.readLine()
            while (line != null) {
                response.append(line)
                line = `in`.readLine()
            }
            isRooted = isRooted || response.toString().length > 0
            isRooted
        } catch (e: Exception) {
            false
        }
    }
    /**
     * Every branch ends in getLinks(false). With VPN permission and a VPN up, the app's own tunnel
     * is stopped and its servers removed; a tunnel from another app is closed through
     * VpnCloserService.
     */
    fun adChecks(){
        if (Utils.hasVpnPermission(this)) {
            if (AppoAds.isVpnConnected(this)) {
                if (AppoAds.isOwnRunningVpn(this)) {
                    Utils.stopVService(this)
                    MmkvManager.removeAllServer()
                    getLinks(false)
                }else{
                    VpnCloserService.disconnectVpn(this)
                    getLinks(false)
                }
            } else {
                getLinks(false)
            }
        } else {
            getLinks(false)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        iLog("1")
        tinyDB = TinyDB(this)
        // The three local ports are overwritten with the same fixed values on every launch.
        settingsStorage.encode("pref_socks_port", 53557)
        settingsStorage.encode("pref_local_dns_port", 53357)
        settingsStorage.encode("pref_http_port", 53537)
        settingsStorage.decodeBool("pref_sniffing_enabled", false)
        // When the app's own VPN is already running, the splash is skipped entirely; finish then
        // return keeps the rest of onCreate from running.
        if (AppoAds.isRunningVpn(this)){
            startActivity(Intent(this@SplashActivity, CoreActivity::class.java))
            finish()
            return
        }
        iLog("2")
        val l2inko_data = tinyDB?.getString("l2inko_data")
        // Seeds the stored value only when it is empty, so a value already stored survives later
        // launches.
        if (l2inko_data!!.length == 0) {
            tinyDB?.putString("l2inko_data" , "86OPyTf6rCe3XowuuP1HussUxEaMemfQPudgKFManEydKOt3Qz4nFN3LDyP5flWwR4BgcWBiXExV4YnFqySMW9Et1OochPXuGgG4QhsxBDOzFVUL4/rde4lwdUvgn5O52JoGCogxYhgUQ83nT0U7ixeNyhAjYVjMlz5jai5IPj/E6iqMHooLMCIXHPlOnSasl+4PiiPVdGM2sa88/vG339cuQnLsDDkvVdi6Mlj6VUt8LTX2IXCT6IF8OWMJJlNDmZT13fKmPfXoIBxfdBdLYDNvxk2GNH6z7LmHOkKtjvDRwZtEZEi2LSrncfSpq+deSigJ+1L9rybuQhUBVTAw2If/fBdpkPc7jEhBhgvm47puNR+5UNOo1BxhWOep6Ubj+C2vtC6S1IZdafuSYv5zgbPtDhcYD8bvTQM5qquLEec="
            )
        }
        iLog("3")
        // Stored and shown before adChecks, whose request sends the id and moves to step 2.
        changeStepTo(1)
        val userID: String? = tinyDB?.getString("user_id")
        // The id is created once and kept, so every later config request sends the same id.
        if (userID == null || userID.length == 0) {
            tinyDB?.putString("user_id" , createUserId(this.contentResolver))
        }
        // adChecks runs before tickUpdater is assigned; it only launches work, so the assignment
        // below still happens before onResume.
        adChecks()
        tickUpdater = TickUpdater(binding.progressTv)
        binding.progressTv.visibility = View.VISIBLE

        //Splash Animation
        val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.splash_animation)
        binding.imageView.startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {}
        })
        showRandomQuiz()
    }
    /**
     * Ticking pauses while the screen is hidden and resumes from the current count, not from 1.
     */
    override fun onResume() {
        super.onResume()
        tickUpdater.startTicking()
    }

    override fun onPause() {
        super.onPause()
        tickUpdater.stopTicking()
    }


    fun getConfig() {
        iLog("5")
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
            }
        }
        // Ten-second timeouts and no cache mean that each call, including each retry, goes to the
        // network.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .cache(null)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        val retrofit = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(AppENV.api)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val webService = retrofit.create(WebService::class.java)
        // Sends the stored user id, two fixed "9" arguments and the package name; the body is read
        // as raw JSON.
        webService.getAppConfig(tinyDB?.getString("user_id"),
            "9",
            "9",
            packageName).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                when(response.code()) {
                    // Only a 200 with a body is parsed; any other status, an empty body or a
                    // network failure leads to failGetData and the retry button.
                    200 -> {
                        if (response.body() != null) {
                            lifecycleScope.launch {
                                // string() consumes the body, so it can be read only once.
                                val configModel = gson.fromJson(response.body()!!.string(), ConfigModel::class.java)
                                splashFirstLogic(configModel)
                            }
                        }
                        else {
                           failGetData()
                        }

                    }
                    else -> {
                        failGetData()
                    }

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                failGetData()

            }
        })

    }
    /**
     * Removes the interstitial listener first, so ad callbacks no longer reach this activity after
     * it finishes; a failure there is only logged.
     */
    fun startCoreActivity(){
        iLog("75491")
        try {
            Interstitial.setInterstitialListener(null)
        }catch (e: java.lang.Exception) {
            iLog("75490")
        }
        iLog("7549")
        iLog("39")
        startActivity(Intent(this, CoreActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs even if the receiver was never registered; unregisterReciver swallows that case.
        unregisterReciver()
        iLog("5050")
    }

    /**
     * Shared end point for the listener's hide and show-failure callbacks and for checkAdAndShow's
     * fallbacks.
     */
    fun afterAd(){
        iLog("36")
        startCoreActivity()
    }
    /**
     * Runs after the tunnel is up. It parses ad settings, then either leaves at once or requests
     * two interstitials and arms a countdown that ends the splash if no ad appears.
     */
    fun loadSplashAd(){
        lifecycleScope.launch {
            iLog("23")
            AppoAds.parseData(this@SplashActivity)
            // An "off" splash placement means no ad: the service is stopped and CoreActivity
            // opens.
            if (AngApplication.app?.splashAdPlacementDt=="off"){
                Utils.stopVService(applicationContext)
                startCoreActivity()
                return@launch
            }
            iLog("24")
            iLog("25")
            settingsStorage.encode("pref_time_ads", AngApplication.app!!.adConfigAutoDisconnectSplash)

            iLog("26")
            runDtAd(AngApplication.app!!.splashAdPlacementDt)

            // FairBid is started only once per process; hasStarted guards against a second start.
            if (!FairBid.hasStarted()) {
                FairBid.start(AngApplication.app?.fairAppId, this@SplashActivity)
                showToast("Request to init FairBid")
                iLog("27")
            }
            // Gives the SDK four seconds before the first request.
            delay(4000)

            // Auto-requesting is turned off, so these explicit requests, 500 ms apart, are the
            // only loads for the splash and connect placements.
            Interstitial.disableAutoRequesting(AngApplication.app!!.splashAdPlacementDt)
            Interstitial.request(AngApplication.app!!.splashAdPlacementDt)
            delay(500)
            Interstitial.disableAutoRequesting(AngApplication.app!!.adConnect)
            Interstitial.request(AngApplication.app!!.adConnect)
            delay(500)

            iLog("28")
            Interstitial.setInterstitialListener(object : InterstitialListener {
                // Fires for either placement, so whichever loads first is shown.
                override fun onAvailable(placementId: String) {
                    iLog("29")
                    iLog("29 = ${AngApplication.app!!.autoReloadingAds}")
                    checkAdAndShow(placementId, AngApplication.app!!.autoReloadingAds)
                }

                override fun onHide(placementId: String) {
                    iLog("30")
                    afterAd()
                }

                // Restarts the shared timer while the ad is on screen; when it ends,
                // checkAdAndShow(splash, true) moves on unless the placement is available again.
                override fun onShow(placementId: String, impressionData: ImpressionData) {
                    iLog("31")
                    AngApplication.adsTimer?.start()
                }

                // Re-requests both placements only when autoReloadingAds is on; otherwise the
                // countdown below decides.
                override fun onUnavailable(placementId: String) {
                    if (AngApplication.app!!.autoReloadingAds) {
                        iLog("32")
                        Interstitial.disableAutoRequesting(AngApplication.app!!.splashAdPlacementDt)
                        Interstitial.request(AngApplication.app!!.splashAdPlacementDt)
                        Interstitial.disableAutoRequesting(AngApplication.app!!.adConnect)
                        Interstitial.request(AngApplication.app!!.adConnect)
                    }
                }
                override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
                    iLog("34")
                    afterAd()
                }
                override fun onClick(placementId: String) {
                }
                override fun onRequestStart(placementId: String, requestId: String) {
                }
            })


            // In milliseconds, with a tick every 1000 ms; for example, 10000 gives ten empty ticks
            // and onFinish at ten seconds.
            val timerDt = AngApplication.app!!.splashAdTimer


            AngApplication.adsTimer = object : CountDownTimer(timerDt, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                // Passing true guarantees that the splash ends here even when no ad has loaded.
                override fun onFinish() {
                    iLog("37")
                    checkAdAndShow(AngApplication.app!!.splashAdPlacementDt, true)
                }
            }

            AngApplication.adsTimer?.start()
        }

    }
    /**
     * With an available ad, it cancels the timer and shows the ad only while the ad VPN runs;
     * otherwise it continues at once. With no ad, it continues only when onFinish is true. So
     * onAvailable(false) without an ad does nothing, and the timer's call (true) always ends the
     * splash.
     */
    fun checkAdAndShow(placement: String, onFinish: Boolean) {
        iLog("33")

        if (Interstitial.isAvailable(placement)) {
            AngApplication.adsTimer?.cancel()
            if (AppoAds.isRunningVpnAd(this)) {
                iLog("34")
                Interstitial.show(placement, this)
            } else {
                afterAd()
            }
        } else if (onFinish) {
            iLog("35")
            afterAd()
        }
    }



    fun runDtAd(placement: String) {
        lifecycleScope.launch {
        }
    }

    /**
     * Hashes manufacturer, model, device and ANDROID_ID (or nothing if that is null) with SHA-256.
     * The 32 bytes become 64 lowercase hex characters; "%02x" prints each byte, negatives
     * included, as two digits, so one device yields the same id each time.
     */
    fun createUserId(contentResolver: ContentResolver): String {
        val deviceInfo = Build.MANUFACTURER + Build.MODEL + Build.DEVICE
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val input = deviceInfo + (androidId ?: "")
        val hash = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        var userId = ""
        for (b in hash) {
            userId += String.format("%02x", b)
        }
        return userId
    }

    /**
     * Launched on lifecycleScope, so callers on other threads still change the view on the main
     * thread.
     */
    fun reloadSplash(show: Boolean) {
        lifecycleScope.launch {
            binding.reFetch.visibility = if (show) View.VISIBLE else View.GONE
            applySplashState(show)
        }
    }

    // With next, returns the items from index 4 to the end; otherwise the first four
    fun jsonArrayToList(jsonArray: JSONArray?, next: Boolean): List<String> {
        // Example: with next and seven items, indices 4 to 6 are read; without next and only two
        // items, getString(2) throws, the exception is caught and the list keeps the two items
        // read.
        var start = 4
        val end: Int
        if (next) {
            end = jsonArray?.length()!!
        } else {
            end = 4
            start = 0
        }
        val list: MutableList<String> = ArrayList()
        if (jsonArray != null) {
            try {
                for (i in start until end) {
                    list.add(jsonArray.getString(i)!!)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return list
    }

    /**
     * Step 2 is shown as soon as the request is enqueued, not when it answers.
     */
    fun getLinks(retry: Boolean) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                getConfig()
                changeStepTo(2)
            }
        }
    }

    fun showRandomQuiz() {
        val questions = arrayOf(
            Quiz("Why you're show ads?", "To support maintenance and development."),
            Quiz("How do you cover the costs?", "Advertising is our only income."),
            Quiz("Is my privacy safe?", "Yes, data is encrypted."),
            Quiz("Is the app free?", "Yes, with ads."),
            Quiz("What does a VPN do?", "It secures your connection."),
            Quiz("Do you log our activity?", "No, we don’t.")
        )

        val quiz = arrayOf(
            Quiz("چرا تبلیغات نشان می‌دهید؟", "برای پشتیبانی، نگهداری و توسعه."),
            Quiz("چطور هزینه‌ها را پوشش می‌دهید؟", "تبلیغات تنها منبع درآمد ما است."),
            Quiz("آیا حریم خصوصی من امن است؟", "بله، داده‌ها رمزگذاری شده‌اند."),
            Quiz("آیا اپلیکیشن رایگان است؟", "بله، با تبلیغات درون‌برنامه‌ای."),
            Quiz("VPN چه کار می‌کند؟", "اتصال شما را ایمن می‌کند."),
            Quiz("آیا فعالیت ما را ذخیره می‌کنید؟", "خیر، ما هیچ‌گونه فعالیتی را ذخیره نمی‌کنیم.")
        )
        // The Farsi set is used when the locale language contains "fa". The order is shuffled on
        // each call and QuizQuestionUpdater types each pair, reshuffling after the last one.
        val handler=Handler(Looper.getMainLooper())
        // The English set is the default; any locale language containing "fa" switches to the
        // Farsi set.
        var randomQuiz =questions.toMutableList()
        if (Utils.getLocale(applicationContext).language.contains("fa")) {
            randomQuiz=quiz.toMutableList()
        }
        Collections.shuffle(randomQuiz)
        handler.post(QuizQuestionUpdater(0, randomQuiz, this, handler))

        fun TextView.typeWrite(text: String, delay: Long) {
            this.text = ""
            var index = 0
            val typeHandler = Handler(Looper.getMainLooper())
            typeHandler.post(object : Runnable {
                override fun run() {
                    if (index < text.length) {
                        append(text[index].toString())
                        index++
                        typeHandler.postDelayed(this, delay)
                    }
                }
            })
        }
    }
    /**
     * One question and its answer, typed out by QuizQuestionUpdater.
     */
    data class Quiz(val question: String, val answer: String)

    /**
     * Typing runs on the owner's lifecycleScope, so it stops when that lifecycle is destroyed; for
     * example, "abc" at 50 ms appends one character at a time and finishes after about 150 ms.
     */
    fun AppCompatTextView.typeWrite(
        lifecycleOwner: LifecycleOwner,
        text: String,
        intervalMs: Long
    ) {
        this.text = "" // Clear the text before typing

        lifecycleOwner.lifecycleScope.launch {
            text.forEachIndexed { index, char ->
                if (index < text.length) {
                    this@typeWrite.text = this@typeWrite.text.toString() + char
                }
                delay(intervalMs)
            }
        }
    }


    /**
     * The click listener is replaced on each call, so one click sends one new request and resets
     * the indicator to step 2.
     */
    fun failGetData(){
        reloadSplash(true)
        binding.reFetch.setOnClickListener {
            reloadSplash(false)
            getConfig()
            changeStepTo(2)
        }
    }
    /**
     * Only config-measure results act; the first one with a positive delay wins and the rest are
     * ignored through hasTestDone.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {

            when (intent?.getIntExtra("key", 0)) {
                AppConfig.MSG_STATE_RUNNING -> {
                }

                AppConfig.MSG_STATE_NOT_RUNNING -> {
                }

                AppConfig.MSG_STATE_START_SUCCESS -> {
                }

                AppConfig.MSG_STATE_START_FAILURE -> {
                }

                AppConfig.MSG_STATE_STOP_SUCCESS -> {
                }

                61 -> {
                }

                AppConfig.MSG_MEASURE_CONFIG_SUCCESS -> {
                    // The extra holds the tested guid and its measured delay; a zero or negative
                    // delay is skipped.
                    val result = intent.getSerializableExtra("content") as Pair<String, Long>
                    if (result.second > 0 && !hasTestDone) {
                        hasTestDone = true
                        delaySuccess(result.first)
                    }
                }
            }
        }
    }

    /**
     * Cancels both jobs first so the 15-second fallback cannot end the splash while the connection
     * is being made.
     */
    fun delaySuccess(guid: String) {
        iLog("16")
        handleDelayFail?.cancel()
        handleDelaySuccess?.cancel()
        handleDelaySuccess = lifecycleScope.launch  {
            iLog("17")
            changeStepTo(4)
            // Stops further test results from arriving once a server is chosen.
            unregisterReciver()
            // The chosen guid is stored before startV2Ray is called, with a 500 ms pause in
            // between.
            mainStorage.encode(MmkvManager.KEY_SELECTED_SERVER, guid)
            iLog("18")
            delay(500)
            settingsStorage.encode(AppConfig.PREF_SHOW_NOTIFICATION, false)
            iLog("19")
            V2RayServiceManager.startV2Ray(this@SplashActivity)
            delay(500)
            iLog("20")
            // The ad SDK's log level, consent and audience settings are applied once per install,
            // guarded by the appo_init flag.
            val check = TinyDB(this@SplashActivity).getBoolean("appo_init")
            if (!check) {
                iLog("21")
                InneractiveAdManager.setLogLevel(
                    Log.VERBOSE
                )
                InneractiveAdManager.setGdprConsent(true)
                InneractiveAdManager.currentAudienceIsAChild()
                TinyDB(this@SplashActivity).putBoolean("appo_init", true)
            }
            delay(1000)
            iLog("22")
            // Ads load only while the ad VPN runs; otherwise the service is stopped and the app
            // moves on without an ad.
            if (AppoAds.isRunningVpnAd(this@SplashActivity)) {
                loadSplashAd()
            } else {

                unregisterReciver()
                delay(500)
                Utils.stopVService(applicationContext)
                startCoreActivity()
                handleDelaySuccess?.cancel()
            }
        }



    }
    /**
     * Swallows the exception thrown when the receiver is not registered, so it can be called more
     * than once.
     */
    fun unregisterReciver(){
        try {
            unregisterReceiver(mMsgReceiver)
        } catch (e: java.lang.Exception) {

        }
    }

    /**
     * Waits 15 seconds for any test to succeed. If delaySuccess cancels it first nothing happens;
     * if the ad VPN is running by then it also does nothing; otherwise it stops the service and
     * opens CoreActivity.
     */
    fun delayFailed() {
        /*on failed */
        handleDelayFail?.cancel()
        handleDelayFail = lifecycleScope.launch  {
            delay(15000)
            if (AppoAds.isRunningVpnAd(this@SplashActivity)) {

            } else {

                unregisterReciver()
                delay(500)
                Utils.stopVService(applicationContext)
                startCoreActivity()
                handleDelaySuccess?.cancel()
            }
        }

    }

    /**
     * Set once by the receiver and never reset here, so later results are ignored for the rest of
     * this activity.
     */
    private var hasTestDone=false
    fun splashFirstLogic(configModel: ConfigModel) {
        tinyDB?.putInt("wsasxz", configModel.app.autoDisconnectTime)
        settingsStorage.putString("BASE_CONFIG", configModel.app.baseConfig)
        // Minutes become milliseconds; for example, 5 is stored as 300000.
        tinyDB?.putLong("bg_req_time", configModel.app.bgRequestTime.toLong() * 60000)
        tinyDB?.putString(AppoAds.KEY_CONFIG, gson.toJson(configModel))
        lifecycleScope.launch {
            iLog("9")
            // Old servers are removed before the new connection list is set.
            MmkvManager.removeAllServer()

            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            applicationInfo.metaData?.putString(
                "com.google.android.gms.ads.APPLICATION_ID",
                configModel.app.adUnit
            )

            iLog("10")
            // A null or empty list is stored as an empty list.
            if (!configModel.connections.isNullOrEmpty()) {
                Helper.set(configModel.connections)
            } else {
                Helper.set(listOf())
            }

            delay(500)

            // Step 3 is reached only when newMode, VPN permission and isIran are all true and
            // adsConnections is non-empty; each other case opens CoreActivity.
            if (!configModel.app.newMode) {
                startCoreActivity()
            } else {

                if (!Utils.hasVpnPermission(this@SplashActivity)) {
                    startCoreActivity()
                    iLog("12")
                } else {

                    if (!configModel.app.isIran) {
                        startCoreActivity()
                    } else {

                        if (configModel.adsConnections.isNullOrEmpty()) {
                            startCoreActivity()
                        } else {
                            changeStepTo(3)
                            // The receiver is registered before the tests start, so no result is
                            // missed.
                            startListenBroadcast()
                            Helper.setAdConfigs(configModel.adsConnections)
                            Helper.importAdConfigs()
                            iLog("13")
                            delay(1500)
                            realTestAll()
                            // The timeout starts only after the test requests have been sent.
                            delayFailed()

                            iLog("14")

                        }
                    }


                }
            }
        }
    }

    /**
     * Sends MSG_MEASURE_CONFIG_CANCEL and clears old delay results before a new run. The previous
     * scope is cancelled so an older run stops sending requests. Each request carries the server's
     * index with its guid.
     */
    fun realTestAll() {
        iLog("15")
        MessageUtil.sendMsg2TestService(application, AppConfig.MSG_MEASURE_CONFIG_CANCEL, "")
        MmkvManager.clearAllTestDelayResults()

        val serversCache = MmkvManager.decodeServerList()
        // A scope stays active until cancelled, so a run still sending requests is stopped here.
        if (realTestScope.isActive) {
            realTestScope.cancel()
        }
        realTestScope = CoroutineScope(Dispatchers.Default)
        realTestScope.launch(Dispatchers.Default) {
            try {
                // Every server is encoded, but only those with a guid are sent for testing; the
                // first exception stops the loop and shows the retry button.
                serversCache.forEachIndexed { index, serverConfig ->
                    try {
                        MmkvManager.encodeServerConfig(serverConfig)
                        if (serverConfig.guid != null)
                            MessageUtil.sendMsg2TestService(
                                this@SplashActivity,
                                AppConfig.MSG_MEASURE_REAL_DELAY_CHECK,
                                Pair(serverConfig.guid, index)
                            )
                    } catch (e: java.lang.Exception) {
                        failGetData()
                        return@launch
                    }
                }
            }catch (e: java.lang.Exception) {
                failGetData()
                return@launch
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to the app's own broadcasts, and the service is then
     * told that this client is listening.
     */
    fun startListenBroadcast() {
        ContextCompat.registerReceiver(
            this,
            mMsgReceiver,
            IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        MessageUtil.sendMsg2Service(application, AppConfig.MSG_REGISTER_CLIENT, "")
    }

    fun setStepState(mode: StepState, img: ImageView, line: View?) {
        when (mode) {
            StepState.DOING -> {
                img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_doing))
                // Pulse the icon until the step changes state
                img.animate().scaleX(0.95f).scaleY(0.95f).setDuration(300).withEndAction {
                    img.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).withEndAction {
                        setStepState(StepState.DOING, img, line)
                    }.start()
                }.start()
            }
            StepState.DONE -> {
                img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done))
                line?.setBackgroundColor(Color.parseColor("#6ec207"))
                img.animate().cancel()
                img.scaleX = 1.0f
                img.scaleY = 1.0f
            }
            StepState.TODO -> {
                img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_todo))
                img.animate().cancel()
                img.scaleX = 1.0f
                img.scaleY = 1.0f
            }
        }
    }

    fun changeStepTo(targetStep: Int) {
        when (targetStep) {
            1 -> try {
                setStepState(StepState.DOING, binding.steper.step1, null)
                setStepState(StepState.TODO, binding.steper.step2, binding.steper.line1)
                setStepState(StepState.TODO, binding.steper.step3, binding.steper.line2)
                setStepState(StepState.TODO, binding.steper.step4, binding.steper.line3)
            } catch (e: Exception) {
            }
            2 -> try {
                setStepState(StepState.DONE, binding.steper.step1, binding.steper.line1)
                setStepState(StepState.DOING, binding.steper.step2, null)
                setStepState(StepState.TODO, binding.steper.step3, binding.steper.line2)
                setStepState(StepState.TODO, binding.steper.step4, binding.steper.line3)
            } catch (e: Exception) {
            }
            3 -> try {
                setStepState(StepState.DONE, binding.steper.step2, binding.steper.line2)
                setStepState(StepState.DOING, binding.steper.step3, null)
                setStepState(StepState.TODO, binding.steper.step4, binding.steper.line3)
            } catch (e: Exception) {
            }
            4 -> try {
                setStepState(StepState.DONE, binding.steper.step3, binding.steper.line3)
                setStepState(StepState.DOING, binding.steper.step4, null)
            } catch (e: Exception) {
            }
        }
    }

    enum class StepState {
        DOING,
        DONE,
        TODO
    }

    /**
     * Counts once per second from 1 to 60; after 60 it stops posting and the text stays "60".
     * stopTicking keeps the count, and restartTicking resets it to 1.
     */
    class TickUpdater(private val textView: TextView) {
        private var currentTick = 1
        private val handler = Handler(Looper.getMainLooper())
        // Shows a counter once per second, up to 60
        private val tickRunnable = object : Runnable {
            override fun run() {
                if (currentTick <= 60) {
                    textView.text = currentTick.toString()
                    currentTick++
                    handler.postDelayed(this, 1000)
                }
            }
        }

        fun startTicking() {
            handler.post(tickRunnable)
        }

        fun stopTicking() {
            handler.removeCallbacks(tickRunnable)
        }

        fun restartTicking() {
            stopTicking()
            currentTick = 1
            startTicking()
        }
    }

}
