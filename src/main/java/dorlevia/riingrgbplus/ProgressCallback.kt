package dorlevia.riingrgbplus

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * The progress dialog's builder block: shows the progress view.
 */
internal class ProgressCallback(private val view: View): (AlertDialog.Builder) -> Unit {
    override fun invoke(builder: AlertDialog.Builder) {
        // The view must not already have a parent when the dialog shows it.
        builder.setView(view)
    }
}
