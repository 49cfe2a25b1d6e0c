/*
 * Bottom popup panel that holds audio player controls and two groups of mode buttons, and drives
 * the AudioHelper it owns. Player buttons call AudioHelper directly. The three light-mode buttons
 * and the two color-mode buttons each act as a radio group: a click marks one button pressed and
 * reports its index through the light or color callback. setLightModeListener and
 * setColorModeListener must be called before any mode button is clicked or mode() runs, because
 * both callbacks are lateinit. The waveform and exception callbacks are handed straight to the
 * player.
 */
package dorlevia.riingrgbplus.thermaltake

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import dorlevia.riingrgbplus.R

class AudioWindow(private val activity: Activity) {
    private val window = PopupWindow(this.activity)
    private var lightButton: Array<TextView>
    private var colorButton: Array<TextView>
    private lateinit var light: (Int) -> Unit
    private lateinit var color: (Int) -> Unit
    val player = AudioHelper(this.activity)

    init {
        val audio = LayoutInflater.from(activity).inflate(R.layout.layout_pop_player, null)
        audio.findViewById<ImageView>(R.id.iv_list).setOnClickListener {
            this.player.file()
        }
        audio.findViewById<ImageView>(R.id.iv_play).setOnClickListener {
            this.player.play()
            it as ImageView
            // After play() recording is always false, so this always shows bg_music1.
            it.setImageResource(if (this.player.recording) R.drawable.bg_music2 else R.drawable.bg_music1)
        }
        audio.findViewById<ImageView>(R.id.iv_prev).setOnClickListener {
            this.player.prev()
        }
        audio.findViewById<ImageView>(R.id.iv_next).setOnClickListener {
            this.player.next()
        }
        audio.findViewById<ImageView>(R.id.iv_stop).setOnClickListener {
            this.player.stop()
        }
        audio.findViewById<ImageView>(R.id.iv_reco).setOnClickListener {
            this.player.record()
            it as ImageView
            // The icon follows the new recording state, showing bg_music2 while recording.
            it.setImageResource(if (this.player.recording) R.drawable.bg_music2 else R.drawable.bg_music1)
        }
        audio.findViewById<Button>(R.id.btn_back).setOnClickListener {
            this.window.dismiss()
        }

        this.lightButton = arrayOf(
            audio.findViewById(R.id.m1),
            audio.findViewById(R.id.m2),
            audio.findViewById(R.id.m3)
        )
        this.colorButton = arrayOf(audio.findViewById(R.id.lm1), audio.findViewById(R.id.lm2))
        // With three buttons, clearing the two wrapped neighbours clears every other button; for
        // example, i = 0 gives top 2 and bottom 1.
        this.lightButton.forEachIndexed { i, _ ->
            this.lightButton[i].setOnClickListener {
                val top = if (i - 1 < 0) 2 else i - 1
                val bottom = if (i + 1 > 2) 0 else i + 1
                this.release(this.lightButton[top])
                this.release(this.lightButton[bottom])
                this.pressed(lightButton[i])
                this.light(i)
            }
        }

        this.colorButton.forEachIndexed { i, _ ->
            this.colorButton[i].setOnClickListener {
                // With two buttons the other one is i - 1, or index 1 when i = 0.
                val top = if (i - 1 >= 0) i - 1 else 1
                this.release(this.colorButton[top])
                this.pressed(this.colorButton[i])
                this.color(i)
            }
        }
        this.window.contentView = audio
        this.window.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Height is read from the "opv_height" preference, with 300 as the default.
        this.window.height =
            this.activity.getSharedPreferences(
                this.activity.getString(R.string.app_name),
                Context.MODE_PRIVATE
            ).getInt("opv_height", 300)
        this.window.isFocusable = false
        this.window.isTouchable = true
        this.window.isOutsideTouchable = false
        // Restores full activity window opacity when the popup closes.
        this.window.setOnDismissListener {
            val attributes = this.activity.window.attributes
            attributes.alpha = 1f
            this.activity.window.attributes = attributes
        }
        // Returning true consumes touches outside the popup; other touches reach the popup.
        // performClick runs for every touch.
        this.window.setTouchInterceptor(View.OnTouchListener { v, event ->
            v.performClick()
            event.action == MotionEvent.ACTION_OUTSIDE
        })
        this.window.update()
    }

    private fun release(tv: TextView) {
        tv.isPressed = false
        tv.setBackgroundResource(R.drawable.bg_fan1)
    }

    private fun pressed(tv: TextView) {
        tv.setBackgroundResource(R.drawable.bg_fan2)
    }

    fun data(intent: Intent) {
        this.player.data(intent)
    }

    /**
     * Sets both groups from index l (0..2) and index c (0..1) and fires both callbacks. Larger
     * indices throw ArrayIndexOutOfBoundsException.
     */
    fun mode(l: Int, c: Int) {
        this.lightButton.forEach {
            this.release(it)
        }
        this.colorButton.forEach {
            this.release(it)
        }
        this.pressed(this.lightButton[l])
        this.pressed(this.colorButton[c])
        this.light(l)
        this.color(c)
    }

    fun show(parent: View) {
        // Showing is skipped when the popup is already visible.
        if (!this.window.isShowing) {
            this.window.showAtLocation(parent, Gravity.BOTTOM, 0, 0)
        }
    }

    fun setWaveformsListener(waveforms: (Int) -> Unit) {
        this.player.waveforms = waveforms
    }

    fun setExceptionListener(exception: (Int) -> Unit) {
        this.player.exception = exception
    }

    fun setLightModeListener(mode: (Int) -> Unit) {
        this.light = mode
    }

    fun setColorModeListener(mode: (Int) -> Unit) {
        this.color = mode
    }
}
