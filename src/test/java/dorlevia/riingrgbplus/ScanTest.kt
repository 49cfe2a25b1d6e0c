package dorlevia.riingrgbplus

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import dorlevia.riingrgbplus.ScanActivity.ScannedDevice
import dorlevia.riingrgbplus.tool.IpScanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import standin.PcStandIn
import standin.UpdateStandIn
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val stop = ArrayList<() -> Unit>()

    @After
    fun tearDown() = stop.forEach { it() }

    private fun pc(pc: PcStandIn) = pc.also { it.start(); stop += it::stop }

    private fun scanScreen() = Robolectric.buildActivity(ScanActivity::class.java).setup().get()

    /**
     * Preferences file named after the app_name string, the one the activities read and write.
     */
    private fun prefs(a: Context) = a.getSharedPreferences(a.getString(R.string.app_name), Context.MODE_PRIVATE)

    /** Waits for the activity [a] starts next. */
    private fun started(a: ScanActivity): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is captured
        // inside the loop.
        waitFor { intent = shadowOf(a).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Types [ip] in the address field and taps connect. */
    private fun connect(a: ScanActivity, ip: String = "127.0.0.1") {
        a.findViewById<EditText>(R.id.address).setText(ip)
        a.findViewById<View>(R.id.connect).performClick()
    }

    /** The rows the list shows, "name ip", sorted. */
    private fun rows(a: ScanActivity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        val exactly = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
        // A RecyclerView creates no child rows until it is measured and laid out, so an exact
        // 1080×1920 pass is forced first.
        rv.measure(exactly(1080), exactly(1920))
        rv.layout(0, 0, 1080, 1920)
        // Sorted so that the order in which sweep replies arrived does not matter.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map {
            "${it.findViewById<TextView>(R.id.name).text} ${it.findViewById<TextView>(R.id.ip).text}"
        }.sorted()
    }

    private fun netErrorShown(a: ScanActivity): Boolean {
        // Throws if no dialog has been shown yet or if the latest one is not an AlertDialog.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        return d.isShowing && d.findViewById<TextView>(android.R.id.message)?.text == a.getString(R.string.str_t47)
    }

    @Test
    fun start() {
        val a = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        // Nothing is started at 900 ms but ScanActivity is at 1000 ms, so the splash delay lies in
        // that range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(a).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(ScanActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertTrue(prefs(a).contains("opv_height") && prefs(a).contains("nav"))
    }

    @Test
    fun findPcsOnWifi() {
        val local = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && it.isSiteLocalAddress }.map { it.hostAddress!! }
        assertTrue("sweep refused, private addresses outside 192.168.77.0/24: $local",
            local.isNotEmpty() && local.all { it.startsWith("192.168.77.") })
        pc(PcStandIn("192.168.77.1", name = "Alpha"))
        val beta = pc(PcStandIn("192.168.77.2", name = "Beta"))
        val screen = Robolectric.buildActivity(ScanActivity::class.java).setup()
        val a = screen.get()
        val network = ShadowNetwork.newInstance(1)
        val callbacks = shadowOf(a.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // Announcing a fake network to every registered callback starts the sweep and its progress
        // dialog.
        callbacks.forEach { it.onAvailable(network) }
        assertTrue(a.dialogProgress.isShowing)
        // Up to 20 seconds, advancing the main looper 500 ms per round, until the scan flag
        // clears.
        val swept = { waitFor(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); !a.scanning } }
        swept()
        assertEquals(listOf("Alpha 192.168.77.1", "Beta 192.168.77.2"), rows(a))
        assertFalse(a.dialogProgress.isShowing)

        // With Beta stopped, a rescan must drop its row rather than keep the stale result.
        beta.stop()
        a.findViewById<View>(R.id.rescan).performClick()
        assertTrue(a.scanning)
        swept()
        assertEquals(listOf("Alpha 192.168.77.1"), rows(a))

        // A lost network must bring up the str_t47 network error dialog.
        callbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(netErrorShown(a))
        // Leaving the screen stops its Wi-Fi callback.
        screen.destroy()
        assertTrue(shadowOf(a.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test
    fun connectByAddress() {
        pc(PcStandIn())
        val a = scanScreen()
        connect(a)
        val intent = started(a)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("127.0.0.1", intent.getStringExtra("ip"))
        assertEquals("127.0.0.1", prefs(a).getString("saved_ip", null))
        // A fresh scan screen pre-fills the address field from saved_ip.
        assertEquals("127.0.0.1", scanScreen().findViewById<EditText>(R.id.address).text.toString())
    }

    @Test
    fun choosePc() {
        pc(PcStandIn(name = "Desk", key = "abcd"))
        val a = scanScreen()
        connect(a)
        waitFor { a.dialogPassword.isShowing }
        assertEquals("Desk", a.dialogPassword.findViewById<TextView>(R.id.deviceName)!!.text.toString())
        val ok = a.dialogPassword.getButton(AlertDialog.BUTTON_POSITIVE)
        // With a four-character key, OK stays disabled at three characters and is enabled at four,
        // even for the wrong key "abce".
        assertFalse(ok.isEnabled)
        a.pwdEdit.setText("abc")
        assertFalse(ok.isEnabled)
        a.pwdEdit.setText("abce")
        assertTrue(ok.isEnabled)
        ok.performClick()
        // A wrong key shows the wrong_password error, keeps the dialog open and starts nothing.
        assertEquals(a.getString(R.string.wrong_password), a.pwdHint.error)
        assertTrue(a.dialogPassword.isShowing)
        assertNull(shadowOf(a).nextStartedActivity)
        a.pwdEdit.setText("abcd")
        ok.performClick()
        assertEquals("127.0.0.1", started(a).getStringExtra("ip"))

        // A PC reporting version 1.2.0 gets the PC-update dialog and not the password dialog, even
        // though it has a key.
        pc(PcStandIn("127.0.0.2", key = "abcd", version = "1.2.0"))
        connect(a, "127.0.0.2")
        waitFor { a.dialogPcUpdate.isShowing }
        assertFalse(a.dialogPassword.isShowing)
    }

    @Test
    fun appUpdateCheck() {
        UpdateStandIn(8765, 18, "1.4.0").also { it.start(); stop += it::stop }
        val a = scanScreen()
        waitFor { a.dialogApUpdate.isShowing }
        assertEquals("1.4.0", a.pcVersion)
    }

    /** Empty reply rescans (here: Wi-Fi down, so the network error), no key opens MainActivity, a key asks for it. */
    @Test
    fun confirmResultBranches() {
        val a = scanScreen()
        val pc = ScannedDevice("10.0.0.5", "Desk", "abcd", "1.3.905")
        // A reply with a non-empty key after the second "!" opens the password dialog.
        ConfirmResult(a, pc, "TtRainbowFan#Ver.1.3.905!Desk!abcd").run()
        assertTrue(a.dialogPassword.isShowing)
        ConfirmResult(a, pc, "").run()
        assertTrue(netErrorShown(a))
        assertNull(shadowOf(a).nextStartedActivity)
        // An empty key field, or no key field at all, opens MainActivity directly with the
        // device's address.
        for (reply in listOf("TtRainbowFan#Ver.1.3.905!Desk!", "TtRainbowFan#Ver.1.3.905!Desk")) {
            ConfirmResult(a, pc, reply).run()
            assertEquals(reply, "10.0.0.5", shadowOf(a).nextStartedActivity?.getStringExtra("ip"))
        }
    }

    /** Which PC program versions count as older than pcVersion 1.3.905 (older ones get the PC-update dialog). */
    @Test
    fun versionComparison() {
        val a = scanScreen()
        // "1.10.0" is not older while "1.2.999" is, so parts are compared as numbers, not as text;
        // "1.3" is not older, but "1.2" is.
        val cases = listOf("0.9.999" to true, "1.2.999" to true, "1.3.904" to true, "1.3.905" to false,
            "1.3" to false, "1.2" to true, "2.0.0" to false, "1.10.0" to false)
        for ((ver, older) in cases) {
            // Dismissed before each case, so isShowing reflects only that case.
            a.dialogPcUpdate.dismiss()
            // An address that isn't IPv4, so a version passed on is probed without any network.
            a.login(ScannedDevice("none", "PC", "", ver))
            assertEquals(ver, older, a.dialogPcUpdate.isShowing)
        }
    }

    @Test
    fun ipScannerProbe() {
        pc(PcStandIn())
        // No-op callbacks let scan() be called on its own, outside a sweep.
        val scanner = object : IpScanner() {
            override fun start() {}
            override fun result(ip: String, data: String) {}
            override fun finish() {}
        }
        assertEquals("TtRainbowFan#Ver.1.3.905!PC!&", scanner.scan("127.0.0.1", 5489))
        assertEquals("", scanner.scan("127.0.0.1", 5490))
        assertEquals("", scanner.scan("localhost", 5489))
    }
}
