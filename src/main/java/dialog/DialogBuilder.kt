/*
 * Turns the fields of its DialogParams into a platform AlertDialog: callers fill params first,
 * then call create, which reads each field once at that moment.
 */
package dialog

import alert.DialogParams
import android.app.AlertDialog
import android.content.Context

class DialogBuilder(context: Context) {
    val params = DialogParams(context)

    fun create(): AlertDialog = AlertDialog.Builder(params.context)
        .setIcon(params.iconId)
        .setTitle(params.title)
        .setMessage(params.message)
        .setCancelable(params.cancelable)
        .setPositiveButton(params.positiveText, params.positiveListener)
        .create()
}
