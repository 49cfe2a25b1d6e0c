package dorlevia.riingrgbplus

import dorlevia.riingrgbplus.ScanActivity.ScannedDevice

/**
 * Runs on a worker thread: probes the device on 5489 and hands the reply ("" when none) to
 * ConfirmResult on the UI thread.
 */
internal class ConfirmTask(private val activity: ScanActivity,
                           private val scannedDevice: ScannedDevice): Runnable {
    override fun run() {
        // scan blocks on the network, so it runs on this worker thread and posts its result back.
        val reply = activity.scanner.scan(scannedDevice.ip, 5489)
        activity.runOnUiThread(ConfirmResult(activity, scannedDevice, reply))
    }
}
