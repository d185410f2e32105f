/*
 * Keeps a changeable set of file extensions whose resources the WebView cache handles.
 */
package prod.apptest.com.webview.config

/** The file extensions whose resources the WebView cache stores. */
class CacheExtensionConfig {
    /**
     * Entries are stored lowercase, and isCached lowercases its argument too, so "PNG" matches
     * "png" and a duplicate add changes nothing.
     */
    private val extensions = hashSetOf(
        "js", "css", "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "svg",
        "woff", "woff2", "ttf", "otf", "eot", "mp3", "mp4", "ogg", "wav", "webm",
        "html", "htm", "swf"
    )

    fun addExtension(extension: String): CacheExtensionConfig {
        extensions.add(extension.lowercase())
        return this
    }

    fun removeExtension(extension: String): CacheExtensionConfig {
        extensions.remove(extension.lowercase())
        return this
    }

    fun isCached(extension: String): Boolean = extension.lowercase() in extensions
}
