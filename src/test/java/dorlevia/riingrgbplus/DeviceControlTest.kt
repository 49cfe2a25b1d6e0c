/*
 * Drives the fan, memory and old-fan fragments on a phone-sized Robolectric screen, against pc,
 * whose commands(n) lists the commands of number n it has received. start() launches the control
 * screen and waits for the "ALL" fragment. Each test then opens a device through the picker with
 * open(), acts through clicks, touches or slides, and reads the resulting Data with sent(). sent()
 * compares counts before and after, so each assertion is tied to the command that action caused.
 * Reopening a device checks that the new fragment reads its state back from pc. statusReplies and
 * ramPickerLocks call fragment methods directly.
 */
package dorlevia.riingrgbplus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import dorlevia.riingrgbplus.thermaltake.DeviceFactory
import dorlevia.riingrgbplus.thermaltake.fragments.DeviceFragment
import dorlevia.riingrgbplus.thermaltake.fragments.FanCtrlFragment
import dorlevia.riingrgbplus.thermaltake.fragments.OldCtrlFragment
import dorlevia.riingrgbplus.thermaltake.fragments.RamCtrlFragment
import dorlevia.riingrgbplus.thermaltake.lights.LightMode
import idv.zijun.liao.zjlibrary.widget.CircleColorButton
import idv.zijun.liao.zjlibrary.widget.GradientSeekBar
import idv.zijun.liao.zjlibrary.widget.PaletteView
import idv.zijun.liao.zjlibrary.widget.PiePaletteView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PcStandIn
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

