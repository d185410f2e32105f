/*
 * Dismisses the activity's loading indicator when run; it touches views, so it must run on the
 * main thread.
 */
package web

/** Id 4: takes the loading indicator down. */
class UiAction(val activity: BaseWebActivity, val id: Int) : Runnable {
    override fun run() {
        activity.loadingIndicator.dismiss()
    }
}
