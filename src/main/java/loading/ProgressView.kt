/*
 * A ProgressBar whose indeterminate mode follows setDrawDynamic: true spins with no set value, and
 * false shows the set progress.
 */
package loading

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The loading spinner; it spins while drawing dynamically. */
class ProgressView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    fun setDrawDynamic(dynamic: Boolean) {
        isIndeterminate = dynamic
    }
}
