package idv.zijun.liao.zjlibrary.utility

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * [dp] density-independent pixels in pixels of the screen (system display metrics).
 */
fun dp2px(dp: Int): Float {
    // Uses the system's metrics rather than a view's; for a display with another density, use the
    // View overload.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics
    )
}

/**
 * [dp] density-independent pixels in pixels of the display [view] is shown on.
 */
fun dp2px(view: View, dp: Int): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), view.resources.displayMetrics
    )
}

/**
 * The distance of the point ([x], [y]), in this view's coordinates, from the view's centre.
 */
fun View.distance(x: Float, y: Float): Float {
    // Example: in a 200×200 view, the point (200, 100) is 100 from the centre.
    return hypot(x - width / 2f, y - height / 2f)
}

/**
 * The direction of the point ([x], [y]), in this view's coordinates, seen from the view's centre:
 * degrees clockwise, in [0, 360).
 *
 * [shift] says where 0 lies: it is the angle of that direction measured from six o'clock (straight
 * down) counter-clockwise on screen. So 180 puts 0 at twelve o'clock (90 at three, 180 at six, 270
 * at nine), the way Canvas.drawArc draws from -90: a point drawn in sector i of a pie of sectors
 * sweepAngle wide gives angle / sweepAngle = i, and [0, 180) is the right half. 0 would put 0 at
 * six o'clock, 90 at three o'clock.
 */
fun View.angle(shift: Float, x: Float, y: Float): Float {
    // atan2(dx, dy) is the angle from six o'clock counter-clockwise (the y axis points down).
    val fromSix = Math.toDegrees(atan2((x - width / 2f).toDouble(), (y - height / 2f).toDouble()))
    // Kotlin's % keeps the sign of the dividend, hence the added 360 and the second %. Example:
    // shift 180 with fromSix 270 gives -90, then 270, which is nine o'clock.
    val a = ((shift - fromSix) % 360.0 + 360.0) % 360.0
    // A value just under 360 can round up to 360 as a Float: that is 0 again.
    return a.toFloat().let { if (it >= 360f) 0f else it }
}