/** Fan, memory and old-fan control and the rules their fragments rest on, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeviceControlTest {

    /**
     * Started in start() before the screen is built.
     */
    private val pc = PcStandIn()
    private lateinit var a: MainActivity

    @Before
    fun start() {
        pc.start()
        a = controlScreen().get()
        // The "ALL" fragment appears once the boxes reply has been handled; opening devices relies
        // on that.
        waitFor { a.supportFragmentManager.findFragmentByTag("ALL") != null }
    }

    @After
    fun stop() = stopControlScreens(pc)

    @Test
    fun fanControl() {
        val f = open<FanCtrlFragment>("Fan 12 LED")
        waitFor { text(f, R.id.lightMode) == "Flow" }
        // Off goes out as command 1 with Status 1, addressed by BoxNum and FanNum.
        val off = sent(1) { click(f, R.id.offButton) }
        assertEquals(1, off.getInt("Status"))
        assertEquals("1000000000000000", off.getString("BoxNum"))
        assertEquals("10000", off.getString("FanNum"))
        assertEquals(1, off.getInt("FanType"))

        // Default goes out as command 4, with the same FanNum.
        assertEquals("10000", sent(4) { click(f, R.id.defaultButton) }.getString("FanNum"))

        // The effect picker: Full Color with one colour per LED.
        click(f, R.id.controlPanel)
        // Choosing Full Color sends LightMode 2 and ColorMode 0.
        val e = sent(1) { a.choose("Full Color") }
        assertEquals(listOf("2", "0"), listOf(e.getString("LightMode"), e.getString("ColorMode")))
        assertEquals("Full Color", text(f, R.id.lightMode))
        // A tap on the ring selects that LED's sector; the bar then sends its brightness.
        val ppv = f.requireView().findViewById<PiePaletteView>(R.id.ppv)
        // 95° at 0.85 of the radius lands on the ring in sector 3 (see pieTouches), which enables
        // the bar.
        touch(ppv, 95.0, 0.85f)
        val gsb = f.requireView().findViewById<GradientSeekBar>(R.id.gsb)
        assertTrue(gsb.isEnabled)
        var c = sent(2) { slide(gsb, 0.3f) }
        assertEquals(3, c.getInt("Bright"))
        // Position 3 of LED1 is set: the selected sector.
        assertEquals("000100000000000000", c.getString("LED1"))
        // A tap on the palette inside the ring colours the selected LED.
        c = sent(2) { touch(ppv, 90.0, 0.3f) }
        assertEquals("000100000000", c.getString("LED1"))
        // Rebuilt from the sent channels, for comparison with what a fresh fragment reads back.
        val color = Color.rgb(c.getInt("RColor"), c.getInt("GColor"), c.getInt("BColor"))

        // A fresh screen reads the effect and the LED colour back from the PC (command 3).
        val g = open<FanCtrlFragment>("Fan 12 LED")
        waitFor { text(g, R.id.lightMode) == "Full Color" }
        assertEquals(a.resources.getStringArray(R.array.color_mode)[0], text(g, R.id.colorMode))
        val sectors = g.requireView().findViewById<PiePaletteView>(R.id.ppv).getColors()
        // Only sector 3 took the colour; sector 4 did not.
        assertEquals(color, sectors[3])
        assertNotEquals(color, sectors[4])
    }

    @Test
    fun memoryControl() {
        val f = open<RamCtrlFragment>("TOUGHRAM")
        // blurs[1] is filled only after the view loads; waiting for it avoids clicking null.
        waitFor { text(f, R.id.lightMode) == "Flow" && f.blurs[1] != null }
        f.blurs[1]!!.performClick()
        assertTrue(f.picker.window.isShowing)
        // ccb4 sends command 2 for LED 1 of 5 ("01000") in pure green.
        val c = sent(2) { f.picker.window.contentView.findViewById<CircleColorButton>(R.id.ccb4).performClick() }
        assertEquals("10000000", c.getString("M_Num"))
        assertEquals("01000", c.getString("LED1"))
        assertEquals(listOf(0, 255, 0), listOf(c.getInt("RColor"), c.getInt("GColor"), c.getInt("BColor")))
        // The reopened fragment reads LED 1 back as green, while LED 0 keeps rgb(255, 0, 0).
        val g = open<RamCtrlFragment>("TOUGHRAM")
        waitFor { text(g, R.id.lightMode) == "Flow" }
        assertEquals(Color.GREEN, g.rgb.colors[0]!![1])
        assertEquals(Color.rgb(255, 0, 0), g.rgb.colors[0]!![0])

        // TOUGHRAM XG: both slanted end pieces are a full row tall, as their polygons are.
        val xg = RamCtrlFragment.newInstance(DeviceFactory.create(19)!!)
        a.supportFragmentManager.beginTransaction().replace(R.id.fragment, xg, "TOUGHRAM XG").commitNow()
        waitFor { xg.blurs[0]?.layoutParams != null }
        assertEquals(xg.blurs[7]!!.layoutParams.height, xg.blurs[0]!!.layoutParams.height)
    }

    @Test
    fun oldFanControl() {
        val f = open<OldCtrlFragment>("Dorlevia")
        // A lambda, because the fragment is replaced when the device is reopened.
        val speed = { o: OldCtrlFragment -> o.requireView().findViewById<GradientSeekBar>(R.id.speedGSB) }
        waitFor { speed(f).progress == 5 }
        // Spec, random and wink map to LightMode 1, 2 and 3 in order, each as command 1 with
        // DeviceType 0.
        listOf(R.id.specButton, R.id.randButton, R.id.winkButton).forEachIndexed { i, id ->
            val c = sent(1, 0) { click(f, id) }
            assertEquals(i + 1, c.getInt("LightMode"))
            assertEquals("0100000000000000", c.getString("BoxNum"))
            assertEquals("100", c.getString("FanNum"))
        }
        // Off for old fans is command 4 with isTurnOff 1.
        assertEquals(1, sent(4, 0) { click(f, R.id.offButton) }.getInt("isTurnOff"))
        // Lifting the finger beyond the left rim picks cyan (hue 180, full saturation).
        val pv = f.requireView().findViewById<PaletteView>(R.id.pv)
        // Down 5 px left of the centre, up at x = -1, outside the view; the sent colour comes from
        // where the finger lifts.
        val c = sent(2, 0) {
            pv.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, pv.width / 2f - 5, pv.height / 2f))
            pv.dispatchTouchEvent(event(MotionEvent.ACTION_UP, -1f, pv.height / 2f))
        }
        assertEquals(listOf(0, 255, 255), listOf(c.getInt("RColor"), c.getInt("GColor"), c.getInt("BColor")))
        // A slide to 40% of the track sends FanSpeed 2 as command 6.
        assertEquals(2, sent(6, 0) { slide(speed(f), 0.4f) }.getInt("FanSpeed"))
        // A fresh screen reads the speed and colour back (command 15, ResType 15).
        val g = open<OldCtrlFragment>("Dorlevia")
        waitFor { speed(g).progress == 2 }
        // Both ends of the speed bar's track take the fan's colour.
        assertArrayEquals(intArrayOf(Color.CYAN, Color.CYAN), track(speed(g)))
    }

    @Test
    fun ramPickerLocks() {
        // Type 4 under the "Dual Ring Fan" tag has two rings, so state() gives two entries per
        // list.
        val f = RamCtrlFragment.newInstance(DeviceFactory.create(4)!!)
        a.supportFragmentManager.beginTransaction().replace(R.id.fragment, f, "Dual Ring Fan").commitNow()
        waitFor { f.blurs[0] != null }
        // Ring 1 is selected first; the lock effect moves editing back to ring 0.
        f.circle = 1
        // A lock effect: the other rings follow (mode 7, colour 2, chosen speed), ring 0 is edited.
        assertEquals("24,7", sent(1) { select(f, "Linked Flow", 0, 3) }.getString("LightMode"))
        // Light modes 24 and 7, colour modes 2 and 2, speeds 3 and 3, current ring 0.
        assertEquals(listOf(24, 7, 2, 2, 3, 3, 0), state(f) + f.circle)
        // While locked a plain choice goes to every ring: Ripple's column 1 is colour mode 3.
        select(f, "Ripple", 1, 4)
        // Every ring gets light mode 3, colour 3 and speed 4.
        assertEquals(listOf(3, 3, 3, 3, 4, 4), state(f))
        // Unlocked, only the current ring changes: Blink's column 2 is normal_random_command[2].
        f.circle = 1
        select(f, "Blink", 2, 1)
        // Only ring 1 changes, to light mode 4, colour 3 and speed 1; ring 0 keeps Ripple's 3, 3
        // and 4.
        assertEquals(listOf(3, 4, 3, 3, 4, 1, 1), state(f) + f.circle)
        // m varies only the colour flags and the speed flags. convertOptionC turns a mode and a
        // colour mode into a picker column: (1, 3)→0, (2, 3)→1, (3, 2)→2, (4, 1)→2, (0x0A, 2)→5
        // and (0x0B, 1)→1.
        val m = { c: Int, s: Int -> LightMode(0, "", "", c, s, 2) }
        assertEquals(listOf(0, 1, 2, 2, 5, 1), listOf(m(1, 2) to 3, m(2, 2) to 3, m(3, 2) to 2, m(4, 2) to 1,
                m(0x0A, 2) to 2, m(0x0B, 2) to 1).map { f.convertOptionC(it.first, it.second) })
        // With speed flags 2, speed 4 maps to column 4; with speed flags 1, it maps to 2.
        assertEquals(listOf(4, 2), listOf(f.convertOptionS(m(4, 2), 4), f.convertOptionS(m(4, 1), 4)))
    }

    @Test
    fun statusReplies() {
        // Fan: per-LED lists run flat across the rings (the second ring of 18 + 12 starts at entry 18).
        val f = open<FanCtrlFragment>("Dual Ring Fan")
        waitFor { text(f, R.id.lightMode) == "Flow" }
        // Red runs 0 to 29, so flat entry k is rgb(k, 0, 0): entry 17 ends ring 0 and entry 18
        // opens ring 1.
        val n = (0 until 30).joinToString(",")
        val zero = (0 until 30).joinToString(",") { "0" }
        f.update(3540, JSONObject().put("Fan5", JSONObject().put("RColor", n).put("GColor", zero).put("BColor", zero)
                .put("Bright", zero).put("SingleRColor", "0,9").put("SingleGColor", "0,0").put("SingleBColor", "0,0")
                .put("SingleBright", "1,1").put("lightMode", "3,7").put("colorMode", "1,2").put("lightSpeed", "4,0")
                .put("isTurnOffLed", true)))
        assertEquals(listOf(Color.rgb(17, 0, 0), Color.rgb(18, 0, 0)), listOf(f.rgb.colors[0]!![17], f.rgb.colors[1]!![0]))
        assertEquals(Color.rgb(9, 0, 0), f.single.colors[0]!![1])
        // Each list is read per ring, and isTurnOffLed true gives status 1. The texts follow ring
        // 0: mode 3 is Ripple and speed 4 is Fastest.
        assertEquals(listOf(3, 7, 1, 2, 4, 0, 1), f.lightModes.toList() + f.colorModes.toList() + f.speedModes.toList() + f.status)
        assertEquals(listOf("Ripple", "Fastest"), listOf(text(f, R.id.lightMode), text(f, R.id.speedMode)))
        // Malformed replies change nothing and don't crash.
        listOf("{}", """{"Fan5":{"RColor":"x"}}""", """{"Fan5":{"RColor":"1","GColor":"1","BColor":"1","Bright":"1"}}""")
                .forEach { f.update(3540, JSONObject(it)) }
        // Each malformed reply is rejected as a whole: a missing key, a non-number, and lists of
        // one entry where 30 are held.
        assertEquals(listOf(3, 7), f.lightModes.toList())
        assertEquals(Color.rgb(18, 0, 0), f.rgb.colors[1]!![0])
        assertEquals("Ripple", text(f, R.id.lightMode))

        // Memory: TOUGHRAM<n>, isTurnOffLed as 0/1.
        val r = open<RamCtrlFragment>("TOUGHRAM")
        waitFor { text(r, R.id.lightMode) == "Flow" }
        val ram = JSONObject().put("RColor", "1,2,3,4,5").put("GColor", "0,0,0,0,0").put("BColor", "0,0,0,0,0")
                .put("Bright", "1,1,1,1,1").put("SingleRColor", "0").put("SingleGColor", "0").put("SingleBColor", "0")
                .put("SingleBright", "1").put("lightMode", "4").put("colorMode", "0").put("lightSpeed", "1").put("isTurnOffLed", 1)
        // Memory replies use the key TOUGHRAM1, with five LEDs per list and isTurnOffLed as an
        // int.
        r.update(3540, JSONObject().put("TOUGHRAM1", ram))
        assertEquals(listOf(4, 1, Color.rgb(5, 0, 0)), listOf(r.lightModes[0], r.status, r.rgb.colors[0]!![4]))
        assertEquals("Blink", text(r, R.id.lightMode))
        // RColor with one entry instead of five rejects the whole reply, so lightMode 0 is not
        // taken either.
        r.update(3540, JSONObject().put("TOUGHRAM1", JSONObject(ram.toString()).put("RColor", "9").put("lightMode", "0")))
        assertEquals(listOf(4, Color.rgb(5, 0, 0)), listOf(r.lightModes[0], r.rgb.colors[0]!![4]))

        // Old fans: the first open fan drives the sliders; a reply missing a fan changes nothing.
        val o = open<OldCtrlFragment>("Dorlevia")
        val bar = { id: Int -> o.requireView().findViewById<GradientSeekBar>(id) }
        waitFor { bar(R.id.speedGSB).progress == 5 }
        val fan = { s: Int, open: Boolean -> JSONObject().put("RColor", 0).put("GColor", 0).put("BColor", 255).put("lightMode", 1)
                .put("fanSpeed", s).put("Bright", "0.4").put("isTurnOffLed", true).put("isOpenFan", open) }
        // Fan1 is closed and skipped, so Fan2 (index 1) is the first open fan. It sets circle 1,
        // speed 1 and, from Bright "0.4", brightness progress 2. Fan3 has no effect.
        o.update(3541, JSONObject().put("Fan1", fan(4, false)).put("Fan2", fan(1, true)).put("Fan3", fan(3, true)))
        assertEquals(listOf(1, 1, 2, 1), listOf(o.circle, bar(R.id.speedGSB).progress, bar(R.id.brightGSB).progress, o.status))
        assertArrayEquals(intArrayOf(Color.BLUE, Color.BLUE), track(bar(R.id.speedGSB)))
        // Fan3 is missing, so nothing changes, even though Fan1 is now open at speed 4.
        o.update(3541, JSONObject().put("Fan1", fan(4, true)).put("Fan2", fan(4, false)))
        assertEquals(listOf(1, 2), listOf(bar(R.id.speedGSB).progress, bar(R.id.brightGSB).progress))
    }

    @Test
    fun pieTouches() {
        // The view is measured and laid out at 400×400 so touch() has a real size to work from.
        val ppv = PiePaletteView(a, Robolectric.buildAttributeSet().build())
        ppv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        ppv.layout(0, 0, 400, 400)
        val seen = ArrayList<Any>()
        // The first callback records the sector index and the third records a Boolean.
        ppv.setOnSelectListener({ i, _ -> seen += i }, { _, _ -> }, { seen += it }, {})
        // d = 200 × 0.85 = 170, so x = 200 + 170·sin 95° ≈ 369.4 and y = 200 − 170·cos 95° ≈
        // 214.8, which is in sector 3.
        touch(ppv, 95.0, 0.85f)
        assertEquals(listOf<Any>(3), seen)
        assertEquals(listOf(3), ppv.getSelections().indices.filter { ppv.getSelections()[it] })
        // A tap outside the ring clears the selection and reports nothing.
        touch(ppv, 45.0, 1.2f) // outside: clears the selection
        // The inner taps report true at 80° and false at 280°.
        touch(ppv, 80.0, 0.2f)
        touch(ppv, 280.0, 0.2f)
        assertEquals(listOf<Any>(3, true, false), seen)
        // 24 sectors get a colour each and draw.
        ppv.setType(24)
        ppv.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
        assertEquals(24, ppv.getColors().size)
    }

    /** Chooses [name] in the device picker as the user does; returns the fragment it shows. */
    private inline fun <reified T : DeviceFragment> open(name: String): T {
        // The old fragment is kept so the wait can tell a new fragment from an earlier one under
        // the same tag.
        val old = a.supportFragmentManager.findFragmentByTag(name)
        a.findViewById<View>(R.id.deviceName).performClick()
        a.choose(name)
        waitFor { a.supportFragmentManager.findFragmentByTag(name).let { it is T && it !== old && it.isResumed } }
        // Advancing 100 ms runs work that was posted during resume before the test reads the
        // views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return a.supportFragmentManager.findFragmentByTag(name) as T
    }

    /** Opens the memory fragment's effect picker, sets its three columns and presses OK. */
    private fun select(f: RamCtrlFragment, name: String, c: Int, s: Int) {
        click(f, R.id.controlPanel)
        // The first column is found by name among the displayed values of the topmost view; the
        // other two columns are set directly.
        f.effectPicker.setSelectOptions(shown().findViewById<NumberPicker>(R.id.options1).displayedValues.indexOf(name), c, s)
        shown().findViewById<View>(R.id.tv_ok).performClick()
    }

    private fun state(f: DeviceFragment) = f.lightModes.toList() + f.colorModes.toList() + f.speedModes.toList()

    /**
     * The last child of the content view is the picker shown most recently.
     */
    private fun shown(): View = a.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }

    private fun click(f: DeviceFragment, id: Int) {
        f.requireView().findViewById<View>(id).performClick()
        waitFor { true }
    }

    private fun text(f: DeviceFragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()

    /** Runs [action] and returns the Data of the command [n] it made reach the PC (old fans: DeviceType [type]). */
    private fun sent(n: Int, type: Int = -1, action: () -> Unit): JSONObject {
        // Counting first keeps an earlier command of the same number from being returned.
        val count = pc.commands(n).size
        action()
        waitFor { pc.commands(n).size > count }
        val c = pc.commands(n).last()
        if (type >= 0) assertEquals(type, c.getInt("DeviceType"))
        return c.getJSONObject("Data")
    }

    /**
     * Down time, event time and meta state are all 0.
     */
    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    /** A tap at [deg] clockwise from 12 o'clock, [r] times the radius away from the centre. */
    private fun touch(v: View, deg: Double, r: Float) {
        // Screen y grows downward, so subtracting cos puts 0° at 12 o'clock, and sin on x makes
        // the angles run clockwise.
        val d = minOf(v.width, v.height) / 2f * r
        val x = v.width / 2f + d * sin(Math.toRadians(deg)).toFloat()
        val y = v.height / 2f - d * cos(Math.toRadians(deg)).toFloat()
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y))
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y))
        waitFor { true }
    }

    /** A tap on the bar at [part] of its track. */
    private fun slide(bar: GradientSeekBar, part: Float) {
        // The part is measured along the track between the paddings: 0.3 of a 300 px track with 20
        // px of left padding gives x = 110.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * part
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, bar.height / 2f))
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, bar.height / 2f))
    }

    /**
     * The first layer of the progress drawable is a GradientDrawable; its colours are the track's
     * ends.
     */
    private fun track(bar: GradientSeekBar) = ((bar.progressDrawable as LayerDrawable).getDrawable(0) as GradientDrawable).colors!!
}
