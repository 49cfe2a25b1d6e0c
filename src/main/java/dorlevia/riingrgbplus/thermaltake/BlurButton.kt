package dorlevia.riingrgbplus.thermaltake

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.View

/**
 * One LED zone over the memory module picture: its shape glows in the zone's colour, and a
 * selected zone is outlined. It keeps a padding of 8dp on every side for the glow, which the
 * caller adds to its size.
 */
class BlurButton(context: Context) : View(context) {

    private val density = resources.displayMetrics.density

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.GRAY
        // The blur radius is 3dp, and the 8dp padding leaves room for it to spread beyond the
        // shape.
        maskFilter = BlurMaskFilter(3 * density, BlurMaskFilter.Blur.NORMAL)
    }

    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // A 2dp outline, drawn over the fill only while selected.
        strokeWidth = 2 * density
        color = Color.WHITE
    }

    /** The outline in the view's own coordinates; null draws the rectangle inside the padding. */
    private var outline: Path? = null

    /** True when the zone is selected, which outlines it. */
    var state = false
        set(value) {
            field = value
            invalidate()
        }

    init {
        // At density 2.0 this is 16 px on each side.
        val dp8 = (8 * density).toInt()
        setPadding(dp8, dp8, dp8, dp8)
        isClickable = true
        // The blur mask filter is drawn only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /** Fills the zone with that colour. */
    fun color(color: Int) {
        fill.color = color
        invalidate()
    }

    /** Gives the zone a polygon outline through these points, in the view's own coordinates. */
    fun coordinates(points: Array<PointF>) {
        outline = Path().apply {
            // The first point starts the path and the rest join it. close() returns to the first
            // point.
            points.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
            close()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Built at draw time, so the rectangle follows the current size and padding.
        val path = outline ?: Path().apply {
            addRect(
                paddingLeft.toFloat(),
                paddingTop.toFloat(),
                (width - paddingRight).toFloat(),
                (height - paddingBottom).toFloat(),
                Path.Direction.CW
            )
        }
        canvas.drawPath(path, fill)
        if (state) canvas.drawPath(path, border)
    }
}
