/*
 * Toggles one LED zone button and keeps the fragment's selection flags, the brightness seek bar,
 * the color picker and the buttons' highlight states in step. While the current circle's color
 * mode is 2 or 3, taps do nothing. In mode 1 all zones act as one, so one tap sets every zone.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.view.View
import idv.zijun.liao.zjlibrary.widget.GradientSeekBar
import dorlevia.riingrgbplus.R

class BlurButtonClickListener(private val index: Int, private val runnable: LayoutRunnable) : View.OnClickListener {

    override fun onClick(v: View) {
        // Modes 2 and 3 ignore taps entirely, so none of the shared state changes.
        if (runnable.fragment.colorModes[runnable.fragment.circle] != 2 && runnable.fragment.colorModes[runnable.fragment.circle] != 3) {
            v.bringToFront()

            runnable.fragment.selections[index] = !runnable.fragment.selections[index]

            // In mode 1 the new state of this zone is copied to all zones: turning zone 2 on turns
            // every zone on.
            if (runnable.fragment.colorModes[runnable.fragment.circle] == 1) runnable.fragment.selections.fill(runnable.fragment.selections[index])

            // selecting is true while at least one zone is selected, and it gates the seek bar and
            // the picker below.
            runnable.fragment.selecting = runnable.fragment.selections.contains(true)

            runnable.fragment.view!!.findViewById<GradientSeekBar>(R.id.gsb).isEnabled = runnable.fragment.selecting

            if (runnable.fragment.selecting) {
                runnable.fragment.picker.show(runnable.fragment.view!!.findViewById(R.id.rootViewF))

                // Mode 0 reads per-zone brightness for the current circle; mode 1 reads from
                // single.bright[0], indexed by circle.
                if (runnable.fragment.colorModes[runnable.fragment.circle] == 0) {
                    runnable.fragment.rgb.bright[runnable.fragment.circle]?.let { // rgb
                        // The seek bar works in tenths, so a stored brightness of 0.5 becomes 5.
                        // It is only set when this zone has just been turned on.
                        if (runnable.fragment.selections[index]) runnable.fragment.view!!.findViewById<GradientSeekBar>(R.id.gsb).setValue((it[index] * 10).toInt())
                    }
                } else runnable.fragment.single.bright[0]?.let { // single
                    runnable.fragment.view!!.findViewById<GradientSeekBar>(R.id.gsb).setValue((it[runnable.fragment.circle] * 10).toInt())
                }
            } else {
                // With nothing selected, the seek bar returns to 10, which is brightness 1.0 on
                // the same tenths scale.
                runnable.fragment.view!!.findViewById<GradientSeekBar>(R.id.gsb).setValue(10)

                runnable.fragment.picker.hide()
            }

            // Button highlight mirrors the selection: all buttons in mode 1, otherwise only the
            // tapped one.
            if (runnable.fragment.colorModes[runnable.fragment.circle] == 1) {
                runnable.fragment.blurs.forEach { it?.state = runnable.fragment.selections[index] }
            } else runnable.fragment.blurs[index]?.state = runnable.fragment.selections[index]
        }
    }
}
