/*
 * Function object that forwards each picked color int to the fragment's colorCommand.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

class ColorPickerColorCommand(private val picker: RamCtrlFragment.ColorPicker) : (Int) -> Unit {

    override fun invoke(color: Int) {
        picker.fragment.colorCommand(color)
    }
}
