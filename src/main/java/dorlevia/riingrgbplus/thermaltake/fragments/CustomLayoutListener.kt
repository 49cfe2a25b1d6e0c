package dorlevia.riingrgbplus.thermaltake.fragments

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.listener.CustomListener
import dorlevia.riingrgbplus.MainActivity
import dorlevia.riingrgbplus.R

/**
 * @brief Custom layout of the effect picker bottom panel.
 */

internal class CustomLayoutListener(
    private val activity    : MainActivity,
    private val fragment    : RamCtrlFragment
) : CustomListener {

    override fun customLayout(v : View) {
        // Set layout parameters of Effect Picker from the stored height and bottom navigation margin.
        v.findViewById<LinearLayout>(R.id.panel_opv).layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            activity.preferences.getInt("opv_height", 300)
        ).apply {
            // The bottom margin keeps the panel above the navigation bar, and it is 0 when no
            // height has been stored.
            setMargins(0, 0, 0, activity.preferences.getInt("nav", 0))
        }

        // Add event to OK button
        v.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            // Data is returned only when the list has effects, so an empty list never pushes a
            // selection. The picker is dismissed in either case.
            if (activity.effects.list.size > 0)
                fragment.effectPicker.returnData()
            fragment.effectPicker.dismiss()
        }

        // Add event to Cancel button
        v.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            fragment.effectPicker.dismiss()
        }
    }

}
