/*
 * Finds a working site from a list of lines. It waits on the latch, fetches the line list from the
 * route API and saves it, or else reads the saved list, then probes each line's page in order. The
 * screen's request runs on executor and hands its answer back through callbackExecutor.
 */
package request

import com.google.gson.Gson
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import tasks.TaskExecutors
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch

/**
 * Multi line: merchant_url (else backupDomain) is the route API, answering a JSON array of lines; without
 * an answer the list saved before is used. The answer is the first line whose page answers.
 */
class MultiLineRequest(activity: X5_Activity, private val latch: CountDownLatch?) {
    val activityRef = WeakReference(activity)

    fun request(): String? {
        // This blocks the calling thread until the latch reaches zero; a null latch means no wait.
        latch?.await()
        val app = AppTestApp.instance
        val fetched = httpGet(AppTestApp.merchantUrl) ?: httpGet(AppTestApp.backupDomain)
        val lines = if (fetched != null) {
            Gson().fromJson(fetched, Array<String>::class.java).toList().also { app.saveList(it) }
        } else {
            // prefs must be set. If nothing was saved, Gson returns null for the null string, and
            // the line list becomes empty.
            Gson().fromJson(app.prefs!!.getString(AppTestApp.cacheRouteKey, null), Array<String>::class.java)
                ?.toList().orEmpty()
        }
        return lines.firstOrNull { httpGet("$it/m/index.html") != null }
    }

    companion object {
        val executor = TaskExecutors.shared
        val callbackExecutor = TaskExecutors.main
    }
}
