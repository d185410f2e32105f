/*
 * Serves the WebView's GET requests for chosen file extensions through an OkHttp client that has a
 * disk cache. interceptRequest returns a WebResourceResponse built from the OkHttp answer, which
 * may come from disk or from the network. It returns null whenever it declines or fails, and the
 * WebView then loads that URL itself. The Builder holds every setting, and the constructor reads
 * those settings once, so a Builder changed later has no effect on an interceptor that already
 * exists.
 */
package prod.apptest.com.webview

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import logging.AppLog
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import prod.apptest.com.webview.config.CacheExtensionConfig
import java.io.File
import java.util.concurrent.TimeUnit

/** Answers the WebView's GET requests for cached extensions through an OkHttp disk cache. */
class WebViewCacheInterceptor(builder: Builder) {
    private val extensions = builder.cacheExtensionConfig
    private val debug = builder.debug
    /**
     * One client serves every request, so the cache and connection pool are shared across all of
     * the WebView's loads.
     */
    private val client = OkHttpClient.Builder()
        .cache(Cache(builder.cachePath, builder.cacheSize))
        .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
        .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS)
        .apply {
            if (builder.cacheType == CacheType.FORCE) {
                addNetworkInterceptor { chain ->
                    chain.proceed(chain.request()).newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "max-age=31536000")
                        .build()
                }
            }
        }
        .build()

    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // A URL with no extension gives an empty string, which matches only if an empty extension
        // was added to the config.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (request.method != "GET" || !extensions.isCached(extension)) {
            debug("not cached: {}", url)
            return null
        }
        return try {
            val call = Request.Builder().url(url)
            // The WebView's own request headers are copied so that the server sees the same
            // request the WebView would have sent.
            request.requestHeaders?.forEach { (name, value) -> call.header(name, value) }
            val response = client.newCall(call.build()).execute()
            // The failed response is closed to free its connection. Returning null makes the
            // WebView fetch the URL again by itself.
            if (!response.isSuccessful) {
                response.close()
                debug("not cached, status {}: {}", response.code, url)
                return null
            }
            // A null networkResponse means OkHttp answered entirely from its cache.
            debug("cached, {}: {}", if (response.networkResponse == null) "from cache" else "from network", url)
            // The MIME type comes from the Content-Type header, else from the extension; the
            // charset is null when the header names none.
            val type = response.body!!.contentType()
            WebResourceResponse(
                type?.let { "${it.type}/${it.subtype}" } ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension),
                type?.charset()?.name(),
                response.code,
                response.message.ifEmpty { "OK" },
                response.headers.toMap(),
                response.body!!.byteStream()
            )
        } catch (e: Exception) {
            // Any failure, such as a timeout or a bad URL, is logged, and null hands the request
            // back to the WebView.
            AppLog.error("cache request failed: $url", e)
            null
        }
    }

    private fun debug(format: String, vararg args: Any?) {
        if (debug) AppLog.info(format, *args)
    }

    /**
     * Defaults: a 100 MiB cache (104,857,600 bytes) under cacheDir/web_view_cache, 20-second
     * timeouts, NORMAL caching and no debug output. Each setter returns the builder, so calls can
     * be chained.
     */
    class Builder(val context: Context) {
        var cachePath = File(context.cacheDir, "web_view_cache")
        var cacheSize = 100L * 1024 * 1024
        var connectTimeoutSecond = 20L
        var readTimeoutSecond = 20L
        var cacheExtensionConfig = CacheExtensionConfig()
        var cacheType = CacheType.NORMAL
        var debug = false

        fun setCachePath(path: File) = apply { cachePath = path }
        fun setCacheSize(size: Long) = apply { cacheSize = size }
        fun setConnectTimeoutSecond(seconds: Long) = apply { connectTimeoutSecond = seconds }
        fun setReadTimeoutSecond(seconds: Long) = apply { readTimeoutSecond = seconds }
        fun setCacheExtensionConfig(config: CacheExtensionConfig) = apply { cacheExtensionConfig = config }
        fun setCacheType(type: CacheType) = apply { cacheType = type }
        fun setDebug(on: Boolean) = apply { debug = on }
    }
}
