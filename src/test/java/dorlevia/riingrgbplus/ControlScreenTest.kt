package dorlevia.riingrgbplus

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import dorlevia.riingrgbplus.thermaltake.fragments.DeviceFragment
import dorlevia.riingrgbplus.thermaltake.fragments.DeviceNoneFragment
import dorlevia.riingrgbplus.thermaltake.fragments.FanCtrlFragment
import dorlevia.riingrgbplus.thermaltake.fragments.OldCtrlFragment
import dorlevia.riingrgbplus.thermaltake.fragments.RamCtrlFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.PcStandIn
import java.time.Duration

/**
 * The control screen, device picking, profiles and analytics, against the PC stand-in on
 * 127.0.0.1:5489.
 */
@RunWith(RobolectricTestRunner::class)
class ControlScreenTest {

    /**
     * Replaced by connected(); this first instance gives stop() something to stop when a test
     * never connects.
     */
    private var pc = PcStandIn()

    @After
    fun stop() = stopControlScreens(pc)

    /** Starts the PC stand-in and the control screen, and waits until the boxes reply is shown. */
    private fun connected(boxes: String = PcStandIn.DEFAULT_BOXES, name: String = "ALL"): MainActivity {
        // The PC starts first so the screen's first command 0 gets this reply.
        pc = PcStandIn(boxes = JSONObject(boxes)).apply { start() }
        val a = controlScreen().get()
        waitFor { a.findViewById<TextView>(R.id.deviceName).text == name }
        return a
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)

    /** The shown picker's first column (device or effect picker; only one is shown at a time). */
    private fun MainActivity.column() = findViewById<ViewGroup>(android.R.id.content).findViewById<NumberPicker>(R.id.options1)

    /** Picks row [i] of the shown picker's first column and taps OK. */
    private fun MainActivity.choose(i: Int) {
        column().value = i
        findViewById<ViewGroup>(android.R.id.content).findViewById<View>(R.id.tv_ok).performClick()
        waitFor { true }
    }

    private fun MainActivity.devices(): List<String> {
        text(R.id.deviceName).performClick()
        return column().displayedValues.toList()
                .also { findViewById<ViewGroup>(android.R.id.content).findViewById<View>(R.id.tv_cancel).performClick() }
    }

    /** Lets the drawer's slide run: time passes and frames are drawn. */
    private fun MainActivity.frames() = repeat(4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragment)

