package dorlevia.riingrgbplus

import android.util.Log
import dorlevia.riingrgbplus.ScanActivity.ScannedDevice
import idv.zijun.liao.zjlibrary.utility.alert

/**
 * Shows the PC-update dialog for a device whose PC program is older than ScanActivity.pcVersion.
 */
internal class ShowPcVersionRunnable(private val activity: ScanActivity,
                                     private val scannedDevice: ScannedDevice): Runnable {
    override fun run() {
        Log.d(activity.tag, "PC program ${scannedDevice.version} is older than ${activity.pcVersion}")
        // alert posts to the UI thread and skips a finishing activity, so this may run on any
        // thread.
        alert(activity, activity.dialogPcUpdate)
    }
}
