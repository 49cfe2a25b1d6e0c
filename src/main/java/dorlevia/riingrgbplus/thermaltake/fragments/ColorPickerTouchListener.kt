/*
 * Performs a click on every touch, and consumes the event only when it lands outside the view.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.view.MotionEvent
import android.view.View

object ColorPickerTouchListener : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        v.performClick()

        return (event.action == MotionEvent.ACTION_OUTSIDE)
    }
}
