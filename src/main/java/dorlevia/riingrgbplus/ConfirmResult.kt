/*
 * Acts on a device's reply string for ScanActivity. An empty reply restarts the scan; otherwise
 * the reply's third field decides between opening the device by IP and asking for its password.
 */
package dorlevia.riingrgbplus

import dorlevia.riingrgbplus.ScanActivity.ScannedDevice

internal class ConfirmResult(private val activity: ScanActivity,
                             private val scannedDevice: ScannedDevice,
                             private val data: String): Runnable{
    override fun run() {
        when (data) {
            "" -> activity.scan()
            else -> {
                /*split data*/
                val fields = data.replace("TtRainbowFan#Ver.", "")
                    .replace("&", "").split("!")

                // For example, "a!b" or "a!b!" leave rwKey empty and call next with the device IP,
                // while "a!b!k" opens the password dialog.
                var rwKey = ""
                if (fields.size > 2) if (fields[2] != "&") rwKey = fields[2]

                when (rwKey) {
                    "", "&" -> {if (rwKey == "") activity.next(scannedDevice.ip) else activity.scan()}
                    else -> activity.showPwdDialog(scannedDevice)
                }
            }
        }
    }

}
