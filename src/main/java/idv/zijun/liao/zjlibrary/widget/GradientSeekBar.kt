package idv.zijun.liao.zjlibrary.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import idv.zijun.liao.zjlibrary.utility.dp2px

/**
 * A seek bar whose track is a colour gradient. The range is the layout's android:max (from 0).
 * The listener hears only the user: setValue and setProgress never call it.
 */
class GradientSeekBar(context: Context, attributeSet: AttributeSet) : AppCompatSeekBar(context, attributeSet) {

    private var listener: ((GradientSeekBar) -> Unit)? = null
    private var tracking = false
    private val trackHeight = dp2px(this, 6)

    init {
        // Gives the bar a gradient track from the start; a single white runs from black to white.
        setColors(Color.WHITE)
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // While the thumb is dragged the listener waits for the finger to lift; other user
                // changes (keys) are reported at once.
                if (fromUser && !tracking) listener?.invoke(this@GradientSeekBar)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // While true, onProgressChanged stays silent, and the lift reports once.
                tracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                tracking = false
                // Called even when the drag ends where it began, so the listener may receive an
                // unchanged value.
                listener?.invoke(this@GradientSeekBar)
            }
        })
    }

    /**
     * Moves the thumb to [value] (clamped to the range) without calling the listener.
     */
    fun setValue(value: Int) {
        // A programmatic change has fromUser false, so the listener is not called.
        progress = value
    }

    /**
     * Paints the track as a left-to-right gradient of [colors]; a single colour runs from black to
     * it.
     */
    fun setColors(vararg colors: Int) {
        // A single colour is widened to two, because a gradient needs two. Example: red gives
        // black to red.
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            if (colors.size == 1) intArrayOf(Color.BLACK, colors[0]) else colors
        )
        // Half the track height rounds the ends fully: a 6dp track gets a 3dp radius.
        gradient.cornerRadius = trackHeight / 2
        // One layer of fixed height, centred, so the track stays thin whatever the bar's height.
        progressDrawable = LayerDrawable(arrayOf(gradient)).apply {
            setLayerGravity(0, Gravity.CENTER_VERTICAL or Gravity.FILL_HORIZONTAL)
            // Truncated to whole pixels: at density 2.625 the 15.75px track becomes 15.
            setLayerHeight(0, trackHeight.toInt())
        }
    }

    /**
     * [listener] is called with this bar when the user has changed it: once when the thumb is let
     * go after a drag or tap, and at each step made with keys. Read the new value from progress.
     */
    fun setOnProgressChangeListener(listener: (GradientSeekBar) -> Unit) {
        this.listener = listener
    }
}
