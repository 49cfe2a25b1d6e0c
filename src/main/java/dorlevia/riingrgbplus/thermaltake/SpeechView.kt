/*
 * Custom view that draws four coloured rounded bars centred in the view and, while running,
 * animates them to random heights. onSizeChanged lays the bars out at resting size. start picks
 * random targets and runs a 500 ms animator whose end listener calls start again, so the bars keep
 * jumping until stop. stop clears the listeners, cancels the animator and returns the bars to
 * resting size; detaching from the window calls stop.
 */
package dorlevia.riingrgbplus.thermaltake

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import idv.zijun.liao.zjlibrary.utility.dp2px
import kotlin.random.Random

class SpeechView(context: Context, attrs: AttributeSet): View(context, attrs) {

    /**
     * Indices of the four bars; paints, rectFs and deltas are all indexed by it.
     */
    private val range = 0..3
    private val paints = Array(4){ Paint(Paint.ANTI_ALIAS_FLAG) }
    private val rectFs = Array(4){ RectF() }
    private val deltas = Array(4){ 0f }
    private lateinit var animator : ValueAnimator
    /**
     * r is the corner radius and half the bar width, d its double (bar width and gap); t and b are
     * the resting top and bottom, c the vertical centre.
     */
    private var r = 0f
    private var d = 0f
    private var c = 0f
    private var t = 0f
    private var b = 0f

    init {
        val colors = intArrayOf(Color.parseColor("#0092DB"), Color.parseColor("#D9261C"), Color.parseColor("#FBBD04"), Color.parseColor("#34A853"))
        for(index in range){
            paints[index].color = colors[index]
        }

        r = dp2px(4)
        d = r * 2
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for(index in range){
            canvas.drawRoundRect(rectFs[index], r, r, paints[index])
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        c = h / 2f
        // Four bars of width d with three gaps of d span 7d = 14r, so starting 7r left of centre
        // centres them; with r = 8 and w = 200, bars start at x = 44, 76, 108, 140.
        var left = w / 2f - 7 * r
        t = (h / 2) -  r
        b = t + d
        // bars are d wide with a gap of d between them
        for(index in range){
            rectFs[index].set(left, t, d + left, b)
            left += d + d
        }
    }

    fun start(){

        stop()

        // Each delta is d plus a random value below height / 2 - d, so it falls between d and
        // height / 2 - 1.
        val maximum = (height / 2 - d).toInt()
        for(index in range){
            deltas[index] = Random.nextInt(maximum) + d
        }

        animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 500L
        animator.interpolator = AccelerateInterpolator()
        // Grows each bar symmetrically about c: its half-height is delta times the eased fraction
        // plus r, so at fraction 0 it matches the resting bar.
        animator.addUpdateListener {
            for(index in range){
                rectFs[index].set(rectFs[index].left, c - deltas[index] * it.animatedFraction -  r, rectFs[index].right, c + deltas[index] * it.animatedFraction + r)
            }
            postInvalidate()
        }
        animator.addListener(object : AnimatorListenerAdapter(){
            // Restarting on end produces a continuous loop with fresh random heights each 500 ms
            // cycle.
            override fun onAnimationEnd(animation: Animator) {
                start()
            }
        })
        animator.start()
    }

    fun stop(){
        if(::animator.isInitialized){
            // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
            // would otherwise call start again.
            animator.removeAllListeners()
            animator.removeAllUpdateListeners()
            animator.cancel()
            for(index in range){
                // Restores the resting height from t to b while keeping each bar's horizontal
                // position.
                rectFs[index].set(rectFs[index].left,  t, rectFs[index].right, b)
            }
            postInvalidate()
        }
    }
}
