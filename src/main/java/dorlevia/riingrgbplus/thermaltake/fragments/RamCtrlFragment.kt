/*
 * Hosts the lighting screen for a device whose per-group light, color and speed modes sit in the
 * parallel arrays lightModes, colorModes and speedModes, indexed by LED group, with circle picking
 * the group being edited. onCreate sizes those arrays and onCreateView builds the effect picker,
 * which onViewCreated then wires to the controls. User actions and incoming notifications all
 * rewrite that state and then send a Command through output() with a numeric command code.
 * update(Int, Int, Int) and find() then mirror the state back into the labels, the LED previews
 * and the picker.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.app.ActionBar
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.facebook.drawee.view.SimpleDraweeView
import idv.zijun.liao.zjlibrary.widget.CircleColorButton
import idv.zijun.liao.zjlibrary.widget.GradientSeekBar
import idv.zijun.liao.zjlibrary.widget.PaletteView
import org.json.JSONException
import org.json.JSONObject
import dorlevia.riingrgbplus.MainActivity
import dorlevia.riingrgbplus.R
import dorlevia.riingrgbplus.notify_color_change
import dorlevia.riingrgbplus.notify_music_change
import dorlevia.riingrgbplus.notify_profile_change
import dorlevia.riingrgbplus.sockets.Command
import dorlevia.riingrgbplus.thermaltake.BlurButton
import dorlevia.riingrgbplus.thermaltake.Device
import dorlevia.riingrgbplus.thermaltake.lights.LightMode
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_normal
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_normal_random
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_off
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_random
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_rgb
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_single
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_single_random
import dorlevia.riingrgbplus.thermaltake.lights.speed_mode_normal
import dorlevia.riingrgbplus.thermaltake.lights.speed_mode_off
import kotlin.math.roundToInt

/**
 * Maps a picker column index to a color-mode value for color_mode_normal_random effects: row 0
 * gives 0, row 1 gives 1 and row 2 gives 3. inverseOptionC reverses it with indexOf, so 3 maps
 * back to row 2.
 */
val normal_random_command = intArrayOf(
    0, 1, 3
)

class RamCtrlFragment : DeviceFragment() {

    private val speedText: Array<String> by lazy {
        resources.getStringArray(R.array.light_speed)
    }
    private val colorText: Array<String> by lazy {
        resources.getStringArray(R.array.color_mode)
    }
    // Built lazily, so the popup window is only inflated the first time something touches picker,
    // such as a hide() from the off or copy buttons.
    internal val picker by lazy {
        ColorPicker()
    }

    // One preview per LED of the first group, sized from device.led[0] in onCreate; entries stay
    // null until something outside this file fills them, so every use goes through ?.
    internal lateinit var blurs: Array<BlurButton?>
    private lateinit var buttons: Array<FanButton?>
    internal lateinit var effectPicker: OptionsPickerView<String>

    // selections marks which LEDs of the current group a color or brightness command targets, with
    // one flag per entry of blurs. indexes holds the command of each effect in picker row order,
    // so a row number can be turned into a light mode and back.
    internal var selecting = false
    internal lateinit var selections: BooleanArray
    internal val indexes = ArrayList<Int>()

    companion object {
        // Passes the device through the arguments bundle, so the fragment can be recreated without
        // a constructor argument.
        fun newInstance(device: Device): RamCtrlFragment {
            val f = RamCtrlFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_DEVICE, device)
            f.arguments = bundle
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The eight selected and selectable slots match the eight slot views that setFans binds,
        // while the mode arrays get one entry per LED group.
        selected = BooleanArray(8) { false }
        selectable = BooleanArray(8) { false }
        buttons = arrayOfNulls(8)
        blurs = arrayOfNulls(device.led[0])

        lightModes = IntArray(device.led.size) { 0 }
        colorModes = IntArray(device.led.size) { 0 }
        speedModes = IntArray(device.led.size) { 0 }
        selections = BooleanArray(device.led[0]) { false }
    }

