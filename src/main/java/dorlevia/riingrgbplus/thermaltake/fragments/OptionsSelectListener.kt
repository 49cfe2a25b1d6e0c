package dorlevia.riingrgbplus.thermaltake.fragments

import android.view.View
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import dorlevia.riingrgbplus.MainActivity
import dorlevia.riingrgbplus.sockets.Command
import dorlevia.riingrgbplus.notify_music_change
import dorlevia.riingrgbplus.notify_voice_change

/**
 * @brief This class is used to listen to effect option pickers and update accordingly.
 * It is called every time the user makes a choice from an effect option picker.
 */

internal class OptionsSelectListener(
    private val activity : MainActivity,
    private val fragment : RamCtrlFragment
) : OnOptionsSelectListener {

    override fun onOptionsSelect(options1 : Int, options2 : Int, options3 : Int, view : View?) {
        // An index of -1 selects the voice effect, which is kept apart from the main effect list.
        val e = if (fragment.indexes[options1] == -1)
            activity.effects.voice
        else
            activity.effects.list[fragment.indexes[options1]]

        val m = e.command
        // Picker columns two and three give indexes that the fragment turns into the color and
        // speed values for this effect.
        val c = fragment.convertOptionC(e, options2)
        val s = fragment.convertOptionS(e, options3)

        // If the effect is a lock effect, set all other fans to mode 7 with the selected speed.
        // Else, if the fragment is in lock mode, set all other fans to what user selected.
        if (e.lock) {
            // Index 0 is skipped here because the shared assignment below writes the selected
            // circle, which is reset to 0.
            for (i in 1 until fragment.device.led.size) {
                fragment.lightModes[i] = 7
                fragment.colorModes[i] = 2
                fragment.speedModes[i] = s
            }
            fragment.circle     = 0
        } else if (fragment.lock) {
            for (i in 1 until fragment.device.led.size) {
                fragment.lightModes[i] = m
                fragment.colorModes[i] = c
                fragment.speedModes[i] = s
            }
            fragment.circle     = 0
        }

        // Update light modes and update fragment contents.
        fragment.lightModes[fragment.circle] = m
        // This runs after any lock handling, so in lock cases circle 0 receives the selected
        // values.
        fragment.colorModes[fragment.circle] = c
        fragment.speedModes[fragment.circle] = s

        when (e.command) {
            // Voice mode is handled separately
            -1 -> activity.interact(notify_voice_change, fragment.device.type, fragment.fanNum(), s)
            in 11 .. 13 -> activity.interact(notify_music_change, e.command - 11, c)
            else -> {
                // If all fans are in light mode 2, change all fan color modes to 2.
                // Else, only set color mode 1 on fans that are in light mode 2.
                var flag = true
                // Every LED group, including index 0, must be in light mode 2 for the flag to stay
                // true.
                for (i in 0 until fragment.device.led.size)
                    if (fragment.lightModes[i] != 2)
                        flag = false

                if (flag)
                    // Index 0 keeps the color mode it was just given, and only the others are
                    // forced to 2.
                    for (i in 1 until fragment.device.led.size)
                        fragment.colorModes[i] = 2
                else
                    for (i in 0 until fragment.device.led.size)
                        if (fragment.lightModes[i] == 2)
                            fragment.colorModes[i] = 1

                activity.output(Command.Builder().apply {
                    command    = 1
                    memNum     = fragment.fanNum()
                    fanType    = fragment.device.type
                    status     = fragment.status
                    // The builder gets the fragment's arrays themselves, so it reads their state
                    // at the moment of building.
                    lightModes = fragment.lightModes
                    colorModes = fragment.colorModes
                    speedModes = fragment.speedModes
                }.build())
            }
        }

        // Analytics and the view update run after the device command, on every branch of the
        // command switch.
        fragment.analytics(e.tag)
        fragment.update(m, c, s)
    }

}
