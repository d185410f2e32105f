/*
 * Picks the site URL itself after checking that it answers, trying merchantUrl before backupDomain
 * and waiting on the latch first.
 */
package request

import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import tasks.TaskExecutors
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch

/** Single line: the site is merchant_url itself, else backupDomain, whichever answers. */
class SingleLineRequest(activity: X5_Activity, private val latch: CountDownLatch?) {
    val activityRef = WeakReference(activity)

    fun request(): String? {
        latch?.await()
        // A null URL fails httpGet at once, so an unset merchantUrl falls through to backupDomain,
        // and the result is null when neither answers.
        return AppTestApp.merchantUrl.takeIf { httpGet(it) != null }
            ?: AppTestApp.backupDomain.takeIf { httpGet(it) != null }
    }

    companion object {
        val executor = TaskExecutors.shared
        val callbackExecutor = TaskExecutors.main
    }
}