    // Writes already-resolved label text; the Int overload below works out these strings and then
    // calls this one.
    override fun update(l: String, c: String, s: String) {
        requireView().findViewById<TextView>(R.id.lightMode).text = l
        requireView().findViewById<TextView>(R.id.colorMode).text = c
        requireView().findViewById<TextView>(R.id.speedMode).text = s
    }

    override fun update(l: Int, c: Int, s: Int) {
        val mainActivity = activity as? MainActivity ?: return
        // A negative light mode stands for the voice effect, and any other value indexes the
        // effect list directly.
        val lightMode = if (l > -1) mainActivity.effects.list[l] else mainActivity.effects.voice
        // Effects that offer speed_mode_off always show the third speed label, whatever speed
        // value is stored.
        update(lightMode.name, colorText[c], if (lightMode.hasSpeedParam(speed_mode_off)) speedText[2] else speedText[s])

        // While copying, the lock set by the copy button is kept, so the effect's own lock flag is
        // ignored.
        if (!copy) {
            lock = lightMode.lock
            locked()
        }

        // The copy button only appears on devices with more than one LED group, and only while
        // group 0 is being edited with a light mode below 24.
        if (device.led.size > 1) {
            requireView().findViewById<LinearLayout>(R.id.copyButton).visibility = if (circle == 0 && lightModes[0] < 24) View.VISIBLE else View.INVISIBLE
        }

        when {
            // Color modes 2 and 3 draw every preview gray. Mode 0 on an RGB-capable effect paints
            // each LED from its own stored color. Any other case paints every LED with the single
            // color of the current group.
            c == 2 || c == 3 ->
                for (btn in blurs) {
                    btn?.color(Color.GRAY)
                }
            c == 0 && lightMode.hasColorParam(color_mode_rgb) ->
                rgb.colors[circle]?.forEachIndexed { index, color ->
                    blurs[index]?.color(color)
                }
            else -> single.colors[0]?.let {
                for (btn in blurs) {
                    btn?.color(it[circle])
                }
            }
        }

        // Resets the brightness bar to 10 and disables it; cancel() disables it too, and it is
        // only re-enabled outside this file.
        requireView().findViewById<GradientSeekBar>(R.id.gsb).setValue(10)
        requireView().findViewById<GradientSeekBar>(R.id.gsb).isEnabled = false
    }

    // Brings every group back to default colors after the default button has sent command 4. Light
    // modes are kept, each group's color mode is taken from the current effect's color parameter,
    // and the speed is set to 2.
    private fun restore() {
        device.led.indices.forEach { i ->
            val mode = if (lightModes[i] > -1)
                (activity as MainActivity).effects.list[lightModes[i]]
            else (activity as MainActivity).effects.voice
            when (mode.colorParam) {
                color_mode_rgb -> {
                    colorModes[i] = 0
                }
                color_mode_single -> {
                    colorModes[i] = 1
                }
                color_mode_normal -> {
                    colorModes[i] = 0
                }
                color_mode_single_random -> {
                    colorModes[i] = 1
                }
                color_mode_normal_random -> {
                    colorModes[i] = 0
                }
                else -> {
                    colorModes[i] = 2
                }
            }
            speedModes[i] = 2
            rgb.colors[i]?.let {
                // Swaps in a stock palette of the same length: 5 and 8 entries get their own
                // palettes, and any other length gets the 12-entry one.
                val c = when (it.size) {
                    5 -> {
                        R.array.default_palette_hue_5
                    }
                    8 -> {
                        R.array.default_palette_hue_8
                    }
                    else -> {
                        R.array.default_palette_hue_12
                    }
                }
                rgb.colors[i] = resources.getIntArray(c)
            }
            // Sets the single color of every LED group to red. Index i is per group, so
            // single.colors[0] must hold at least led.size entries.
            single.colors[0]?.set(i, Color.RED)
        }

        // Refreshes the labels and previews for the group being edited, then moves the picker
        // wheels to match.
        update(lightModes[circle], colorModes[circle], speedModes[circle])
        find()
    }

