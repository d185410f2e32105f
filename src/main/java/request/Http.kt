/*
 * Fetches a URL's body over HTTP GET with the shared user agent, giving null on any failure.
 */
package request

import logging.AppLog
import network.UrlCleaner
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One shared client, so the line checks reuse connections.
 */
private val client = OkHttpClient()

/** The body of [url] when it answers with a success, else null. */
internal fun httpGet(url: String?): String? {
    // A null or empty URL returns null before any request is made.
    if (url.isNullOrEmpty()) return null
    return try {
        // Before the user agent is built, an empty header value is sent.
        val request = Request.Builder().url(url).header("User-Agent", UrlCleaner.userAgent.orEmpty()).build()
        // use closes the response on both the success branch and the null branch.
        client.newCall(request).execute().use { if (it.isSuccessful) it.body!!.string() else null }
    } catch (e: Exception) {
        AppLog.error("request failed: $url", e)
        null
    }
}
