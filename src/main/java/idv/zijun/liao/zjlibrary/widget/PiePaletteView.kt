/*
 * Draws a ring of coloured sectors around a central disc and turns touches into sector selection
 * and recolouring. setType builds the colors and selections arrays and the sector angle.
 * onSizeChanged derives the radii and rectangles that both onDraw and onTouchEvent read, so
 * nothing is drawn until the size is non-zero. While any sector is selected, the centre shows a
 * sweep-gradient palette, and tapping it copies the pixel colour under the finger into every
 * selected sector. Results leave through the four callbacks given to setOnSelectListener, which
 * must be set before the first touch or dismiss call.
 */
package idv.zijun.liao.zjlibrary.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import idv.zijun.liao.zjlibrary.R
import idv.zijun.liao.zjlibrary.utility.angle
import idv.zijun.liao.zjlibrary.utility.distance
import idv.zijun.liao.zjlibrary.utility.dp2px

class PiePaletteView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private var radius = 0F
    private var paletteSize = 0F
    private var pieSize = 0F
    private var level = 0F
    private var border = 0F

    /**
     * Index of the sector the current drag last toggled, so each sector toggles once per pass
     * under the finger; -1 means none yet.
     */
    private var lastMoved = -1
    /**
     * Time of ACTION_DOWN in milliseconds; moves within SENSITIVITY of it are ignored.
     */
    private var start = 0L

    /**
     * Set when a drag toggled a sector, so the UP that follows only ends the drag instead of being
     * read as a tap.
     */
    private var moving = false
    private var selecting = false
    /**
     * When true, taps select or clear every sector at once and drags toggle nothing.
     */
    private var selectAll = false

    /**
     * Number of sectors; it fixes the sizes of colors and selections.
     */
    private var type = 12
    /**
     * Android measures degrees clockwise from three o'clock, so -90 starts the first sector at the
     * top.
     */
    private var startAngle = -90f
    private var sweepAngle = 0f   // 每個扇形角度
    private var shiftAngle = 180f  // 角度計算的偏移
    private lateinit var center: PointF
    private lateinit var colors: IntArray
    private lateinit var selections: BooleanArray

    private val palettePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val piePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Idle sectors are inset by level + border; selected ones use pieWorkRect, inset by border
     * only, so they stick out level pixels further.
     */
    private val pieIdleRect = RectF()
    private val pieWorkRect = RectF()

    private lateinit var sweepGradient: SweepGradient

    /**
     * pie receives the index and colour of a newly selected sector, and palette receives the
     * selections and the picked colour before it is applied. direction receives whether the
     * centre-tap angle lies in [0, 180), and nothing runs after an UP or dismiss leaves no sector
     * selected.
     */
    private lateinit var pie: (Int, Int) -> Unit
    private lateinit var palette: (BooleanArray, Int) -> Unit
    private lateinit var direction: (Boolean) -> Unit
    private lateinit var nothing: () -> Unit

    init {
        // The hue attribute sets the sector count, defaulting to 12; recycle runs even if setType
        // throws.
        context.theme.obtainStyledAttributes(attributeSet, R.styleable.PiePaletteView, 0, 0).apply {
            try {
                setType(getInt(R.styleable.PiePaletteView_hue, 12))
            } finally {
                recycle()
            }
        }

        level = dp2px(8)
        border = dp2px(1)

        borderPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = border
            color = Color.WHITE
        }

        whitePaint.apply { color = Color.WHITE }

        maskPaint.apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

        // onTouchEvent reads the palette colour from this cache.
        isDrawingCacheEnabled = true
    }

    private fun setColorsByReference() {
        val hues = resources.getIntArray(
            when (type) {
                6 -> R.array.default_palette_hue_6
                9 -> R.array.default_palette_hue_9
                18 -> R.array.default_palette_hue_18
                else -> R.array.default_palette_hue_12
            }
        )
        // One colour per sector: other counts repeat the 12 hues in turn.
        colors = IntArray(type) { hues[it % hues.size] }
    }

    private fun setAngleParamsByType() {
        // For example, 12 sectors give 30 degrees each and 9 give 40.
        sweepAngle = 360f.div(type)
        selections = BooleanArray(type) { false }
    }

    fun filling(colors: IntArray) {
        // An array of any other length is ignored and only a redraw happens; a matching one is
        // kept as given.
        if (colors.size == type) this.colors = colors
        invalidate()
    }

    fun filling(color: Int) {
        colors.fill(color)
        invalidate()
    }

    /**
     * Clears every selection, hides the palette and reports through nothing; the listeners must
     * already be set.
     */
    fun dismiss() {
        selections.fill(false)
        selecting = false
        invalidate()
        nothing.invoke()
    }

    fun getType(): Int {
        return type
    }

    fun getColors(): IntArray {
        return colors
    }

    fun getSelections(): BooleanArray {
        return selections
    }

    fun getSelecting(): Boolean {
        return selecting
    }

    fun getSelectAll(): Boolean {
        return selectAll
    }

    fun setSelectAll(selectAll: Boolean) {
        this.selectAll = selectAll
    }

    /**
     * colors and selections are both rebuilt for the new type, so earlier colours and selections
     * are dropped. Types other than 6, 9 and 18 take their colours from the 12-hue palette.
     */
    fun setType(t: Int) {
        type = t
        setColorsByReference()
        setAngleParamsByType()
    }

    fun setOnSelectListener(
        pie: (Int, Int) -> Unit,
        palette: (BooleanArray, Int) -> Unit,
        direction: (Boolean) -> Unit,
        nothing: () -> Unit
    ) {
        this.pie = pie
        this.palette = palette
        this.direction = direction
        this.nothing = nothing
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        with(this) {
            // For w = 400 and h = 300, radius is 150 and center is (200, 150); with level 8 and
            // border 1 in pixels, pieSize is 36.5 and paletteSize is 150 - 9 - 36.5 = 104.5.
            radius = w.coerceAtMost(h).div(2f)
            center = PointF(w / 2f, h / 2f)

            if (radius > 0) {
                pieSize = radius.div(4).minus(border)

                pieIdleRect.set(
                    -radius + (level + border),
                    -radius + (level + border),
                    radius - (level + border),
                    radius - (level + border)
                )

                pieWorkRect.set(
                    -radius + border,
                    -radius + border,
                    radius - border,
                    radius - border
                )

                // Inner edge of the idle ring, which is also the palette disc's radius.
                paletteSize = radius - (level + border) - pieSize
            }

            // The gradient is centred on (0, 0) because onDraw translates the canvas to center
            // before drawing.
            sweepGradient = SweepGradient(
                0f, 0f,
                resources.getIntArray(R.array.default_palette_spectrum),
                null
            )

            palettePaint.shader = sweepGradient

            // Drawing into an offscreen software layer lets the CLEAR mask erase only this view's
            // pixels, leaving the centre transparent.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        with(canvas) {
            if (radius > 0) {
                translate(center.x, center.y)  // x 向右為正, y 向下為正
                var start = startAngle
                repeat(type) {
                    // useCenter = true draws full wedges down to the centre; their inner part is
                    // then covered by the palette or erased by the mask.
                    val rect = if (selections[it]) pieWorkRect else pieIdleRect  // 選中後矩形放大
                    // A disabled view shows every sector grey without changing colors.
                    val color = if (isEnabled) colors[it] else Color.GRAY
                    piePaint.color = color
                    drawArc(rect, start, sweepAngle, true, piePaint)
                    drawArc(rect, start, sweepAngle, true, borderPaint) // 每個扇形添加外部白框
                    start += sweepAngle
                }
                if (selecting) {  // 顯示調色板
                    drawCircle(0f, 0f, paletteSize, palettePaint)
                    drawCircle(0f, 0f, radius / 7f, whitePaint)
                } else {  // 遮擋圆盤中間色
                    drawCircle(0f, 0f, paletteSize, maskPaint)
                }

                drawCircle(0f, 0f, paletteSize, borderPaint)  // 添加調色板白框
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        invalidate()
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        with(this) {
            val dist = distance(event.x, event.y)
            val angle = angle(shiftAngle, event.x, event.y)
            // For example, an angle of 95 with sweepAngle 30 truncates to sector 3.
            val index = (angle.div(sweepAngle)).toInt()  // 換算為扇形索引
            when (event.action) {
                MotionEvent.ACTION_DOWN -> start = System.currentTimeMillis()
                MotionEvent.ACTION_MOVE -> {  // 對扇形的選中操作
                    // A drag toggles a sector only after the press delay, only within the ring
                    // between the palette edge and the outer radius, and only once per entry into
                    // a new sector.
                    if (isEnabled &&
                        System.currentTimeMillis() - start > SENSITIVITY &&
                        dist > paletteSize && dist < radius &&
                        !selectAll &&
                        lastMoved != index) {
                        lastMoved = index
                        selections[index] = !selections[index]
                        selecting = selections.contains(true)
                        moving = true
                        postInvalidate()
                        // pie is called only when the sector becomes selected, not when it is
                        // cleared.
                        if (selections[index]) pie(index, colors[index])
                    }
                }
                // A drag that a parent takes over ends without an UP, so its state is reset here.
                MotionEvent.ACTION_CANCEL -> {
                    moving = false; lastMoved = -1
                }
                MotionEvent.ACTION_UP -> {
                    when {
                        // Branch order matters: a finished drag is checked before any tap
                        // handling, so releasing over the palette after dragging does not
                        // recolour.
                        moving && isEnabled -> {  // 拖動操作後
                            selecting = selections.contains(true)
                            moving = false; lastMoved = -1
                            invalidate()
                        }
                        selecting && isEnabled -> {
                            if (dist <= paletteSize) {  // 點中調色板進行染色
                                buildDrawingCache()
                                // The pixel is read in view coordinates, matching the cache; a tap
                                // inside the white radius / 7 circle yields white.
                                val color = drawingCache.getPixel(event.x.toInt(), event.y.toInt())
                                // palette sees the selections before they are cleared, together
                                // with the colour about to be written.
                                palette(selections, color)
                                selections.forEachIndexed { i, b -> if (b) colors[i] = color }
                                selections.fill(false)
                                selecting = false
                            } else if (dist > paletteSize && dist < radius - level) {  // 點中扇形進行選中配置
                                // With selectAll, tapping any sector clears everything;
                                // selections[index] is then false, so pie is not called.
                                if (selectAll) selections.fill(false)
                                else selections[index] = !selections[index]
                                selecting = selections.contains(true)
                                if (selections[index]) pie(index, colors[index])
                            } else {
                                selections.fill(false)
                                selecting = false
                            }
                        }
                        // With nothing selected, a centre tap reports a direction instead of
                        // recolouring, even when the view is disabled.
                        dist <= paletteSize -> {
                            direction(angle >= 0 && angle < 180)
                        }
                        // A tap on an idle sector always selects and never toggles off; with
                        // selectAll it selects every sector, but pie reports only the tapped one.
                        dist > paletteSize && dist < radius - level && isEnabled -> {
                            if (selectAll) selections.fill(true)
                            else selections[index] = true
                            selecting = true
                            pie(index, colors[index])  // listener => 調色板渲染
                        }
                        else -> performClick()
                    }
                    // Runs after every UP that leaves nothing selected, including after
                    // performClick and direction taps.
                    if (!selecting) nothing()
                    invalidate()
                }
            }
            // Returning true for every action, including DOWN, keeps the MOVE, UP and CANCEL
            // events of the gesture coming to this view.
            return true
        }
    }

    companion object {
        // 按下後需經過的毫秒數才開始處理拖動
        private const val SENSITIVITY = 100L
    }
}