    private fun find() {
        val l = lightModes[circle]
        val c = colorModes[circle]
        var s = speedModes[circle]
        val m = activity as? MainActivity ?: return
        val lightMode = if (l > -1) m.effects.list[l] else m.effects.voice
        val ac = inverseOptionC(lightMode, c)
        // Effects without speed_mode_normal list only one speed row in options(), so the third
        // wheel is set to row 0.
        if (lightMode.speedParam != speed_mode_normal)
            s = 0

        // Converts the stored light mode into a picker row; a mode that has no row in the picker
        // leaves the wheels where they are.
        val p = indexes.indexOf(l)
        if (p > -1) {
            // An index that fails for the second or third wheel falls back to the first row of
            // every wheel.
            try {
                effectPicker.setSelectOptions(p, ac, s)
            } catch (e: IndexOutOfBoundsException) {
                Log.d("RamCtrlFragment", e.toString())

                if (p > -1) {
                    effectPicker.setSelectOptions(0, 0, 0)
                }
            }
        }
    }

    // Builds the three linked wheels of the effect picker, with effects in the first, color
    // choices for each effect in the second and speed choices for each color in the third. Only
    // effects whose applicable() is true are added.
    private fun options() {
        val mainActivity = activity as? MainActivity ?: return
        val options1 = ArrayList<String>()
        val options2 = ArrayList<ArrayList<String>>()
        val options3 = ArrayList<ArrayList<ArrayList<String>>>()
        val effects = ArrayList(mainActivity.effects.list)
        // The voice effect is slotted in at position 16, so the effect list must already hold at
        // least 16 entries or ArrayList.add throws.
        effects.add(16, mainActivity.effects.voice)
        effects.forEach {
            if (it.applicable()) {
                options1.add(it.name)

                val oc1 = ArrayList<String>()
                val os1 = ArrayList<ArrayList<String>>()
                // An effect with color_mode_off gets a single color row. Otherwise it gets one row
                // each for RGB, single and random, for as many of those as it supports.
                if (it.hasColorParam(color_mode_off)) {
                    options(oc1, mainActivity.getString(R.string.str_t51), it, os1)
                } else {
                    if (it.hasColorParam(color_mode_rgb)) {
                        options(oc1, mainActivity.getString(R.string.str_t22), it, os1)
                    }
                    if (it.hasColorParam(color_mode_single)) {
                        options(oc1, mainActivity.getString(R.string.str_t23), it, os1)
                    }
                    if (it.hasColorParam(color_mode_random)) {
                        options(oc1, mainActivity.getString(R.string.str_t231), it, os1)
                    }
                }
                options2.add(oc1)
                options3.add(os1)

                // Kept in step with options1, so indexes[row] is the command of the effect in that
                // picker row.
                indexes.add(it.command)
            }
        }

        effectPicker = OptionsPickerBuilder(mainActivity, OptionsSelectListener(mainActivity, this))
                .setSubCalSize(18)
                .setTitleSize(20)
                .setOutSideCancelable(false)
                .setContentTextSize(18)
                .setLayoutRes(R.layout.layout_opv_lights, CustomLayoutListener(mainActivity, this))
                .build()
        // Not called in onCreateView before options() returns, so the click listener added in
        // onViewCreated always finds effectPicker set.
        effectPicker.setPicker(options1, options2, options3)
    }

    // Converts a color-wheel row into the stored color-mode value. RGB-only and single-only
    // effects ignore the row, and effects with no match give 2.
    internal fun convertOptionC(mode: LightMode, option: Int) = when (mode.colorParam) {
        color_mode_rgb -> 0
        color_mode_single -> 1
        color_mode_normal -> option
        // Single-random effects use odd values: row 0 gives 1 and row 1 gives 3, and
        // inverseOptionC turns (3 - 1) / 2 back into 1.
        color_mode_single_random -> {
            option * 2 + 1
        }
        color_mode_normal_random -> {
            normal_random_command[option]
        }
        else -> {
            2
        }
    }

    // Turns a stored color mode back into a wheel row for find(). RGB-only, single-only and any
    // other effects always point at row 0.
    private fun inverseOptionC(mode: LightMode, option: Int) = when (mode.colorParam) {
        color_mode_normal -> option
        color_mode_single_random -> {
            (option - 1) / 2
        }
        color_mode_normal_random -> {
            normal_random_command.indexOf(option)
        }
        else -> {
            0
        }
    }

