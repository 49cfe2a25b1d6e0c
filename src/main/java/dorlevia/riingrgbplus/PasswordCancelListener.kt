package dorlevia.riingrgbplus

import android.content.DialogInterface

/**
 * The password dialog's cancel button: closes the dialog.
 */
internal object PasswordCancelListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The interface allows a null dialog; then nothing happens.
        dialog?.dismiss()
    }
}
