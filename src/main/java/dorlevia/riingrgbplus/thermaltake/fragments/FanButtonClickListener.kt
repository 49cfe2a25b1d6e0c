/*
 * Passes each click to the fan button's select method, ignoring the clicked view.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.view.View

class FanButtonClickListener(private val button: RamCtrlFragment.FanButton) : View.OnClickListener {

    override fun onClick(v: View?) = button.select()
}
