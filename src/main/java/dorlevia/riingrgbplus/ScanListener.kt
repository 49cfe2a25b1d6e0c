package dorlevia.riingrgbplus

import dorlevia.riingrgbplus.ScanActivity.ScannedDevice
import dorlevia.riingrgbplus.tool.IpScanner
import idv.zijun.liao.zjlibrary.utility.alert
import idv.zijun.liao.zjlibrary.utility.dismiss

/**
 * The scanner ScanActivity sweeps the network with: lists each PC that greets, with the progress
 * dialog up while the sweep runs.
 */
internal class ScanListener(private val activity: ScanActivity) : IpScanner() {

    override fun start() {
        activity.scanning = true
        alert(activity, activity.dialogProgress)
    }

    /**
     * Called on a pool thread; the list is changed on the UI thread.
     */
    override fun result(ip: String, data: String) {
        // Replies that are not greetings are dropped here on the pool thread, before any UI work.
        val scannedDevice = parse(ip, data) ?: return
        activity.runOnUiThread {
            activity.devices.add(scannedDevice)
            activity.adapter.notifyDataSetChanged()
        }
    }

    override fun finish() {
        activity.scanning = false
        dismiss(activity, activity.dialogProgress)
    }

    companion object {
        private const val GREETING = "TtRainbowFan#Ver."

        /**
         * Reads a PC's greeting `TtRainbowFan#Ver.<version>!<name>!<key>` (a trailing "&" allowed),
         * split as ConfirmResult splits it. Returns null for anything that is not a greeting.
         */
        fun parse(ip: String, data: String): ScannedDevice? {
            if (!data.startsWith(GREETING)) return null
            // Every "&" is removed, not only a trailing one. Example:
            // "TtRainbowFan#Ver.1.3.905!PC!" splits into ["1.3.905", "PC", ""], so fields[0] is
            // the version.
            val fields = data.replace(GREETING, "").replace("&", "").split("!")
            // A missing name or key becomes empty instead of throwing.
            val name = fields.getOrElse(1) { "" }
            val key = fields.getOrElse(2) { "" }
            return ScannedDevice(ip, name, key, fields[0])
        }
    }
}
