package dorlevia.riingrgbplus

import androidx.appcompat.app.AlertDialog
import dorlevia.riingrgbplus.ScanActivity.ScannedDevice
import idv.zijun.liao.zjlibrary.utility.alert

/**
 * Asks for the device's key: the right one opens the PC through next(ip), a wrong one shows an
 * error and keeps the dialog open.
 */
internal class ShowPwdDialogRunnable(private val activity: ScanActivity,
                                     private val scannedDevice: ScannedDevice): Runnable {
    override fun run() {
        activity.pwdName.text = scannedDevice.name
        // Cleared on each run, because one dialog serves every device.
        activity.pwdEdit.setText("")
        activity.pwdHint.error = null
        // The OK button exists only once the dialog is shown. Its own click listener replaces the
        // dialog's, which would dismiss on any key.
        activity.dialogPassword.setOnShowListener {
            // Set again on each run, so the check always compares against the current device's
            // key.
            activity.dialogPassword.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                // Enabled by ScanActivity's watcher at four characters.
                isEnabled = false
                setOnClickListener {
                    if (activity.pwdEdit.text.toString() == scannedDevice.password) {
                        // The dialog is not dismissed here; the right key goes straight on to
                        // next().
                        activity.next(scannedDevice.ip)
                    } else {
                        activity.pwdHint.error = activity.getString(R.string.wrong_password)
                    }
                }
            }
        }
        alert(activity, activity.dialogPassword)
    }
}
