package idv.zijun.liao.zjlibrary.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import idv.zijun.liao.zjlibrary.R
import idv.zijun.liao.zjlibrary.utility.angle
import idv.zijun.liao.zjlibrary.utility.distance
import idv.zijun.liao.zjlibrary.utility.dp2px
import kotlin.math.cos
import kotlin.math.sin

/**
 * A colour wheel: the hue runs clockwise from red at three o'clock, the saturation from white at
 * the centre to the full hue at the rim (brightness is always full). A touch inside the wheel moves
 * the marker with the finger; lifting the finger picks the colour under it and calls the listener.
 * Disabled, it is drawn faded and picks nothing.
 */
class PaletteView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    /**
     * Zero until onSizeChanged runs; while it is zero or below, drawing and touches do nothing.
     */
    private var radius = 0F
    private var hue = 0F
    private var saturation = 0F
    private var touching = false

    private val wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var listener: ((Int) -> Unit)? = null

    init {
        markerPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = dp2px(2)
        }
    }

    /**
     * [listener] receives each colour the user picks (opaque ARGB).
     */
    fun setOnSelectListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    /**
     * Shows [color] on the wheel: the marker moves to its hue and saturation. It does not call the
     * listener.
     */
    fun color(color: Int) {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hue = hsv[0]
        saturation = hsv[1]
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The margin is four stroke widths, the radius of the marker's outer ring (three widths
        // plus one), so the marker has room at the rim. With a 2 dp stroke of 6 px in a 300×400
        // view, radius = 150 − 24 = 126.
        radius = w.coerceAtMost(h) / 2f - markerPaint.strokeWidth * 4
        // A view smaller than the margin gives radius ≤ 0. No shaders are made, and onDraw and
        // onTouchEvent return early.
        if (radius > 0) {
            // Both shaders are centred at 0,0 because onDraw translates the canvas to the centre.
            // The spectrum starts with red at three o'clock and turns clockwise, as hue does.
            wheelPaint.shader = SweepGradient(0f, 0f, resources.getIntArray(R.array.default_palette_spectrum), null)
            whitePaint.shader = RadialGradient(0f, 0f, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (radius <= 0) return
        with(canvas) {
            save()
            translate(width / 2f, height / 2f)
            // Disabled, both layers drop to alpha 80 of 255, and the marker below is not drawn.
            val alpha = if (isEnabled) 255 else 80
            wheelPaint.alpha = alpha
            whitePaint.alpha = alpha
            drawCircle(0f, 0f, radius, wheelPaint)
            drawCircle(0f, 0f, radius, whitePaint)
            if (isEnabled) {
                // Screen y grows downwards, so a growing angle turns clockwise, matching the
                // spectrum. Saturation 0..1 scales the distance from the centre to the rim.
                val angle = Math.toRadians(hue.toDouble())
                val x = (cos(angle) * saturation * radius).toFloat()
                val y = (sin(angle) * saturation * radius).toFloat()
                val r = markerPaint.strokeWidth * 3
                markerPaint.color = Color.WHITE
                drawCircle(x, y, r, markerPaint)
                // A dark ring just outside the white one keeps the marker visible on both the
                // white centre and the saturated rim.
                markerPaint.color = Color.DKGRAY
                drawCircle(x, y, r + markerPaint.strokeWidth, markerPaint)
            }
            restore()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Without this the fade and the marker would not change until something else redraws the
        // view.
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves a disabled or empty view's touches to its parent.
        if (!isEnabled || radius <= 0) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A touch that starts outside the wheel (the corners of the view) is not taken.
                if (distance(event.x, event.y) > radius) return false
                touching = true
                move(event.x, event.y)
            }
            // Moves count only after a DOWN that started inside the wheel.
            MotionEvent.ACTION_MOVE -> if (touching) move(event.x, event.y)
            MotionEvent.ACTION_UP -> if (touching) {
                touching = false
                move(event.x, event.y)
                // Pairs with the SuppressLint above: accessibility services see the pick as a
                // click.
                performClick()
                // Brightness is fixed at 1 and HSVToColor gives alpha 255, so the listener never
                // gets a dark or translucent colour.
                listener?.invoke(Color.HSVToColor(floatArrayOf(hue, saturation, 1f)))
            }
            // A cancelled gesture calls no listener; the marker stays where the last move put it.
            MotionEvent.ACTION_CANCEL -> touching = false
        }
        return true
    }

    /**
     * Puts the marker under the point ([x], [y]); a point beyond the rim gives the rim's colour.
     */
    private fun move(x: Float, y: Float) {
        // Clockwise from three o'clock, as the spectrum runs.
        hue = angle(90f, x, y)
        // Example: a point 1.5 radii from the centre gives saturation 1, the rim's colour.
        saturation = (distance(x, y) / radius).coerceAtMost(1f)
        invalidate()
    }
}
