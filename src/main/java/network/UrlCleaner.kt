/*
 * Holds the shared user agent and strips fragments, and queries when asked, from URLs.
 */
package network

object UrlCleaner {
    /** Built by AppTestApp.onCreate; the WebView and the line requests send it. */
    var userAgent: String? = null

    /** The URL without its `#fragment` and, when [dropQuery] is true, without its `?query`. */
    fun getCleanURL(url: String, dropQuery: Boolean): String {
        var clean = url.substringBefore('#')
        if (dropQuery) {
            clean = clean.substringBefore('?')
        }
        return clean
    }
}
