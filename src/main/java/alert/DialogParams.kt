/*
 * Holds the settings for one alert dialog; DialogBuilder.create copies every field into an
 * AlertDialog.Builder.
 */
package alert

import android.content.Context
import android.content.DialogInterface

class DialogParams(val context: Context) {
    var iconId = 0
    var title: CharSequence? = null
    var message: CharSequence? = null
    var cancelable = true
    var positiveText: CharSequence? = null
    var positiveListener: DialogInterface.OnClickListener? = null
}
