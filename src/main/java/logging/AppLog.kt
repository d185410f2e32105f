/*
 * Sends info, error and debug messages to android.util.Log under one tag that callers can change.
 */
package logging

import android.util.Log

/** The app's log: every call goes to android.util.Log under [tag]. */
object AppLog {
    var tag = "AppLog"

    /** Fills each `{}` in [format] with the next of [args]. */
    fun info(format: String, vararg args: Any?) {
        // Example: info("a {} b {}", 1) gives "a 1 b {}". Placeholders beyond the arguments stay
        // as literal text, and arguments beyond the placeholders are dropped.
        val sb = StringBuilder()
        var start = 0
        for (arg in args) {
            val at = format.indexOf("{}", start)
            if (at == -1) break
            sb.append(format, start, at).append(arg)
            start = at + 2
        }
        Log.i(tag, sb.append(format, start, format.length).toString())
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }

    fun log(message: String) {
        Log.d(tag, message)
    }
}
