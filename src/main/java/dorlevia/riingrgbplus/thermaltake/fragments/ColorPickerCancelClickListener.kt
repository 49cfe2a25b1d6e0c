/*
 * Closes the picker's popup window first, then tells the owning fragment to cancel.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.view.View

class ColorPickerCancelClickListener(private val picker: RamCtrlFragment.ColorPicker) : View.OnClickListener {

    override fun onClick(v: View?) {
        picker.window.dismiss()

        picker.fragment.cancel()
    }
}
