/*
 * Sets up the process at startup. It reads build settings from the manifest meta-data into
 * companion fields, builds a persistent device UUID and a custom user agent, and configures
 * toasts, WebView caching and the optional attribution SDKs. attachBaseContext runs before
 * onCreate and gives each non-main process its own WebView data directory, clearing a lock file
 * that another process holds. saveList and saveLastUrl depend on prefs and on the preference keys
 * that onCreate assigns, so calling them before onCreate finishes, or after it returned early,
 * ends in a null-pointer exception.
 */
package prod.apptest.com

import network.UrlCleaner
import loading.LoadingConfig
import globals.AppGlobals
import deviceid.DeviceIdHolder
import logging.AppLog
import tracking.AdjustListener
import tracking.LifecycleCallbacks
import json.JsonSerializer
import json.SerializationException
import text.TextChecks

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.webkit.WebSettings
import android.webkit.WebView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerLib
import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.io.StringWriter
import java.nio.channels.FileLock
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID

import prod.apptest.com.webview.CacheType
import prod.apptest.com.webview.WebViewCacheInterceptor
import prod.apptest.com.webview.WebViewCacheInterceptorInst
import prod.apptest.com.webview.config.CacheExtensionConfig

class AppTestApp : Application() {

    /**
     * Starting values only: onCreate switches the indicator off, sets mode 0 and then publishes
     * this same object as AppGlobals.loadingConfig.
     */
    val loadingConfig: LoadingConfig = LoadingConfig().apply {
        enabled = true
        width = -1
        height = -1
        duration = -1L
        autoDismiss = true
        loadingText = "加载中..."
        successText = "加载成功"
    }

    var appInfo: ApplicationInfo? = null
    var webView: WebView? = null
    var prefs: SharedPreferences? = null