    @Test
    fun controlScreen_showsBoxes_selects_refreshes_andClosesOnLostConnection() {
        val a = connected()
        // Connecting sends exactly one command 0.
        assertEquals(1, pc.commands(0).size)
        assertEquals(listOf("ALL", "Dorlevia", "Fan 12 LED", "Dual Ring Fan", "TOUGHRAM"), a.devices())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ramButton).visibility)

        // Deselecting the fan box leaves the old fans and the memory: no "ALL", the old fans first.
        a.findViewById<View>(R.id.c1).performClick()
        waitFor { a.text(R.id.deviceName).text == "Dorlevia" }
        // A deselected slot's label turns black; selected slots stay white.
        assertEquals(0xFF000000.toInt(), a.text(R.id.t1).currentTextColor)
        assertEquals(listOf("Dorlevia", "TOUGHRAM"), a.devices())
        // Slot 3 holds no box: tapping it changes nothing.
        a.findViewById<View>(R.id.c3).performClick()
        assertEquals(0xFFFFFFFF.toInt(), a.text(R.id.t3).currentTextColor)
        assertEquals(listOf("Dorlevia", "TOUGHRAM"), a.devices())

        // Refresh asks again; the reply selects every box again.
        a.findViewById<View>(R.id.refreshButton).performClick()
        // Refresh sends a second command 0.
        waitFor { pc.commands(0).size == 2 && a.text(R.id.deviceName).text == "ALL" }
        assertEquals(0xFFFFFFFF.toInt(), a.text(R.id.t1).currentTextColor)

        // The drawer opens from the toolbar's button and back closes it.
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        a.frames()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        a.onBackPressed()
        a.frames()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Back closed the drawer rather than finishing the activity.
        assertFalse(a.isFinishing)

        // Closing the PC's side of the socket must raise the str_t30 dialog; its OK button
        // finishes the activity.
        pc.closeClients()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.str_t30), dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.isFinishing }
    }

    @Test
    fun devicePicker_showsEachKindsFragment() {
        val a = connected()
        assertTrue(a.shown() is FanCtrlFragment)
        // Rows of the default device list: 1 is the old fans, 3 the dual ring fan, 4 the memory.
        mapOf(1 to OldCtrlFragment::class, 4 to RamCtrlFragment::class, 3 to FanCtrlFragment::class).forEach { (i, kind) ->
            a.text(R.id.deviceName).performClick()
            val name = a.column().displayedValues[i]
            a.choose(i)
            waitFor { kind.isInstance(a.shown()) }
            assertEquals(name, (a.shown() as DeviceFragment).device.name)
            assertEquals(name, a.text(R.id.deviceName).text)
        }
    }

    /**
     * A reply with a fan box, a box of old fans and a box of an unknown type, and no memory box:
     * the old fans are flagged only by boxNum(), "Dorlevia" does not count towards "ALL", the
     * memory button hides, and with no box selected the placeholder shows.
     */
    @Test
    fun boxesReply_flagsBoxes_countsDevices_andShowsNoneWithoutBoxes() {
        val a = connected("""{"Boxes":[{"Index":0,"BoxType":1,"Profile":0,"Devices":[1,-1,-1,-1,-1]},
            {"Index":2,"BoxType":2,"Profile":0,"Devices":[0,0,-1]},{"Index":4,"BoxType":9,"Devices":[1]}]}""", "Dorlevia")
        assertEquals(listOf("Dorlevia", "Fan 12 LED"), a.devices())
        assertEquals(View.GONE, a.findViewById<View>(R.id.ramButton).visibility)
        // boxNum has one digit per slot, 16 in all. Old fans sit in slot 2, and boxNum(1) marks
        // the fan box in slot 0. The type-9 box in slot 4 is in neither.
        assertEquals("0010000000000000", a.boxNum())
        assertEquals("1000000000000000", a.boxNum(1))
        assertTrue(a.on(0) && a.on(1) && !a.on(2))
        assertTrue(a.on(1, 0) && !a.on(1, 1) && !a.on(0, 0) && !a.on(18, 0))

        a.findViewById<View>(R.id.c1).performClick()
        waitFor { true }
        // Deselecting c1 clears slot 0 from the fan mask and removes "Fan 12 LED" from the list.
        assertEquals("0000000000000000", a.boxNum(1))
        assertEquals(listOf("Dorlevia"), a.devices())
        // With slot 2 also deselected no box remains, so the placeholder fragment shows.
        a.findViewById<View>(R.id.c3).performClick()
        waitFor { a.shown() is DeviceNoneFragment }
        assertFalse(a.on(0))
    }

    @Test
    fun profiles_reachThePc_asCommand5ForFans_and9ForOldFans() {
        val a = connected()
        a.text(R.id.deviceName).performClick()
        // Row 2 is "Fan 12 LED".
        a.choose(2)
        waitFor { a.text(R.id.deviceName).text == "Fan 12 LED" }
        a.findViewById<View>(R.id.p2).performClick()
        waitFor { pc.commands(5).isNotEmpty() }
        val fan = pc.commands(5).single().getJSONObject("Data")
        // The profile goes as a string; BoxNum marks the first slot only.
        assertEquals("2", fan.getString("Profile"))
        assertEquals(1, fan.getInt("FanType"))
        assertEquals("1000000000000000", fan.getString("BoxNum"))

        a.text(R.id.deviceName).performClick()
        a.choose(1)
        waitFor { a.shown() is OldCtrlFragment }
        a.findViewById<View>(R.id.p3).performClick()
        waitFor { pc.commands(9).isNotEmpty() }
        val old = pc.commands(9).single()
        // Command 9 carries DeviceType 0, and its BoxNum marks the second slot.
        assertEquals(0, old.getInt("DeviceType"))
        assertEquals("3", old.getJSONObject("Data").getString("Profile"))
        assertEquals("0100000000000000", old.getJSONObject("Data").getString("BoxNum"))
    }

    @Test
    fun effectChoice_isLogged_andReachesThePc() {
        val a = connected()
        a.findViewById<View>(R.id.controlPanel).performClick()
        // Row 1 is Spectrum, and its LightMode is sent as "1".
        assertEquals("Spectrum", a.column().displayedValues[1])
        a.choose(1)
        waitFor { pc.commands(1).isNotEmpty() }
        assertEquals("1", pc.commands(1).single().getJSONObject("Data").getString("LightMode"))
        // ShadowLog captures the analytics call; the expected message must match exactly.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any {
            it.msg == "select_content {content_type=effect, item_id=effect_spectrum, item_name=effect_spectrum}"
        })
    }
}
