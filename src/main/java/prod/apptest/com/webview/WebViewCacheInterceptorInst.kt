/*
 * Keeps one process-wide cache interceptor; init replaces it, and before init interceptRequest
 * returns null, so the WebView loads every request itself.
 */
package prod.apptest.com.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/** The process's one cache interceptor; answers null until init. */
object WebViewCacheInterceptorInst {
    private var interceptor: WebViewCacheInterceptor? = null

    /**
     * Returns the object itself, which is already the single instance.
     */
    fun getInstance() = this

    fun init(builder: WebViewCacheInterceptor.Builder) {
        interceptor = WebViewCacheInterceptor(builder)
    }

    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? = interceptor?.interceptRequest(request)
}