    override fun onCreate() {
        // Assigned first so the lateinit instance can be read by anything reached from
        // super.onCreate or the steps below.
        instance = this
        super.onCreate()
        try {
            appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            AppLog.error("Load build args failed", e)
            // Returning here leaves prefs, the route keys and every meta-data field unset.
            return
        }
        AppGlobals.loadingConfig = loadingConfig.also { loading ->
            loading.enabled = false
            loading.mode = 0
            loading.width = -1
            loading.autoDismiss = true
        }
        prefs = getSharedPreferences(getString(R.string.sp_shared), Context.MODE_PRIVATE)
        merchant = appInfo!!.metaData.getString("merchant")
        merchantUrl = appInfo!!.metaData.getString("merchant_url")
        version = appInfo!!.metaData.getString("version")
        backupDomain = appInfo!!.metaData.getString("backupDomain")
        // True only when the meta-data int is exactly 1; a missing entry counts as 0.
        singleLine =
            1 == appInfo!!.metaData.getInt("isSingleLine", 0)


        // The affiliate code is lowercased, trimmed of control characters and spaces, and loses
        // only its first underscore, so " AB_c_d " becomes "abc_d".
        val rawAffiliateCode = appInfo!!.metaData.getString("affiliateCode", "")
        var trimmed: String? = null
        if (rawAffiliateCode != null) {
            trimmed = rawAffiliateCode.lowercase(Locale.getDefault())
                .trim { it <= ' ' }
        }
        affiliateCode = trimmed
        if (!affiliateCode.isNullOrEmpty()) {
            val index =
                affiliateCode!!.indexOf("_")
            // 如果下划线存在
            if (index != -1) { // 提取下划线之前的部分
                val beforeUnderscore =
                    affiliateCode!!.substring(0, index)
                // 提取下划线之后的部分
                val afterUnderscore =
                    affiliateCode!!.substring(index + 1)

                // 拼接字符串
                affiliateCode =
                    beforeUnderscore + afterUnderscore
            }
        }
        // A code of "0", whether given directly or left after removing the underscore, as in "0_",
        // is treated as no code.
        if ("0" == affiliateCode) {
            affiliateCode = ""
        }
        // "0" is the default for all three keys, and the SDK setup below is skipped whenever a
        // value is still "0".
        appsFlyerKey = appInfo!!.metaData.getString("APPSFLYER_KEY", "0")
        adjustAppToken = appInfo!!.metaData.getString("ADJUST_APP_TOKEN", "0")
        openInstallKey = appInfo!!.metaData.getString("com.openinstall.APP_KEY", "0")
        device = appInfo!!.metaData.getInt("device", 1)
        agentName = appInfo!!.metaData.getString("AGENT_NAME")

        merchantAppName = merchant
        updateUrl = "https://" + merchantAppName + ".www.appserver.example/api/app/latest?os=android"
        AppLog.tag = "TCG_log"
        AppLog.info(
            "applicationId={}, packageName={}",
            "prod.app_66vnf3.com",
            applicationContext.packageName
        )
        AppLog.info("merchantValue={}", merchant)
        AppLog.info("merchant_urlValue={}", merchantUrl)
        AppLog.info("merchant_appnames={}", merchantAppName)
        AppLog.info("getupdata={}", updateUrl)
        AppLog.info("backupDomain={}", backupDomain)
        AppLog.info("affiliateCode={}", affiliateCode)
        AppLog.info("device={}", device)
        // 设备 ID：优先读取缓存，其次由 ANDROID_ID 生成
        if (DeviceIdHolder.uuid == null) {
            synchronized(DeviceIdHolder::class.java) {
                if (DeviceIdHolder.uuid == null) {
                    val sharedPreferences = getSharedPreferences("device_stats.xml", Context.MODE_PRIVATE)
                    val storedId = sharedPreferences.getString("device_id", null)
                    val deviceUuid: UUID
                    if (storedId != null) {
                        // A malformed stored value makes fromString throw, which aborts onCreate.
                        deviceUuid = UUID.fromString(storedId)
                    } else {
                        val androidId = Settings.Secure.getString(contentResolver, "android_id")
                        // For other ANDROID_ID values, a name-based UUID built from its UTF-8
                        // bytes yields the same ID for the same ANDROID_ID. A null ANDROID_ID
                        // throws at the !!.
                        if ("9774d56d682e549c" != androidId) {
                            deviceUuid = UUID.nameUUIDFromBytes(androidId!!.toByteArray(StandardCharsets.UTF_8))
                        } else {
                            // When ANDROID_ID equals that fixed value, the ID comes from
                            // generateUuid instead.
                            deviceUuid = DeviceIdHolder.generateUuid()
                        }
                    }
                    DeviceIdHolder.uuid = deviceUuid
                    // Persisting the ID means later launches take the stored branch and keep the
                    // same value.
                    sharedPreferences.edit().putString("device_id", DeviceIdHolder.uuid.toString()).apply()
                }
            }
        }
        val uuid = DeviceIdHolder.uuid.toString()
        AppLog.info("UUID={}", uuid)

        var defaultUserAgent: String
        try {
            // getDefaultUserAgent can throw, for example when no WebView provider is available, so
            // the JVM http.agent property is used as a fallback.
            defaultUserAgent = WebSettings.getDefaultUserAgent(this)
        } catch (e: Exception) {
            defaultUserAgent = System.getProperty("http.agent")
        }
        // 非可打印 ASCII 字符转义为 \uXXXX
        val userAgentBuilder = StringBuilder()
        for (i in 0 until defaultUserAgent.length) {
            val ch = defaultUserAgent[i]
            if (ch > '\u001f' && ch < '\u007f') {
                userAgentBuilder.append(ch)
            } else {
                userAgentBuilder.append(String.format("\\u%04x", ch.code))
            }
        }
        val sanitizedUserAgent = userAgentBuilder.toString().replace("; wv", "; xx-xx")
        // The result looks like "<agent>/<brand> AppShellVer:<version> UUID/<uuid>".
        UrlCleaner.userAgent =
            sanitizedUserAgent + "/" + Build.BRAND + " AppShellVer:" + version + " UUID/" + uuid
        ToastUtils.init(this)
        ToastUtils.setGravity(
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0,
            resources.getDimensionPixelSize(R.dimen.toast_offset_y)
        )
        ToastUtils.setView(R.layout.layout_toast)

        // With merchant "abc", the keys become "cache_abc_domainRoute", "access_abc_domainRoute",
        // "cache_abc_lastUrl" and "access_abc_lastUrl". A missing merchant entry throws here at
        // the !!. These keys must exist before saveList and saveLastUrl run just below.
        cacheRouteKey = joinWithUnderscore("cache", merchantAppName!!, "domainRoute")
        accessRouteKey = joinWithUnderscore("access", merchantAppName!!, "domainRoute")
        cacheLastUrlKey = joinWithUnderscore("cache", merchantAppName!!, "lastUrl")
        accessLastUrlKey = joinWithUnderscore("access", merchantAppName!!, "lastUrl")
        val appVersion = prefs!!.getString("VERSION", "")!!
        val newVersion = version
        // On a first install (empty stored version) or after a version change, the saved route
        // list is reset to an empty list and the last URL is cleared.
        if (TextChecks.isEmpty(appVersion) || newVersion != appVersion) {
            saveList(emptyList<Any>())
            saveLastUrl("", false)
        }

        // Storing the current version means the reset above runs only once per version.
        prefs!!.edit().putString("VERSION", newVersion).apply()

        val cacheExtensionConfig = CacheExtensionConfig()
        cacheExtensionConfig
            .addExtension("json")
            .removeExtension("html")
            .removeExtension("htm")
            .removeExtension("swf")


        // 100L * 1024 * 1024 is 104,857,600 bytes.
        val builder: WebViewCacheInterceptor.Builder = WebViewCacheInterceptor.Builder(this)
        builder
            .setCachePath(File(this.cacheDir, "web_view_cache"))
            .setCacheSize(100L * 1024 * 1024) //100M
            .setConnectTimeoutSecond(15)
            .setReadTimeoutSecond(15)
            .setCacheExtensionConfig(cacheExtensionConfig)
            .setCacheType(CacheType.FORCE)
            .setDebug(true)
        WebViewCacheInterceptorInst.getInstance().init(builder)
        // The AppsFlyer, Adjust and OpenInstall blocks are independent of each other. Each one
        // runs only when its key differs from the "0" default.
        if (appsFlyerKey != "0") {
            AppsFlyerLib.getInstance().init(appsFlyerKey.trim(), null, this)
            AppsFlyerLib.getInstance().start(this)
        }
        // Any exception during Adjust setup is swallowed so startup continues. If the exception is
        // thrown before registerActivityLifecycleCallbacks, the callbacks are never registered.
        if (adjustAppToken != "0") {
            try {
                val appToken = adjustAppToken.trim()
                val environment: String = AdjustConfig.ENVIRONMENT_PRODUCTION
                val config = AdjustConfig(this, appToken, environment)
                config.setLogLevel(LogLevel.WARN)
                config.setOnAttributionChangedListener(AdjustListener(this))
                config.setOnSessionTrackingSucceededListener(AdjustListener(this))
                Adjust.onCreate(config)
                registerActivityLifecycleCallbacks(LifecycleCallbacks())
            } catch (e: Exception) {
            }
        }
        // A blank key is skipped as well as "0".
        if (!openInstallKey.isBlank() && openInstallKey != "0") {
            AppLog.info("OpenInstall.preInit: {}", openInstallKey)
            OpenInstall.preInit(applicationContext)
        }

        // 获取当前设备型号
        val model: String = Build.MODEL
        // The model check is case-sensitive, so only names containing "OPPO" in capitals qualify.
        if (!TextUtils.isEmpty(model)) {
            // 检查型号是否包含OPPO
            if (model.contains("OPPO")) {
                // Reflection looks up stop on the daemon's superclass and reads the static
                // INSTANCE field by passing null, then invokes stop on that instance. Any failure,
                // such as the class or member not being found, is caught as Throwable and only
                // printed.
                try {
                    // 停止 FinalizerWatchdogDaemon
                    val finalizerWatchdogDaemon =
                        Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
                    val method = finalizerWatchdogDaemon.superclass!!
                        .getDeclaredMethod("stop")
                    method.isAccessible = true
                    val field =
                        finalizerWatchdogDaemon.getDeclaredField("INSTANCE")
                    field.isAccessible = true
                    method.invoke(field[null])
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // WebView.setDataDirectorySuffix exists only from API 28, so older versions skip this
        // per-process setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        try {
            var processName = ""
            val am = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // The current process name is found by matching its pid. If the list is null or has no
            // match, the exception handler or the empty-name branch below takes over.
            for (processInfo in am.runningAppProcesses) {
                if (processInfo.pid == Process.myPid()) {
                    processName = processInfo.processName
                    break
                }
            }
            var suffix = ""
            // The main process, whose name equals the package name, keeps the default data
            // directory and an empty suffix. Every other process gets its own directory, because
            // processes cannot share one WebView data directory. The suffix has to be set here,
            // before any WebView is created in the process.
            if (!TextUtils.equals(context.packageName, processName)) {
                if (TextUtils.isEmpty(processName)) {
                    // When no name was found, the package name is used, giving a directory like
                    // app_webview_<package>.
                    processName = context.packageName
                }
                WebView.setDataDirectorySuffix(processName)
                suffix = "_$processName"
            }
            checkWebViewLock(context, suffix)
        } catch (e: Exception) {
            AppLog.error("webview setDataDirectorySuffix failure", e)
        }
    }

    /**
     * The path is built the same way as the WebView directory, for example
     * <dataDir>/app_webview_<process>/webview_data.lock.
     */
    fun checkWebViewLock(context: Context, suffix: String) {
        val path = context.dataDir.absolutePath + "/app_webview" + suffix + "/webview_data.lock"
        val lockFile = File(path)
        if (lockFile.exists()) {
            try {
                // tryLock returns null when another process holds the lock, and assigning that
                // null to the non-null FileLock throws. That exception, or any other, leads to the
                // catch block, which deletes the file and recreates it empty. If the lock is
                // obtained, it is released at once and the file is left as is.
                RandomAccessFile(lockFile, "rw").use { raf ->
                    val lock: FileLock = raf.channel.tryLock()
                    lock.close()
                }
            } catch (e: Exception) {
                if (lockFile.exists()) {
                    if (lockFile.delete()) {
                        try {
                            if (!lockFile.exists()) {
                                lockFile.createNewFile()
                            }
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * A null list is written through writeNull. Otherwise the list is serialized using its runtime
     * class. An IOException is rethrown wrapped in a SerializationException.
     */
    fun saveList(domains: List<*>?) {
        val editor = prefs!!.edit()
        val serializer = JsonSerializer()
        val json: String
        if (domains == null) {
            val writer = StringWriter()
            try {
                serializer.writeNull(serializer.newWriter(writer))
            } catch (e: IOException) {
                throw SerializationException(e)
            }
            json = writer.toString()
        } else {
            val writer = StringWriter()
            try {
                serializer.write(domains, domains.javaClass, serializer.newWriter(writer))
            } catch (e: IOException) {
                throw SerializationException(e)
            }
            json = writer.toString()
        }
        // The JSON goes under cacheRouteKey, and the current epoch milliseconds go under
        // accessRouteKey. The two are written through separate editors, each applied on its own.
        editor.putString(cacheRouteKey, json).apply()
        prefs!!.edit().putLong(accessRouteKey, Date().time).apply()
    }

    /**
     * With isAccess true and a non-empty url, the access time is stamped and the url is stored.
     * The startup call saveLastUrl("", false) leaves an access time of -1 and an empty url.
     */
    fun saveLastUrl(url: String, isAccess: Boolean) {
        if (isAccess) {
            prefs!!.edit().putLong(accessLastUrlKey, Date().time).apply()
        }
        // When url is empty, -1 overwrites the access time that may have just been stamped
        // above.
        if (TextChecks.isEmpty(url)) {
            prefs!!.edit().putLong(accessLastUrlKey, -1).apply()
        }
        prefs!!.edit().putString(cacheLastUrlKey, url).apply()
    }

    companion object {
        /**
         * The default of 1 matches the default used when reading the "device" meta-data.
         */
        var device = 1
        var singleLine = false
        var version: String? = null
        lateinit var instance: AppTestApp
        var merchant: String? = null
        var merchantUrl: String? = null
        var merchantAppName: String? = null
        var updateUrl: String? = null
        var affiliateCode: String? = null
        var appsFlyerKey: String = "0"
        var adjustAppToken: String = "0"
        var openInstallKey: String = "0"
        var agentName: String? = null
        /**
         * URLs are normalized by UrlCleaner.getCleanURL before being added, so inputs that
         * normalize to the same string are stored only once in the set.
         */
        fun addCleanUrl(url: String) {
            val normalizedUrl = UrlCleaner.getCleanURL(url, true)
            cleanUrls.add(normalizedUrl)
        }

        val cleanUrls = HashSet<String?>()
        var cacheRouteKey: String? = null
        var accessRouteKey: String? = null
        var cacheLastUrlKey: String? = null
        var accessLastUrlKey: String? = null
        var backupDomain: String? = null

        /**
         * Joins the words with single underscores: ("a", "b", "c") gives "a_b_c", one word is
         * returned unchanged, and no words give an empty string.
         */
        fun joinWithUnderscore(vararg words: String): String {
            val sb = StringBuilder()
            for (i in words.indices) {
                // 将每个词汇块添加到 StringBuilder 中
                sb.append(words[i])
                // 如果不是最后一个块，则添加下划线
                if (i != words.size - 1) {
                    sb.append("_")
                }
            }
            return sb.toString()
        }
    }
}
