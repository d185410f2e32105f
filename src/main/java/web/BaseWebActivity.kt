/*
 * Builds a screen around one WebView created in code. onCreate inflates the layout and puts the
 * WebView at the bottom of the container. It then routes every resource request through the shared
 * cache interceptor, sets up the loading indicator and decides on local page mode. Last, it passes
 * the current connectivity to loadContent, which each subclass implements. The hooks that
 * subclasses supply decide the title bar, full screen, back handling and dismissing the loading
 * indicator.
 */
package web

import android.app.Activity
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import loading.LoadingIndicator
import network.UrlCleaner
import prod.apptest.com.webview.WebViewCacheInterceptorInst

/** A screen that shows one WebView in the container [getViewId] of [getLayoutId]. */
abstract class BaseWebActivity : Activity() {
    val handler = Handler(Looper.getMainLooper())
    lateinit var webView: WebView
    lateinit var loadingIndicator: LoadingIndicator
    var localPageMode = false
    var launchUrl: String? = null

    abstract fun getLayoutId(): Int
    abstract fun getViewId(): Int
    abstract fun shouldUseLocalPage(): Boolean
    abstract fun isTitleBarEnabled(): Boolean
    abstract fun isFullScreenEnabled(): Boolean
    abstract fun isNetworkRequired(): Boolean
    abstract fun isSwipeRefreshEnabled(): Boolean
    abstract fun isBackEnabled(): Boolean
    abstract fun isLoadingVisible(): Boolean
    abstract fun loadContent(isNetworkConnected: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // The layout must contain the container id, or creation fails here.
        val container = findViewById<ViewGroup>(getViewId())!!
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A null or empty user agent makes the WebView fall back to its default one.
        webView.settings.userAgentString = UrlCleaner.userAgent
        webView.webViewClient = object : WebViewClient() {
            // The WebView calls this off the UI thread, so the interceptor's blocking network call
            // does not freeze the screen. A null answer lets the WebView load the request
            // normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                WebViewCacheInterceptorInst.getInstance().interceptRequest(request)

            override fun onPageFinished(view: WebView, url: String?) {
                // This can fire more than once for one load, which is harmless because dismiss
                // skips hidden views.
                if (isLoadingVisible()) loadingIndicator.dismiss()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                if (isTitleBarEnabled()) setTitle(title)
            }
        }
        // Index 0 puts the WebView beneath the container's other children, so the loading views
        // stay drawn on top of it.
        container.addView(webView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        loadingIndicator = LoadingIndicator(container)
        // Orientation is checked only once, here at creation.
        if (isFullScreenEnabled() && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        localPageMode = shouldUseLocalPage()
        // Local page mode loads the bundled page before loadContent runs.
        if (localPageMode) loadLaunchUrl()
        // activeNetworkInfo is null when there is no network, which passes false to loadContent.
        val network = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        loadContent(network != null && network.isConnected)
    }

    /** The bundled local page in local page mode, else [launchUrl]. */
    fun loadLaunchUrl() {
        // Outside local page mode, launchUrl must already be set, or this throws.
        webView.loadUrl(if (localPageMode) LOCAL_PAGE else launchUrl!!)
    }

    fun updateLayout() {
        findViewById<ViewGroup>(getViewId())!!.requestLayout()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When back is enabled and the web history has an earlier page, back goes there; otherwise
        // the default handling finishes the screen.
        if (isBackEnabled() && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        const val LOCAL_PAGE = "file:///android_asset/index.html"
    }
}
