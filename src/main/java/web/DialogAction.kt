/*
 * Handles a dialog button click by clearing the activity's dialogShown flag and then starting the
 * line request again with the same latch.
 */
package web

import android.content.DialogInterface
import prod.apptest.com.activity.X5_Activity
import java.util.concurrent.CountDownLatch

/** Id 1: the retry dialog's button, which asks for a line again. */
class DialogAction(val activity: X5_Activity, val latch: CountDownLatch?, val id: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.dialogShown = false
        activity.requestLine(latch)
    }
}
