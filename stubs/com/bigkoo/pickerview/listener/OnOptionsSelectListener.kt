package com.bigkoo.pickerview.listener

import android.view.View

/**
 * Stand-in for the options picker library's selection callback: receives the chosen index of
 * each column (0 for a column the layout does not have) and the picker's view.
 */
fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
