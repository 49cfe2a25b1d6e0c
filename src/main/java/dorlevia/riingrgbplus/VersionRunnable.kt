package dorlevia.riingrgbplus

import android.util.Log
import idv.zijun.liao.zjlibrary.utility.alert
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Asks the update server (R.string.update_server) for the newest versions of projectID:
 * `GET <update_server>?project=<projectID>` answers `{"ap":<app version>,"pc":"<PC program version>"}`.
 * A newer app shows dialogApUpdate; the PC version replaces pcVersion. Any failure changes nothing.
 */
internal class VersionRunnable(private val activity: ScanActivity): Runnable {
    override fun run() {
        try {
            val url = URL(activity.getString(R.string.update_server) +
                    "?project=" + URLEncoder.encode(activity.projectID, "UTF-8"))
            val connection = url.openConnection() as HttpURLConnection
            // Three seconds each for connecting and reading, so a silent server gives up quickly.
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            val reply = try {
                // Reads the whole body as text. disconnect runs even when reading throws.
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            val json = JSONObject(reply)
            // getInt and getString throw on a missing or mistyped key, which lands in the catch
            // and changes nothing.
            val ap = json.getInt("ap")
            val pc = json.getString("pc")
            // Posted: this thread starts before onCreate has built the dialogs.
            activity.runOnUiThread {
                activity.pcVersion = pc
                if (ap > activity.apVersion) alert(activity, activity.dialogApUpdate)
            }
        } catch (e: Exception) {
            Log.d(activity.tag, "version check: $e")
        }
    }
}
