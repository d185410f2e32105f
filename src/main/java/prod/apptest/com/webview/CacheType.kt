/*
 * Chooses whether the WebView cache obeys or overrides the server's caching headers.
 */
package prod.apptest.com.webview

enum class CacheType {
    /** Store cached extensions whatever the server's cache headers say. */
    FORCE,
    /** Follow the server's cache headers. */
    NORMAL
}
