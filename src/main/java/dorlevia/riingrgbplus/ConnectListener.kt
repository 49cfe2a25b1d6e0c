package dorlevia.riingrgbplus

import android.view.View
import android.widget.EditText

/**
 * The connect button: stores the typed address as "saved_ip" and reaches it as a listed PC is
 * reached. No greeting (not an IPv4 address, or no answer) rescans, as ConfirmResult does for an
 * empty reply.
 */
internal class ConnectListener(private val activity: ScanActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        val ip = activity.findViewById<EditText>(R.id.address).text.toString()
        // Saved before the attempt, so the typed address is kept even when nothing answers.
        activity.preferences.edit().putString("saved_ip", ip).apply()
        // The probe blocks, so it runs on a new thread, and scan() or login() are called from it.
        Thread {
            val scannedDevice = ScanListener.parse(ip, activity.scanner.scan(ip, 5489))
            if (scannedDevice == null) activity.scan() else activity.login(scannedDevice)
        }.start()
    }
}
