/*
 * Receives a line request's outcome on the callback executor and always passes it to the
 * activity's loadUrl along with the latch.
 */
package web

import logging.AppLog
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import java.util.concurrent.CountDownLatch
import java.util.function.BiConsumer

/** Hands a line request's answer (null after an error) to the screen; id 1 keeps a found line. */
class RequestCallback(val activity: X5_Activity, val latch: CountDownLatch?, val id: Int) : BiConsumer<String?, Throwable?> {
    override fun accept(answer: String?, error: Throwable?) {
        // After an error the answer is null, and it still goes to loadUrl, so the screen reacts to
        // the failure.
        if (error != null) AppLog.error("line request failed", error)
        // Only a found line is saved; a null answer leaves the saved last URL as it was.
        if (id == 1 && answer != null) {
            AppTestApp.instance.saveLastUrl(answer, true)
        }
        activity.loadUrl(answer, latch)
    }
}
