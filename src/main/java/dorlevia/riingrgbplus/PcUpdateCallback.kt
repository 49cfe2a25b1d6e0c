package dorlevia.riingrgbplus

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * The PC-update dialog's OK button, which closes it.
 */
internal object PcUpdateCallback: (AlertDialog.Builder) -> Unit {
    override fun invoke(builder: AlertDialog.Builder) {
        // A single button that closes the dialog and changes nothing else.
        builder.setPositiveButton(R.string.str_t20) { di: DialogInterface, _: Int ->
            di.dismiss()
        }
    }
}
