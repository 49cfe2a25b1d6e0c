package idv.zijun.liao.zjlibrary.utility

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Shows [dialog] on the UI thread of [activity], so it may be called from any thread. Nothing is
 * shown once the activity is finishing.
 */
fun alert(activity: Activity, dialog: Dialog) {
    activity.runOnUiThread {
        // Checked when the posted block runs rather than when alert is called, since the activity
        // may finish in between.
        if (!activity.isFinishing) dialog.show()
    }
}

/**
 * Dismisses [dialog] on the UI thread of [activity], so it may be called from any thread.
 */
fun dismiss(activity: Activity, dialog: Dialog) {
    // Dismissing a dialog that is not showing does nothing.
    activity.runOnUiThread { dialog.dismiss() }
}

/**
 * Builds, without showing it, an AlertDialog titled [titleRes]; [block] adds the rest (view,
 * buttons) to its builder.
 */
fun alert(context: Context, titleRes: Int, block: AlertDialog.Builder.() -> Unit): AlertDialog {
    // create() builds the dialog without showing it, so it can be kept and shown later with the
    // Activity alert.
    return AlertDialog.Builder(context).setTitle(titleRes).apply(block).create()
}

/**
 * Builds, without showing it, an AlertDialog titled [titleRes] with the message [messageRes];
 * [block], if given, adds the rest (buttons, cancelable) to its builder.
 */
fun alert(
    context: Context,
    titleRes: Int,
    messageRes: Int,
    block: AlertDialog.Builder.() -> Unit = {}
): AlertDialog {
    return AlertDialog.Builder(context).setTitle(titleRes).setMessage(messageRes).apply(block).create()
}

/**
 * The same as alert(this, titleRes, messageRes, block).
 */
@JvmName("alertOn")
fun Context.alert(titleRes: Int, messageRes: Int, block: AlertDialog.Builder.() -> Unit): AlertDialog {
    return alert(this, titleRes, messageRes, block)
}
