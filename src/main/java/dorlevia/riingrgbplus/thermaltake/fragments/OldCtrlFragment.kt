/*
 * Controls a three-fan device by keeping one FanParams per fan, showing them in fan tiles, a
 * palette, two seek bars and mode buttons, and sending a Command through output whenever the user
 * changes something. Incoming state arrives through update with notify_color_change_dorlevia: it
 * overwrites params from JSON and then redraws the controls on the UI thread. The arrays
 * selectable and selected, and the values circle and status, are read and written here but
 * declared elsewhere. The calls must come in order: onCreate sizes the arrays, onCreateView builds
 * the tiles through setFans, and onViewCreated wires the listeners and sends command 15.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import idv.zijun.liao.zjlibrary.widget.GradientSeekBar
import idv.zijun.liao.zjlibrary.widget.PaletteView

import org.json.JSONException
import org.json.JSONObject

import dorlevia.riingrgbplus.MainActivity
import dorlevia.riingrgbplus.R
import dorlevia.riingrgbplus.notify_color_change_dorlevia
import dorlevia.riingrgbplus.notify_music_list
import dorlevia.riingrgbplus.notify_music_next
import dorlevia.riingrgbplus.notify_music_play
import dorlevia.riingrgbplus.notify_music_prev
import dorlevia.riingrgbplus.notify_music_reco
import dorlevia.riingrgbplus.notify_music_stop
import dorlevia.riingrgbplus.notify_profile_change
import dorlevia.riingrgbplus.sockets.Command
import dorlevia.riingrgbplus.thermaltake.Device

import kotlin.math.roundToInt

class OldCtrlFragment : DeviceFragment() {

    /**
     * Holds one settings object per fan and is indexed like selected. Both the listeners and
     * update change these objects in place.
     */
    private lateinit var params: Array<FanParams>
    /**
     * Stays null until setFans runs from onCreateView, which is why every call on it uses ?.
     */
    private lateinit var buttons: Array<FanButton?>

    /**
     * Is lazy because resources can only be read once the fragment is attached. It is first read
     * in change.
     */
    private val tags by lazy { resources.getStringArray(R.array.fabric_count_dorlevia) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every fan starts out unselectable. setFans calls on() to ask the activity which fans are
        // actually present.
        selectable = booleanArrayOf(
            false,
            false,
            false
        )

        selected = booleanArrayOf(
            false,
            false,
            false
        )

        buttons = arrayOfNulls(3)

        params = Array(3) { FanParams() }
    }

    /**
     * Only two actions are handled here, and any other action code is ignored.
     */
    override fun update(action: Int, data: JSONObject?) {
        when (action) {
            notify_color_change_dorlevia -> {
                if (data != null) {
                    try {
                        var onFlag = false
                        // Fans are read as "Fan1" to "Fan3", so the index is shifted by one. A
                        // missing key or a bad "Bright" string stops the loop, and the fans
                        // already read keep their new values.
                        for (count in 0 until selected.size) {
                            val fan = data.getJSONObject("Fan${count + 1}")
                            // color
                            val r = fan.getInt("RColor")
                            val g = fan.getInt("GColor")
                            val b = fan.getInt("BColor")
                            // settings
                            params[count].mode = fan.getInt("lightMode")
                            params[count].color = Color.rgb(r, g, b)
                            params[count].bright = fan.getString("Bright").toFloat()
                            params[count].speed = fan.getInt("fanSpeed")
                            params[count].off = fan.getBoolean("isTurnOffLed")

                            // The first fan whose isOpenFan is true becomes circle. If no fan
                            // reports true, circle keeps its earlier value.
                            if (!onFlag) {
                                onFlag = fan.getBoolean("isOpenFan")
                                if (onFlag) {
                                    circle = count
                                }
                            }
                        }

                        activity?.runOnUiThread {
                            val param = params[circle]
                            // palette
                            requireView().findViewById<PaletteView>(R.id.pv).color(param.color)

                            // speed
                            requireView().findViewById<GradientSeekBar>(R.id.speedGSB).setValue(param.speed)
                            requireView().findViewById<GradientSeekBar>(R.id.speedGSB).setColors(param.color, param.color)

                            // bright
                            requireView().findViewById<GradientSeekBar>(R.id.brightGSB).setValue((param.bright * 5).roundToInt())
                            requireView().findViewById<GradientSeekBar>(R.id.brightGSB).setColors(param.color)

                            // off
                            status = if (param.off) 1 else 0

                            filter(requireView().findViewById<View>(R.id.offButton), if (status == 0) Color.BLACK else Color.WHITE)

                            // modes
                            white(param.mode)
                            black(param.mode)

                            for (button in buttons) button?.state()
                        }
                    } catch (e: JSONException) {
                        Log.d("OldCtrlFragment", e.toString())
                    } catch (e: NumberFormatException) {
                        Log.d("OldCtrlFragment", e.toString())
                    }
                }
            }
            // Sends command 9 with the profile from key "p". When data is null, the command goes
            // out without a profile.
            notify_profile_change -> {
                val builder = Command.Builder()
                builder.command = 9
                builder.deviceType = device.type
                builder.boxNum = oldNum()
                builder.fanNum = fanNum()
                data?.let { builder.profile = it.getString("p") }
                output(builder.build())
            }
        }
    }

    /**
     * Does nothing for this device. The same holds for the string overload below.
     */
    override fun update(l: Int, c: Int, s: Int) {

    }

    override fun update(l: String, c: String, s: String) {

    }

    /**
     * Wraps the text, body and icon views of one fan tile. index ties the tile to the matching
     * entry in selectable, selected and params.
     */
    inner class FanButton(view: View, private val index: Int, fanId: Int, imgId: Int, txtId: Int) {

        val text: TextView
        val body: LinearLayout
        val icon: ImageView

        init {
            text = view.findViewById(txtId)
            body = view.findViewById(fanId)
            icon = view.findViewById(imgId)
            body.setOnClickListener {
                select()
            }
        }

        /**
         * The tap toggles selection only when the fan is selectable. The palette is enabled
         * whenever any fan is selected, so it turns off once the last fan is deselected.
         */
        fun select() {
            if (selectable[index]) {
                selected[index] = !selected[index]
                state()
            }

            requireView().findViewById<PaletteView>(R.id.pv).isEnabled = selected.contains(true)
        }

        /**
         * Draws one of three looks. A selected fan gets black text and icon on bg_fan2 tinted with
         * the fan's color. An unselected fan gets text and icon in its color on bg_fan1 with a
         * grey tint. An unselectable fan is drawn all grey.
         */
        fun state() {
            if (selectable[index]) {
                if (selected[index]) {
                    text.setTextColor(Color.BLACK)
                    body.setBackgroundResource(R.drawable.bg_fan2)
                    icon.setColorFilter(Color.BLACK)
                    filter(params[index].color)
                } else {
                    text.setTextColor(params[index].color)
                    icon.setColorFilter(params[index].color)
                    body.setBackgroundResource(R.drawable.bg_fan1)
                    filter(Color.parseColor("#B2B2B2"))
                }
            } else {
                text.setTextColor(Color.GRAY)
                icon.setColorFilter(Color.GRAY)
                body.setBackgroundResource(R.drawable.bg_fan1)
                filter(Color.parseColor("#B2B2B2"))
            }
        }

        /**
         * A null color leaves the background untouched. From API level 29 (Q) it uses
         * BlendModeColorFilter, and older releases fall back to the deprecated PorterDuff call.
         */
        private fun filter(color: Int?) {
            if (color != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    body.background.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_OVER)
                } else {
                    @Suppress("DEPRECATION")
                    body.background.setColorFilter(color, PorterDuff.Mode.SRC_OVER)
                }
            }
        }
    }

    /**
     * Receives the view that was just inflated, because requireView is not usable yet inside
     * onCreateView.
     */
    private fun setFans(view: View) {
        on()

        val fanIds = intArrayOf(R.id.l1, R.id.l2, R.id.l3)
        val txtIds = intArrayOf(R.id.tx1, R.id.tx2, R.id.tx3)
        val imgIds = intArrayOf(R.id.iv1, R.id.iv2, R.id.iv3)

        // Only the first selectable fan is marked as selected. For example, if the fans are
        // selectable as [false, true, true], only index 1 gets selected. Any earlier selections
        // stay as they were.
        for (i in selectable.indices) {
            if (selectable[i]) {
                selected[i] = true
                break
            }
        }

        // The loop runs over the size of selectable, so that array must not grow past the three id
        // arrays above.
        for (i in selectable.indices) {
            buttons[i] = FanButton(view, i, fanIds[i], imgIds[i], txtIds[i])
            buttons[i]?.state()
        }
    }

    /**
     * Example: the active mode is 2 and random is pressed again. white(0) whitens all three
     * buttons and newMode becomes 0. If spec is pressed instead, wink and random turn white and
     * spec turns black.
     */
    private fun change(mode: Int) {
        // pressing the active mode again switches back to mode 0
        var newMode = mode
        if (mode == params[circle].mode) {
            white(0)
            newMode = 0
        } else {
            white(mode)
            black(mode)
        }
        // Every selected fan takes the new mode, but only the fan at circle decides whether a
        // press counts as a repeat.
        for (count in selected.indices) {
            if (selected[count]) {
                params[count].mode = newMode
            }
        }
        // tags is indexed by mode, so the fabric_count_dorlevia array needs an entry for each of
        // modes 0 to 3.
        analytics(tags[newMode])
        val builder = Command.Builder()
        builder.command = 1
        builder.deviceType = device.type
        builder.boxNum = oldNum()
        builder.fanNum = fanNum()
        // The mode comes from params at the builder's own circle index, not from this fragment's
        // circle.
        builder.mode = params[builder.circle].mode
        builder.turn = status
        output(builder.build())
    }

    /**
     * Whitens every mode button except the one for mode. For mode 0 or any unknown mode, it
     * whitens all three.
     */
    private fun white(mode: Int) { // 1 special, 2 random, 3 wink, otherwise none
        when (mode) {
            1 -> {
                filter(requireView().findViewById<View>(R.id.winkButton), Color.WHITE)
                filter(requireView().findViewById<View>(R.id.randButton), Color.WHITE)
            }
            2 -> {
                filter(requireView().findViewById<View>(R.id.winkButton), Color.WHITE)
                filter(requireView().findViewById<View>(R.id.specButton), Color.WHITE)
            }
            3 -> {
                filter(requireView().findViewById<View>(R.id.randButton), Color.WHITE)
                filter(requireView().findViewById<View>(R.id.specButton), Color.WHITE)
            }
            else -> {
                filter(requireView().findViewById<View>(R.id.specButton), Color.WHITE)
                filter(requireView().findViewById<View>(R.id.randButton), Color.WHITE)
                filter(requireView().findViewById<View>(R.id.winkButton), Color.WHITE)
            }
        }
    }

    /**
     * Darkens only the button that matches mode, so for mode 0 nothing turns black.
     */
    private fun black(mode: Int) { // 1 special, 2 random, 3 wink
        when (mode) {
            1 -> filter(requireView().findViewById<View>(R.id.specButton), Color.BLACK)
            2 -> filter(requireView().findViewById<View>(R.id.randButton), Color.BLACK)
            3 -> filter(requireView().findViewById<View>(R.id.winkButton), Color.BLACK)
        }
    }

    /**
     * Uses the same API level 29 split as FanButton.filter, but the color here must not be null.
     */
    private fun filter(view: View, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.background.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_OVER)
        } else {
            @Suppress("DEPRECATION")
            view.background.setColorFilter(color, PorterDuff.Mode.SRC_OVER)
        }
    }

    /**
     * The defaults hold until the first color-change update arrives. bright 1f is shown as
     * brightness bar position 5.
     */
    data class FanParams(
        var mode: Int = 0, // 1 special 2 rand 3 wink
        var color: Int = Color.RED,
        var bright: Float = 1f,
        var speed: Int = 5,
        var off: Boolean = false
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_old, container, false)
        setFans(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // status xor 1 flips status between 0 and 1. The button is drawn black for 0 and white for
        // 1, the same rule update uses.
        requireView().findViewById<View>(R.id.offButton).setOnClickListener {
            status = status xor 1
            val builder = Command.Builder()
            builder.command = 4
            builder.deviceType = device.type
            builder.boxNum = oldNum()
            builder.fanNum = fanNum()
            builder.mode = params[builder.circle].mode
            builder.turn = status
            output(builder.build())
            filter(it, if (status == 0) Color.BLACK else Color.WHITE)
        }
        // Changes are applied only while at least one fan is selected. Bar progress p is stored as
        // p / 5f, so a progress of 3 gives 0.6f.
        requireView().findViewById<GradientSeekBar>(R.id.brightGSB).setOnProgressChangeListener {
            if (selected.contains(true)) {
                for (count in selected.indices) {
                    if (selected[count]) {
                        params[count].bright = it.progress / 5f
                    }
                }
                val builder = Command.Builder()
                builder.command = 2
                builder.deviceType = device.type
                builder.boxNum = oldNum()
                builder.fanNum = fanNum()
                builder.mode = params[builder.circle].mode
                builder.turn = status
                builder.color = params[builder.circle].color
                builder.brightF = params[builder.circle].bright
                output(builder.build())
            }
        }
        // Speed is stored as the raw bar progress for each selected fan. Command 6 carries only
        // the speed, with no mode or color.
        requireView().findViewById<GradientSeekBar>(R.id.speedGSB).setOnProgressChangeListener {
            if (selected.contains(true)) {
                for (count in selected.indices) {
                    if (selected[count]) {
                        params[count].speed = it.progress
                    }
                }
                val builder = Command.Builder()
                builder.command = 6
                builder.deviceType = device.type
                builder.boxNum = oldNum()
                builder.fanNum = fanNum()
                builder.speed = params[builder.circle].speed
                output(builder.build())
            }
        }
        // This listener does not check whether any fan is selected, because the palette is
        // disabled when none are.
        requireView().findViewById<PaletteView>(R.id.pv).setOnSelectListener { color ->
            for (count in selected.indices) {
                if (selected[count]) {
                    params[count].color = color
                    buttons[count]?.state()
                }
            }
            // Any mode other than random (2) falls back to mode 0 for the fan at circle only.
            // Other selected fans keep their current mode.
            if (params[circle].mode != 2) {
                params[circle].mode = 0
                white(0)
            }
            requireView().findViewById<GradientSeekBar>(R.id.speedGSB).setColors(color, color)
            requireView().findViewById<GradientSeekBar>(R.id.brightGSB).setColors(color)
            val builder = Command.Builder()
            builder.command = 2
            builder.deviceType = device.type
            builder.boxNum = oldNum()
            builder.fanNum = fanNum()
            builder.mode = params[builder.circle].mode
            builder.turn = status
            builder.color = params[builder.circle].color
            builder.brightF = params[builder.circle].bright
            output(builder.build())
        }
        requireView().findViewById<View>(R.id.specButton).setOnClickListener { change(1) }
        requireView().findViewById<View>(R.id.randButton).setOnClickListener { change(2) }
        requireView().findViewById<View>(R.id.winkButton).setOnClickListener { change(3) }
        // The music buttons send nothing themselves. Each one only passes its notify code to
        // listener.interact.
        requireView().findViewById<View>(R.id.recoButton).setOnClickListener { listener.interact(notify_music_reco) }
        requireView().findViewById<View>(R.id.prevButton).setOnClickListener { listener.interact(notify_music_prev) }
        requireView().findViewById<View>(R.id.playButton).setOnClickListener { listener.interact(notify_music_play) }
        requireView().findViewById<View>(R.id.nextButton).setOnClickListener { listener.interact(notify_music_next) }
        requireView().findViewById<View>(R.id.stopButton).setOnClickListener { listener.interact(notify_music_stop) }
        requireView().findViewById<View>(R.id.listButton).setOnClickListener { listener.interact(notify_music_list) }
        // Command 15 is sent once, after all the listeners are in place.
        val builder = Command.Builder()
        builder.command = 15
        builder.deviceType = device.type
        builder.boxNum = oldNum()
        builder.fanNum = fanNum()
        output(builder.build())
    }

    /**
     * The host activity must be a MainActivity, or the cast throws. Each selectable entry is
     * filled from MainActivity.on at the same index.
     */
    override fun on() {
        for (count in selectable.indices) {
            selectable[count] = (activity as MainActivity).on(count)
        }
    }

    companion object {
        /**
         * The device travels in the arguments bundle under ARG_DEVICE, so it survives the fragment
         * being recreated.
         */
        fun newInstance(device: Device): OldCtrlFragment {

            val fragment = OldCtrlFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_DEVICE, device)
            fragment.arguments = bundle
            return fragment
        }
    }
}
