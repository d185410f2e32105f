/*
 * Checks the request interception of the activity's web view client against a local test server.
 * Requests built with get() go straight to shouldInterceptRequest. hits counts the requests the
 * server receives for each path. A JSON file must be fetched once and then answered from a cache.
 * An HTML page must be left to the web view itself.
 */
package prod.apptest.com

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class WebViewCacheTest : AppTestSupport() {
    /**
     * A bare GET for a subresource with no headers, enough for the client to act on its URL alone.
     */
    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun forceCachesJsonDespiteNoStoreAndLeavesHtmlToTheWebView() {
        val base = serve(mapOf("/data.json" to "{\"a\":1}", "/page.html" to "<p>"))
        AppTestApp.merchantUrl = null
        AppTestApp.backupDomain = null
        val activity = start()
        val client = shadowOf(activity.webView).webViewClient
        // Two identical requests: the first must reach the server and the second must be answered
        // without it, which the single hit below proves.
        repeat(2) {
            val response = client.shouldInterceptRequest(activity.webView, get("$base/data.json"))!!
            assertEquals("{\"a\":1}", response.data.readBytes().decodeToString())
        }
        assertEquals(1, hits["/data.json"])
        // A null return hands the HTML request back to the web view, and the server never sees one
        // from the client.
        assertNull(client.shouldInterceptRequest(activity.webView, get("$base/page.html")))
        assertNull(hits["/page.html"])
    }
}
