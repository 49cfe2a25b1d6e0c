/*
 * When a swatch is clicked, moves the palette view to the swatch's primary color, then sends that
 * same color to the fragment's colorCommand.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.view.View
import idv.zijun.liao.zjlibrary.widget.CircleColorButton
import idv.zijun.liao.zjlibrary.widget.PaletteView

class ColorPickerSwatchClickListener(
    private val pv: PaletteView,
    private val ccb: CircleColorButton,
    private val picker: RamCtrlFragment.ColorPicker,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        pv.color(ccb.primaryColor)

        picker.fragment.colorCommand(ccb.primaryColor)
    }
}
