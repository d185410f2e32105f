/*
 * Controls the spinner and message views that lie inside a web container while content loads. The
 * constructor finds both views, prepare hides them, applyStyle sizes the spinner and dismiss fades
 * out whichever is showing. The one fade instance is shared, so prepare's cancel also stops a fade
 * that an earlier dismiss started.
 */
package loading

import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.TextView
import prod.apptest.com.R

/** The spinner and message that lie over the web container while a page loads. */
class LoadingIndicator(container: ViewGroup) {
    /**
     * Both ids must exist in the container, or construction throws at once.
     */
    val progressView: ProgressView = container.findViewById(R.id.loadingProgress)!!
    val messageView: TextView = container.findViewById(R.id.loadingMessage)!!
    var style = 1L
    var message: String? = null
    var drawDynamic = true

    /** The fade that takes the indicator down. */
    val animation = AlphaAnimation(1f, 0f).apply { duration = 300 }

    fun prepare() {
        animation.cancel()
        progressView.visibility = View.GONE
        messageView.visibility = View.GONE
    }

    /** Style 2 is a large spinner, any other a small one. */
    fun applyStyle() {
        // The size is in dp turned into pixels. Example: at density 2.0, style 2 gives 2.0 × 76 =
        // 152 px a side and style 1 gives 64 px.
        val size = progressView.resources.displayMetrics.density * if (style == 2L) 76 else 32
        progressView.layoutParams.width = size.toInt()
        progressView.layoutParams.height = size.toInt()
        progressView.requestLayout()
    }

    /**
     * Views that are already hidden are skipped, so calling this again, as repeated page-finished
     * events do, starts no second fade.
     */
    fun dismiss() {
        for (view in listOf(progressView, messageView)) {
            if (view.visibility == View.VISIBLE) {
                view.startAnimation(animation)
                view.visibility = View.GONE
            }
        }
    }
}
