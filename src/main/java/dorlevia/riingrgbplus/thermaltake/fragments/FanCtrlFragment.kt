/*
 * Drives the lighting controls for one fan device, with five fan-slot buttons to pick the target
 * fans, a pie palette and a gradient seek bar to edit colour and brightness per LED, and labels
 * for the light, colour and speed modes. Every user edit is sent out as a Command built from the
 * box number, fan number and the per-circle lightModes, colorModes and speedModes arrays, and the
 * local rgb and single colour models are then updated to match. Incoming notifications go through
 * update(action, data), which parses JSON state into those arrays and refreshes the labels and
 * palette on the UI thread. circle selects which ring's entries are shown and edited. onCreate
 * must size the shared arrays before onCreateView builds the buttons, and onViewCreated wires the
 * listeners and sends a command with code 3.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import idv.zijun.liao.zjlibrary.widget.GradientSeekBar
import idv.zijun.liao.zjlibrary.widget.PiePaletteView
import org.json.JSONException
import org.json.JSONObject
import dorlevia.riingrgbplus.MainActivity
import dorlevia.riingrgbplus.R
import dorlevia.riingrgbplus.notify_boxes_change
import dorlevia.riingrgbplus.notify_check_option
import dorlevia.riingrgbplus.notify_color_change
import dorlevia.riingrgbplus.notify_light_option
import dorlevia.riingrgbplus.notify_music_change
import dorlevia.riingrgbplus.notify_profile_change
import dorlevia.riingrgbplus.sockets.Command
import dorlevia.riingrgbplus.thermaltake.Device
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_normal
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_rgb
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_single
import dorlevia.riingrgbplus.thermaltake.lights.speed_mode_off

class FanCtrlFragment : DeviceFragment() {
    /**
     * One entry per fan slot, null until setFans creates the button for that slot.
     */
    private lateinit var buttons: Array<FanButton?>
    /**
     * Lazy because resources are only reachable once the fragment is attached. Entries are indexed
     * by speed mode, and colorText by colour mode.
     */
    private val speedText: Array<String> by lazy { resources.getStringArray(R.array.light_speed) }
    private val colorText: Array<String> by lazy { resources.getStringArray(R.array.color_mode) }

    /**
     * index is this button's slot in the selected and selectable arrays. The three ids locate its
     * body, icon and label inside the inflated view.
     */
    inner class FanButton(view: View, private val index: Int, fanId: Int, sdvId: Int, txtId: Int) {
        val text: TextView
        val body: LinearLayout
        val icon: SimpleDraweeView

        init {
            text = view.findViewById(txtId)
            body = view.findViewById(fanId)
            icon = view.findViewById(sdvId)
            body.setOnClickListener { select() }
        }

        /**
         * Clicks on a slot that is not selectable are ignored. Otherwise the slot's selection
         * flips and the visuals are redrawn.
         */
        fun select() {
            if (selectable[index]) {
                selected[index] = !selected[index]
                state()
            }
        }

        /**
         * Chooses one of three looks: selectable and selected (white text, bg_fan2, active icon),
         * selectable but unselected (black text, bg_fan1, idle icon), or not selectable (grey
         * text, bg_fan1, empty icon). The icon is given as a res-scheme URI whose path is the
         * drawable resource id.
         */
        fun state() {
            val s: String
            if (selectable[index]) {
                if (selected[index]) {
                    text.setTextColor(Color.WHITE)
                    body.setBackgroundResource(R.drawable.bg_fan2)
                    s = Uri.Builder().scheme("res").path(device.icon.active.toString()).build().toString()
                } else {
                    text.setTextColor(Color.BLACK)
                    body.setBackgroundResource(R.drawable.bg_fan1)
                    s = Uri.Builder().scheme("res").path(device.icon.idle.toString()).build().toString()
                }
            } else {
                text.setTextColor(Color.parseColor("#b2b2b2"))
                body.setBackgroundResource(R.drawable.bg_fan1)
                s = Uri.Builder().scheme("res").path(device.icon.empty.toString()).build().toString()
            }
            icon.setImageURI(s)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Five fan slots to match the five button ids in setFans. The three mode arrays hold one
        // entry per circle, so their size is device.led.size.
        selected = BooleanArray(5) { false }
        selectable = BooleanArray(5) { false }
        buttons = arrayOfNulls(5)
        lightModes = IntArray(device.led.size) { 0 }
        colorModes = IntArray(device.led.size) { 0 }
        speedModes = IntArray(device.led.size) { 0 }
    }

    /**
     * Writes the three already-resolved mode labels. Called by update(Int, Int, Int) after it
     * turns mode indices into text.
     */
    override fun update(l: String, c: String, s: String) {
        requireView().findViewById<TextView>(R.id.lightMode).text = l
        requireView().findViewById<TextView>(R.id.colorMode).text = c
        requireView().findViewById<TextView>(R.id.speedMode).text = s
    }

    override fun update(action: Int, data: JSONObject?) {
        when (action) {
            notify_color_change -> {
                data?.let { item ->
                    val index = fanNum().indexOf("1") + 1
                    try {
                        item.getJSONObject("Fan$index").let { i ->
                            val rList = i.getString("RColor").split(",")
                            val gList = i.getString("GColor").split(",")
                            val bList = i.getString("BColor").split(",")
                            val brightList = i.getString("Bright").split(",")
                            var n = 0
                            for (c in device.led.indices) {
                                for (l in 0 until device.led[c]) {
                                    // n advances even when a circle's row is null, so the
                                    // following circles still read their own entries.
                                    rgb.colors[c]?.set(l, Color.rgb(rList[n].toInt(), gList[n].toInt(), bList[n].toInt()))
                                    rgb.bright[c]?.set(l, brightList[n].toFloat())
                                    n++
                                }
                            }
                            val singleRList = i.getString("SingleRColor").split(",")
                            val singleGList = i.getString("SingleGColor").split(",")
                            val singleBList = i.getString("SingleBColor").split(",")
                            val singleBrightList = i.getString("SingleBright").split(",")
                            val lightModeList = i.getString("lightMode").split(",")
                            val colorModeList = i.getString("colorMode").split(",")
                            val lightSpeedList = i.getString("lightSpeed").split(",")
                            for (c in device.led.indices) {
                                // The single-colour values hold one entry per circle, all stored
                                // in row 0 of single, indexed by circle rather than by LED.
                                single.colors[0]?.set(c, Color.rgb(singleRList[c].toInt(), singleGList[c].toInt(), singleBList[c].toInt()))
                                single.bright[0]?.set(c, singleBrightList[c].toFloat())
                                lightModes[c] = lightModeList[c].toInt()
                                colorModes[c] = colorModeList[c].toInt()
                                speedModes[c] = lightSpeedList[c].toInt()
                            }
                            // isTurnOffLed true is stored as status 1, the same encoding the off
                            // button toggles.
                            status = if (i.getBoolean("isTurnOffLed")) 1 else 0
                            // The labels and palette are views, so the refresh is posted to the UI
                            // thread.
                            activity?.runOnUiThread {
                                update(lightModes[circle], colorModes[circle], speedModes[circle])
                            }
                        }
                    } catch (je: JSONException) {
                        Log.d("FanCtrlFragment", "$je")
                    } catch (ne: NumberFormatException) {
                        Log.d("FanCtrlFragment", "$ne")
                    } catch (ie: IndexOutOfBoundsException) {
                        Log.d("FanCtrlFragment", "$ie")
                    }
                    // find runs even after a parse failure, so listeners still receive the current
                    // circle's modes; it touches the picker, so it runs on the UI thread too.
                    activity?.runOnUiThread { find() }
                }
            }
            notify_music_change -> {
                data?.let {
                    // The incoming "l" is shifted by 11 before being stored, so l = 2 becomes
                    // light mode 13. Either key may be absent, and the current modes are sent with
                    // command 1 even when data is null.
                    if (!it.isNull("l")) lightModes[circle] = it.getInt("l") + 11
                    if (!it.isNull("c")) colorModes[circle] = it.getInt("c")
                }
                output(Command.Builder()
                        .setCommand(1)
                        .setBoxNum(boxNum())
                        .setFanNum(fanNum())
                        .setFanType(device.type)
                        .setStatus(status)
                        .setLightModes(lightModes)
                        .setColorModes(colorModes)
                        .setSpeedModes(speedModes)
                        .build())
            }
            // Sends command 5. The profile string is added only when data is present.
            notify_profile_change -> output(Command.Builder()
                    .setCommand(5)
                    .setBoxNum(boxNum())
                    .setFanNum(fanNum())
                    .setFanType(device.type)
                    .apply { data?.let { setProfile(it.getString("p")) } }
                    .build())
            // Resets the selection to just the first selectable slot (none if no slot is
            // selectable), then redraws all five buttons.
            notify_boxes_change -> {
                on()
                selected.fill(false)
                for (s in selectable.indices) {
                    if (selectable[s]) {
                        selected[s] = true
                        break
                    }
                }
                for (s in selectable.indices) {
                    buttons[s]?.state()
                }
            }
        }
    }

    /**
     * l indexes effects.list, and any negative l means the voice effect. c and s index colorText
     * and speedText directly, except that a mode reporting speed_mode_off always shows
     * speedText[2].
     */
    override fun update(l: Int, c: Int, s: Int) {
        activity?.let { a ->
            val mode = if (l > -1) (a as MainActivity).effects.list[l] else (a as MainActivity).effects.voice
            update(mode.name, colorText[c], if (mode.hasSpeedParam(speed_mode_off)) speedText[2] else speedText[s])
            // While copy is on, the lock set by the copy button is kept instead of the mode's own
            // lock.
            if (!copy) {
                lock = mode.lock
                locked()
            }
            if (device.led.size > 1) {
                // The copy button is shown only on circle 0 while its light mode is below 24, and
                // only for devices with more than one circle.
                requireView().findViewById<LinearLayout>(R.id.copyButton).visibility = if (circle == 0 && lightModes[0] < 24) View.VISIBLE else View.INVISIBLE
            }
            requireView().findViewById<PiePaletteView>(R.id.ppv).setType(device.led[circle])
            val ppv = requireView().findViewById<PiePaletteView>(R.id.ppv)
            // Colour mode 2 disables the palette. Mode 0 with an RGB-capable effect shows per-LED
            // colours for individual picking, and every other case shows the circle's single
            // colour with all LEDs selected.
            ppv.isEnabled = c != 2
            if (ppv.isEnabled) {
                if (c == 0 && mode.hasColorParam(color_mode_rgb)) {
                    rgb.colors[circle]?.let { ppv.filling(it) }
                    ppv.setSelectAll(false)
                } else {
                    single.colors[0]?.let { ppv.filling(it[circle]) }
                    ppv.setSelectAll(true)
                }
            }
            // The seek bar is parked at 10 and disabled until an LED is picked in the palette.
            requireView().findViewById<GradientSeekBar>(R.id.gsb).setValue(10)
            requireView().findViewById<GradientSeekBar>(R.id.gsb).isEnabled = false
        }
    }

    /**
     * Resets every circle to its defaults but leaves light modes unchanged. The colour mode comes
     * from the effect's colorParam (rgb or normal gives 0, single gives 1, others give 2), speed
     * becomes 2, the RGB palette gets default hues and the single colour becomes red. The view and
     * listener are then refreshed.
     */
    private fun restore() {
        for (i in device.led.indices) {
            val mode = if (lightModes[i] > -1) (activity as MainActivity).effects.list[lightModes[i]] else (activity as MainActivity).effects.voice
            colorModes[i] = when (mode.colorParam) {
                color_mode_rgb -> 0
                color_mode_single -> 1
                color_mode_normal -> 0
                else -> 2
            }
            speedModes[i] = 2
            rgb.colors[i]?.let {
                // Replaces the row with a new array whose size matches the old one: a 9-LED row
                // gets default_palette_hue_9, and sizes other than 6, 9 or 18 get the 12-entry
                // palette.
                rgb.colors[i] = resources.getIntArray(when (it.size) {
                    6 -> R.array.default_palette_hue_6
                    9 -> R.array.default_palette_hue_9
                    18 -> R.array.default_palette_hue_18
                    else -> R.array.default_palette_hue_12
                })
            }
            single.colors[0]?.set(i, Color.RED)
        }
        update(lightModes[circle], colorModes[circle], speedModes[circle])
        find()
    }

    /**
     * Reports the current circle's three modes to the listener with notify_check_option.
     */
    private fun find() {
        listener.interact(notify_check_option, lightModes[circle], colorModes[circle], speedModes[circle])
    }

    /**
     * A lock forces circle 0 and the str_c0 label. Otherwise the label comes from the array for 2,
     * 3 or 4 circles, indexed by circle, so circle must stay below device.led.size.
     */
    private fun locked() {
        if (lock) {
            requireView().findViewById<TextView>(R.id.circleText).text = getString(R.string.str_c0)
            circle = 0
        } else when (device.led.size) {
            2 -> requireView().findViewById<TextView>(R.id.circleText).text = resources.getStringArray(R.array.str_circle2)[circle]
            3 -> requireView().findViewById<TextView>(R.id.circleText).text = resources.getStringArray(R.array.str_circle3)[circle]
            4 -> requireView().findViewById<TextView>(R.id.circleText).text = resources.getStringArray(R.array.str_circle4)[circle]
            else -> requireView().findViewById<TextView>(R.id.circleText).text = getString(R.string.str_c0)
        }
    }

    /**
     * setFans runs on the freshly inflated view, so the buttons exist before onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_fan, container, false).apply {
        setFans(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clicking the control panel only forwards notify_light_option to the listener.
        requireView().findViewById<LinearLayout>(R.id.controlPanel).setOnClickListener { listener.interact(notify_light_option) }
        // The first callback runs when a palette slot is picked. It enables the seek bar and shows
        // that slot's stored brightness times ten, so 0.5 shows as 5. Colour mode 0 reads the
        // per-LED value, and other modes read the circle's single value.
        requireView().findViewById<PiePaletteView>(R.id.ppv).setOnSelectListener(
                { index, color ->
                    requireView().findViewById<GradientSeekBar>(R.id.gsb).isEnabled = true
                    if (colorModes[circle] == 0) {
                        rgb.bright[circle]?.let { requireView().findViewById<GradientSeekBar>(R.id.gsb).setValue((it[index] * 10).toInt()) }
                    } else {
                        single.bright[0]?.let { requireView().findViewById<GradientSeekBar>(R.id.gsb).setValue((it[circle] * 10).toInt()) }
                    }
                    requireView().findViewById<GradientSeekBar>(R.id.gsb).setColors(color)
                },
                { selections, color ->
                    val led = StringBuilder()
                    for (selection in selections) {
                        led.append(if (selection) "1" else "0")
                    }
                    output(Command.Builder()
                            .setCommand(2)
                            .setBoxNum(boxNum())
                            .setFanNum(fanNum())
                            .setFanType(device.type)
                            .setColor(color)
                            .setLed(led.toString())
                            .setCircle(circle)
                            .setLightModes(lightModes)
                            .setColorModes(colorModes)
                            .setSpeedModes(speedModes)
                            .build())
                    // After sending, the local model is updated: mode 0 recolours only the
                    // selected LEDs of the circle, mode 1 sets the circle's single colour, and
                    // mode 2 changes nothing.
                    if (colorModes[circle] == 0) {
                        rgb.colors[circle]?.let {
                            for (i in it.indices) {
                                if (requireView().findViewById<PiePaletteView>(R.id.ppv).getSelections()[i]) it[i] = color
                            }
                        }
                    } else if (colorModes[circle] == 1) {
                        single.colors[0]?.set(circle, color)
                    }
                    requireView().findViewById<GradientSeekBar>(R.id.gsb).isEnabled = false
                },
                { next ->
                    if (!lock && device.led.size > 1) {
                        if (next && circle < device.led.size - 1) ++circle
                        else if (!next && circle > 0) --circle
                        update(lightModes[circle], colorModes[circle], speedModes[circle])
                        find()
                    }
                },
                {
                    // This callback resets the seek bar to white and disables it.
                    requireView().findViewById<GradientSeekBar>(R.id.gsb).setColors(Color.WHITE)
                    requireView().findViewById<GradientSeekBar>(R.id.gsb).isEnabled = false
                }
        )
        // Sends the raw progress as brightness with command 2. The local value is stored as
        // progress / 10, so 7 becomes 0.7, for the selected LEDs in mode 0 or for the circle in
        // mode 1.
        requireView().findViewById<GradientSeekBar>(R.id.gsb).setOnProgressChangeListener { seekBar ->
            output(Command.Builder()
                    .setCommand(2)
                    .setBoxNum(boxNum())
                    .setFanNum(fanNum())
                    .setFanType(device.type)
                    .setStatus(status)
                    .setLightModes(lightModes)
                    .setColorModes(colorModes)
                    .setSpeedModes(speedModes)
                    .setCircle(circle)
                    .setBright(seekBar.progress)
                    .setLed(selection(requireView().findViewById<PiePaletteView>(R.id.ppv).getSelections()))
                    .build())
            val bright = seekBar.progress.toFloat() / 10
            if (colorModes[circle] == 0) {
                rgb.bright[circle]?.let {
                    for (i in it.indices) {
                        if (requireView().findViewById<PiePaletteView>(R.id.ppv).getSelections()[i]) it[i] = bright
                    }
                }
            } else if (colorModes[circle] == 1) {
                single.bright[0]?.set(circle, bright)
            }
        }
        requireView().findViewById<SimpleDraweeView>(R.id.backgroundIcon).setImageURI(Uri.Builder().scheme("res").path(R.drawable.bg.toString()).build().toString())
        requireView().findViewById<SimpleDraweeView>(R.id.lightIcon).setImageURI(Uri.Builder().scheme("res").path(R.drawable.light_mode.toString()).build().toString())
        requireView().findViewById<SimpleDraweeView>(R.id.colorIcon).setImageURI(Uri.Builder().scheme("res").path(R.drawable.color_mode.toString()).build().toString())
        requireView().findViewById<SimpleDraweeView>(R.id.speedIcon).setImageURI(Uri.Builder().scheme("res").path(R.drawable.speed_mode.toString()).build().toString())
        requireView().findViewById<SimpleDraweeView>(R.id.defaultButton).setImageURI(Uri.Builder().scheme("res").path(R.drawable.btn_default.toString()).build().toString())
        // Closes the palette, sends command 4, then resets the local model through restore.
        requireView().findViewById<SimpleDraweeView>(R.id.defaultButton).setOnClickListener {
            requireView().findViewById<PiePaletteView>(R.id.ppv).dismiss()
            output(Command.Builder()
                    .setCommand(4)
                    .setBoxNum(boxNum())
                    .setFanNum(fanNum())
                    .setFanType(device.type)
                    .build())
            restore()
        }
        requireView().findViewById<SimpleDraweeView>(R.id.offIcon).setImageURI(Uri.Builder().scheme("res").path(R.drawable.light_on.toString()).build().toString())
        requireView().findViewById<LinearLayout>(R.id.offButton).setOnClickListener {
            requireView().findViewById<PiePaletteView>(R.id.ppv).dismiss()
            // xor 1 flips status between 0 and 1. Status 0 shows the light_on icon, and the new
            // status goes out with command 1.
            status = status.xor(1)
            requireView().findViewById<SimpleDraweeView>(R.id.offIcon).setImageURI(Uri.Builder().scheme("res").path((if (status == 0) R.drawable.light_on else R.drawable.light_off).toString()).build().toString())
            output(Command.Builder()
                    .setCommand(1)
                    .setBoxNum(boxNum())
                    .setFanNum(fanNum())
                    .setFanType(device.type)
                    .setStatus(status)
                    .setLightModes(lightModes)
                    .setColorModes(colorModes)
                    .setSpeedModes(speedModes)
                    .build())
        }
        requireView().findViewById<SimpleDraweeView>(R.id.copyIcon).setImageURI(Uri.Builder().scheme("res").path(R.drawable.color_mode.toString()).build().toString())
        requireView().findViewById<LinearLayout>(R.id.copyButton).setOnClickListener {
            // Turning copy on sets every circle after 0 to light mode 7 and colour mode 2, copies
            // circle 0's speed into them, returns to circle 0 and sends command 1. Turning it off
            // leaves those modes as they are.
            copy = !copy
            requireView().findViewById<SimpleDraweeView>(R.id.copyIcon).setImageURI(Uri.Builder().scheme("res").path((if (copy) R.drawable.copy_color else R.drawable.color_mode).toString()).build().toString())
            if (copy) {
                for (i in 1 until device.led.size) {
                    lightModes[i] = 7
                    colorModes[i] = 2
                    speedModes[i] = speedModes[0]
                }
                circle = 0
                output(Command.Builder()
                        .setCommand(1)
                        .setBoxNum(boxNum())
                        .setFanNum(fanNum())
                        .setFanType(device.type)
                        .setStatus(status)
                        .setLightModes(lightModes)
                        .setColorModes(colorModes)
                        .setSpeedModes(speedModes)
                        .build())
            }
            // lock mirrors copy, so circle stepping is blocked while copy is on.
            lock = copy
            locked()
            update(lightModes[circle], colorModes[circle], speedModes[circle])
        }
        // Single-circle devices hide the circle label entirely.
        requireView().findViewById<TextView>(R.id.circleText).visibility = if (device.led.size > 1) View.VISIBLE else View.GONE
        locked()
        // Sends command 3 with only the box and fan numbers, once each time the view is created.
        output(Command.Builder()
                .setCommand(3)
                .setBoxNum(boxNum())
                .setFanNum(fanNum())
                .build())
    }

    /**
     * Selects the first selectable slot after on(), then creates and draws a button for each of
     * the five slots.
     */
    private fun setFans(view: View) {
        // The three id arrays line up by slot, so index s gives the body, label and icon of fan s
        // + 1.
        val f = intArrayOf(R.id.l1, R.id.l2, R.id.l3, R.id.l4, R.id.l5)
        val t = intArrayOf(R.id.tx1, R.id.tx2, R.id.tx3, R.id.tx4, R.id.tx5)
        val img = intArrayOf(R.id.s1, R.id.s2, R.id.s3, R.id.s4, R.id.s5)
        on()
        for (s in selectable.indices) {
            if (selectable[s]) {
                selected[s] = true
                break
            }
        }
        for (s in selectable.indices) {
            buttons[s] = FanButton(view, s, f[s], img[s], t[s])
            buttons[s]?.state()
        }
    }

    companion object {
        /**
         * The device is carried in the arguments bundle under ARG_DEVICE as a Parcelable.
         */
        fun newInstance(device: Device): FanCtrlFragment = FanCtrlFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_DEVICE, device)
            }
        }
    }
}
