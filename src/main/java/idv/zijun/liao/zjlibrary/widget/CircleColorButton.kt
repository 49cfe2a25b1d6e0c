package idv.zijun.liao.zjlibrary.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import idv.zijun.liao.zjlibrary.R
import idv.zijun.liao.zjlibrary.utility.dp2px

/**
 * A clickable round swatch of [primaryColor], set with the layout attribute app:primaryColor
 * (white when absent). It is drawn as large as fits the view, with a thin grey rim.
 */
class CircleColorButton(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    val primaryColor: Int

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        context.theme.obtainStyledAttributes(attributeSet, R.styleable.CircleColorButton, 0, 0).apply {
            try {
                // primaryColor is a val, so it must be assigned here. The finally block recycles
                // the array even if reading throws.
                primaryColor = getColor(R.styleable.CircleColorButton_primaryColor, Color.WHITE)
            } finally {
                recycle()
            }
        }

        fillPaint.color = primaryColor
        rimPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = dp2px(1)
            color = Color.LTGRAY
        }

        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        // The stroke is centred on the circle, so taking off its full width keeps the rim inside
        // the view. Example: a 48px square with a 2px stroke gives radius 22.
        val radius = w.coerceAtMost(h) / 2f - rimPaint.strokeWidth
        // A view too small for the rim draws nothing.
        if (radius <= 0) return
        val cx = paddingLeft + w / 2f
        val cy = paddingTop + h / 2f
        // A pressed swatch shrinks a little, as feedback for the click.
        val r = if (isPressed) radius * 0.9f else radius
        canvas.drawCircle(cx, cy, r, fillPaint)
        canvas.drawCircle(cx, cy, r, rimPaint)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Redraws on press and release, since onDraw depends on isPressed.
        invalidate()
    }
}
