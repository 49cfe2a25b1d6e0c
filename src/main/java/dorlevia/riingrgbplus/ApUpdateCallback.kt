/*
 * Applied to the update dialog's builder before the dialog is created, so both click handlers are
 * fixed when it shows: one leaves for the store listing, the other only dismisses.
 */
package dorlevia.riingrgbplus

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

/**
 * The app-update dialog's buttons: update opens the app's store page, later closes the dialog.
 */
internal class ApUpdateCallback(private val activity: ScanActivity): (AlertDialog.Builder) -> Unit {
    override fun invoke(builder: AlertDialog.Builder) {
        builder.setPositiveButton(R.string.str_t20) { di: DialogInterface, _: Int ->
            activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                // The listing id is the running package name, not a fixed string.
                data = Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")
            })
            di.dismiss()
        }
        builder.setNegativeButton(R.string.str_t21) { di: DialogInterface, _: Int ->
            di.dismiss()
        }
    }
}