    // Only effects with speed_mode_normal keep the chosen speed row; every other effect sends
    // speed 2.
    internal fun convertOptionS(mode: LightMode, option: Int) = when (mode.speedParam) {
        speed_mode_normal -> option
        else -> 2 // default speed
    }

    // Adds one color row plus its speed sublist. Effects with speed_mode_off get a single fixed
    // speed entry, so the third wheel has just one row for them.
    private fun options(oc: ArrayList<String>, text: String, mode: LightMode, os: ArrayList<ArrayList<String>>) {
        oc.add(text)
        if (mode.hasSpeedParam(speed_mode_off)) {
            os.add(arrayListOf(getString(R.string.str_t52)))
        } else {
            val list = resources.getStringArray(R.array.light_speed).toMutableList()
            os.add(list as ArrayList<String>)
        }
    }

    override fun update(action: Int, data: JSONObject?) {
        when (action) {
            notify_color_change -> {
                // The key uses the 1-based position of the first "1" in fanNum(): "00100000" gives
                // "TOUGHRAM3", and a string with no "1" gives "TOUGHRAM0".
                val fan = fanNum().indexOf("1") + 1
                data?.let {
                    try {
                        val obj = it.getJSONObject("TOUGHRAM$fan")

                        // The RGB and brightness lists are flat, with one entry per LED across all
                        // groups in group order. If led were [5, 5], entries 0 to 4 would go to
                        // group 0 and entries 5 to 9 to group 1.
                        val rList = obj.getString("RColor").split(",")
                        val gList = obj.getString("GColor").split(",")
                        val bList = obj.getString("BColor").split(",")
                        val brightList = obj.getString("Bright").split(",")
                        var count = 0
                        for (i in device.led.indices) {
                            for (j in 0 until device.led[i]) {
                                rgb.colors[i]?.set(j, Color.rgb(rList[count].toInt(), gList[count].toInt(), bList[count].toInt()))
                                rgb.bright[i]?.set(j, brightList[count].toFloat())
                                count++
                            }
                        }

                        // Unlike the flat lists above, these lists hold one entry per LED group,
                        // read by group index.
                        val singleRList = obj.getString("SingleRColor").split(",")
                        val singleGList = obj.getString("SingleGColor").split(",")
                        val singleBList = obj.getString("SingleBColor").split(",")
                        val singleBrightList = obj.getString("SingleBright").split(",")
                        val lightModeList = obj.getString("lightMode").split(",")
                        val colorModeList = obj.getString("colorMode").split(",")
                        val lightSpeedList = obj.getString("lightSpeed").split(",")
                        // A short or malformed list stops the loop on an exception. Groups already
                        // written keep their new values and the remaining ones keep their old
                        // values.
                        for (i in device.led.indices) {
                            single.colors[0]?.set(i, Color.rgb(singleRList[i].toInt(), singleGList[i].toInt(), singleBList[i].toInt()))
                            single.bright[0]?.set(i, singleBrightList[i].toFloat())
                            lightModes[i] = lightModeList[i].toInt()
                            colorModes[i] = colorModeList[i].toInt()
                            speedModes[i] = lightSpeedList[i].toInt()
                        }

                        // Read last, so a parse failure earlier in the object leaves status
                        // unchanged.
                        status = obj.getInt("isTurnOffLed")

                        // The label and preview refresh touches views, so it is posted to the UI
                        // thread because this notification can arrive off it.
                        activity?.runOnUiThread {
                            update(lightModes[0], colorModes[0], speedModes[0])
                        }
                    } catch (e: JSONException) {
                        Log.d("RamCtrlFragment", e.toString())
                    } catch (e: NumberFormatException) {
                        Log.d("RamCtrlFragment", e.toString())
                    } catch (e: IndexOutOfBoundsException) {
                        Log.d("RamCtrlFragment", e.toString())
                    }

                    // find() runs even after a parse failure, so the picker reflects whatever
                    // state was applied before the error; it touches the picker, so it runs on the
                    // UI thread.
                    activity?.runOnUiThread { find() }
                }
            }
            notify_music_change -> {
                if (data != null) {
                    if (!data.isNull("l")) {
                        // The incoming music light index is shifted by 11 before it is stored: an
                        // "l" of 2 becomes light mode 13. Missing or null keys leave the current
                        // values alone.
                        lightModes[circle] = data.getInt("l") + 11
                    }
                    if (!data.isNull("c")) {
                        colorModes[circle] = data.getInt("c")
                    }
                }
                // Sends command 1 with the full mode arrays, so the device receives every group's
                // state, not only the edited one.
                Command.Builder().apply {
                    command = 1
                    memNum = fanNum()
                    fanType = device.type
                    status = this@RamCtrlFragment.status
                    lightModes = this@RamCtrlFragment.lightModes
                    colorModes = this@RamCtrlFragment.colorModes
                    speedModes = this@RamCtrlFragment.speedModes
                }.build().apply {
                    output(this)
                }
            }
            notify_profile_change -> {
                Command.Builder().apply {
                    command = 5
                    memNum = fanNum()
                    fanType = device.type
                    // With no data, command 5 goes out without a profile set on the builder.
                    data?.let {
                        profile = it.getString("p")
                    }
                }.build().apply {
                    output(this)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // setFans must run before options() and before the view is returned, so the slot buttons
        // exist when onViewCreated wires the rest.
        val view = inflater.inflate(R.layout.fragment_ram, container, false)
        setFans(view)
        options()
        return view
    }

    // Drops any LED selection and turns all preview highlights off, leaving the brightness bar
    // disabled until a new selection is made.
    internal fun cancel() {
        selecting = false
        selections.fill(false)
        blurs.forEach {
            it?.state = false
        }
        requireView().findViewById<GradientSeekBar>(R.id.gsb).isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.controlPanel).setOnClickListener { effectPicker.show() }

        // LayoutRunnable is posted so that it runs after frameRam has been laid out.
        requireView().findViewById<FrameLayout>(R.id.frameRam).post(LayoutRunnable(this, view))

        requireView().findViewById<GradientSeekBar>(R.id.gsb).setOnProgressChangeListener {
            // Encodes selections as a bit string, one character per LED of the first group; [true,
            // false, true] becomes "101".
            val state = StringBuilder()
            for (option in selections) {
                state.append(if (option) "1" else "0")
            }
            Command.Builder().apply {
                command = 2
                memNum = fanNum()
                fanType = device.type
                status = this@RamCtrlFragment.status
                lightModes = this@RamCtrlFragment.lightModes
                colorModes = this@RamCtrlFragment.colorModes
                speedModes = this@RamCtrlFragment.speedModes
                circle = this@RamCtrlFragment.circle

                led = state.toString()
                bright = it.progress
            }.build().apply {
                output(this)
            }
            // The device gets the raw progress while the local copy is scaled down: progress 7 is
            // stored as 0.7. In RGB mode only the selected LEDs change, and in single mode the
            // brightness of the whole group changes.
            val bright = it.progress / 10f
            if (colorModes[circle] == 0) {
                rgb.bright[circle]?.let {
                    for (i in it.indices) {
                        if (selections[i]) {
                            it[i] = bright
                        }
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
        // Clears the selection before sending command 4, then restore() rebuilds the local
        // defaults to match.
        requireView().findViewById<SimpleDraweeView>(R.id.defaultButton).setOnClickListener {
            cancel()
            Command.Builder().apply {
                command = 4
                memNum = fanNum()
                fanType = device.type
            }.build().apply {
                output(this)
            }
            restore()
        }
        requireView().findViewById<SimpleDraweeView>(R.id.offIcon).setImageURI(Uri.Builder().scheme("res").path(R.drawable.light_on.toString()).build().toString())
        requireView().findViewById<LinearLayout>(R.id.offButton).setOnClickListener {
            picker.hide()
            // status flips between 0 and 1. The icon shows light_on for 0, and command 1 sends the
            // new value along with the current modes.
            status = if (status == 0) 1 else 0
            requireView().findViewById<SimpleDraweeView>(R.id.offIcon).setImageURI(Uri.Builder().scheme("res").path((if (status == 0) R.drawable.light_on else R.drawable.light_off).toString()).build().toString())
            Command.Builder().apply {
                command = 1
                memNum = fanNum()
                fanType = device.type
                status = this@RamCtrlFragment.status
                lightModes = this@RamCtrlFragment.lightModes
                colorModes = this@RamCtrlFragment.colorModes
                speedModes = this@RamCtrlFragment.speedModes
            }.build().apply {
                output(this)
            }
        }
        requireView().findViewById<SimpleDraweeView>(R.id.copyIcon).setImageURI(Uri.Builder().scheme("res").path(R.drawable.color_mode.toString()).build().toString())
        requireView().findViewById<LinearLayout>(R.id.copyButton).setOnClickListener {
            picker.hide()
            // Turning copy on sets every group after the first to light mode 7 and color mode 2
            // with group 0's speed, makes group 0 the edited group and sends the result. Turning
            // it off sends nothing.
            copy = !copy
            requireView().findViewById<SimpleDraweeView>(R.id.copyIcon).setImageURI(Uri.Builder().scheme("res").path((if (copy) R.drawable.copy_color else R.drawable.color_mode).toString()).build().toString())
            if (copy) {
                for (i in 1 until device.led.size) {
                    lightModes[i] = 7
                    colorModes[i] = 2
                    speedModes[i] = speedModes[0]
                }
                circle = 0
                Command.Builder().apply {
                    command = 1
                    memNum = fanNum()
                    fanType = device.type
                    status = this@RamCtrlFragment.status
                    lightModes = this@RamCtrlFragment.lightModes
                    colorModes = this@RamCtrlFragment.colorModes
                    speedModes = this@RamCtrlFragment.speedModes
                }.build().apply {
                    output(this)
                }
            }
            // The lock follows copy, and locked() then forces editing back to group 0 while
            // copying.
            lock = copy
            locked()
            update(lightModes[circle], colorModes[circle], speedModes[circle])
        }

        // Applies any lock already set before the first command goes out.
        locked()

        // Command 3 carries only the slot string and is sent once each time the view is created.
        Command.Builder().apply {
            command = 3
            memNum = fanNum()
        }.build().apply {
            output(this)
        }
    }

    // Sends command 2 with the chosen color and the LED mask built from selections, then mirrors
    // the change locally. RGB mode recolors only the selected LEDs of the current group. Single
    // mode sets the group's one color and repaints every preview.
    internal fun colorCommand(color: Int) {
        val state = StringBuilder()
        for (option in selections) {
            state.append(if (option) "1" else "0")
        }
        Command.Builder().apply {
            command = 2
            memNum = fanNum()
            fanType = device.type
            this.color = color

            led = state.toString()
            status = this@RamCtrlFragment.status
            lightModes = this@RamCtrlFragment.lightModes
            colorModes = this@RamCtrlFragment.colorModes
            speedModes = this@RamCtrlFragment.speedModes
        }.build().apply {
            output(this)
        }
        if (colorModes[circle] == 0) {
            rgb.colors[circle]?.let {
                for (i in it.indices) {
                    if (selections[i]) {
                        it[i] = color
                        blurs[i]?.color(color)
                    }
                }
            }
        } else if (colorModes[circle] == 1) {
            single.colors[0]?.let {
                it[circle] = color
                for (i in blurs.indices) {
                    blurs[i]?.color(color)
                }
            }
        }
    }

    // Wraps a bottom popup holding a palette, ten swatch buttons and a close button. All of them
    // are routed through this wrapper, so the listeners can reach the fragment via fragment.
    inner class ColorPicker {
        val fragment: RamCtrlFragment get() = this@RamCtrlFragment
        val window = PopupWindow(activity).apply {
            activity?.let {
                val contentView = LayoutInflater.from(activity)
                        .inflate(R.layout.layout_pop_picker, null)
                val palette = contentView.findViewById<PaletteView>(R.id.pv)
                palette.setOnSelectListener(ColorPickerColorCommand(this@ColorPicker))
                intArrayOf(
                        R.id.ccb1, R.id.ccb2, R.id.ccb3, R.id.ccb4,
                        R.id.ccb5, R.id.ccb6, R.id.ccb7, R.id.ccb8,
                        R.id.ccb9, R.id.ccb10
                ).forEach { id ->
                    val button = contentView.findViewById<CircleColorButton>(id)
                    button.setOnClickListener(ColorPickerSwatchClickListener(palette, button, this@ColorPicker))
                }
                contentView.findViewById<Button>(R.id.btn_close).setOnClickListener(ColorPickerCancelClickListener(this@ColorPicker))
                setContentView(contentView)
                width = ActionBar.LayoutParams.MATCH_PARENT
                // The height is three quarters of the stored "opv_height", so the default of 300
                // gives 225 pixels.
                height = (it.getSharedPreferences(it.getString(R.string.app_name), Context.MODE_PRIVATE).getInt("opv_height", 300) / 4f * 3f).roundToInt()
                // Not focusable but touchable with outside touches allowed, so the fragment below
                // keeps taking input while the popup is shown.
                isFocusable = false
                isTouchable = true
                isOutsideTouchable = true
                setTouchInterceptor(ColorPickerTouchListener)
                update()
            }
        }

        /**
         * Both show and hide check isShowing first, so repeated calls from the buttons do no harm.
         */
        fun show(parent: View) {
            if (!window.isShowing) {
                window.showAtLocation(parent, Gravity.BOTTOM, 0, 0)
            }
        }

        fun hide() {
            if (window.isShowing) {
                window.dismiss()
            }
        }
    }

    // Calls on() first, then preselects only the first slot whose selectable flag is set, and then
    // binds a FanButton to each of the eight slot views.
    private fun setFans(view: View) {
        on()

        // Paired by index with selectable, so both ID arrays must keep eight entries, as many as
        // the arrays sized in onCreate.
        val fanIds = intArrayOf(R.id.l1, R.id.l2, R.id.l3, R.id.l4, R.id.l5, R.id.l66, R.id.l7, R.id.l8)
        val textIds = intArrayOf(R.id.tx1, R.id.tx2, R.id.tx3, R.id.tx4, R.id.tx5, R.id.tx6, R.id.tx7, R.id.tx8)

        // Preselect only the first selectable slot
        for (index in selectable.indices) {
            if (selectable[index]) {
                selected[index] = true
                break
            }
        }
        for (i in selectable.indices) {
            buttons[i] = FanButton(view, i, fanIds[i], textIds[i])
            buttons[i]?.state()
        }
    }

    private fun locked() {
        // As in FanCtrlFragment: while locked only circle 0 can be edited.
        if (lock) circle = 0
    }

    // Binds one slot's label and body view to its index in selected and selectable; clicks go
    // through FanButtonClickListener.
    inner class FanButton(view: View, private val index: Int, fanId: Int, textId: Int) {
        val text: TextView = view.findViewById(textId)
        val body: LinearLayout = view.findViewById(fanId)

        init {
            body.setOnClickListener(FanButtonClickListener(this))
        }

        /**
         * A slot that is not selectable ignores clicks and keeps its state and look.
         */
        fun select() {
            if (selectable[index]) {
                selected[index] = !selected[index]
                state()
            }
        }

        /**
         * A selected slot gets white text on bg_fan2, an unselected one black text on bg_fan1, and
         * a slot that cannot be selected gets gray text on bg_fan1.
         */
        fun state() {
            if (selectable[index]) {
                if (selected[index]) {
                    text.setTextColor(Color.WHITE)
                    body.setBackgroundResource(R.drawable.bg_fan2)
                } else {
                    text.setTextColor(Color.BLACK)
                    body.setBackgroundResource(R.drawable.bg_fan1)
                }
            } else {
                text.setTextColor(Color.parseColor("#b2b2b2"))
                body.setBackgroundResource(R.drawable.bg_fan1)
            }
        }
    }
}
