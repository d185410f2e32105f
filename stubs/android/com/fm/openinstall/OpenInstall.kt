// Stand-in for the install-attribution service (not served by any registry): only the calls the app makes.
// It holds no install data unless a test sets installData.
package com.fm.openinstall

import android.content.Context
import android.os.Handler
import android.os.Looper

object OpenInstall {
    /** The install data the service would report; none by default. */
    var installData: Map<String, String>? = null

    fun interface InstallListener {
        fun onInstall(data: Map<String, String>?)
    }

    fun preInit(context: Context) {}

    /**
     * Does nothing in this stub, unlike OpenInstall, whose init sets up the SDK.
     */
    fun init(context: Context) {}

    /** Calls [listener] back on the main thread with the install data. */
    fun getInstall(listener: InstallListener) {
        val data = installData
        Handler(Looper.getMainLooper()).post { listener.onInstall(data) }
    }
}
