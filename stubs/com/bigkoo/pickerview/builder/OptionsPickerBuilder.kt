package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

/**
 * Stand-in for the options picker library's builder (not available here): collects the settings
 * the app uses and builds an [OptionsPickerView] showing the app's own layout.
 */
class OptionsPickerBuilder(private val context: Context, private val listener: OnOptionsSelectListener) {

    private var subCalSize = 0
    private var titleSize = 0
    private var contentTextSize = 0
    private var cancelable = true
    private var layoutRes = 0
    private var custom: CustomListener? = null

    /** Text size (sp) of the OK and Cancel buttons. */
    fun setSubCalSize(size: Int) = apply { subCalSize = size }

    /** Title text size (sp); the app's layouts have no title, so it is only kept. */
    fun setTitleSize(size: Int) = apply { titleSize = size }

    /** Whether a tap outside the panel dismisses the picker. */
    fun setOutSideCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    /** Text size (sp) of the columns' items. */
    fun setContentTextSize(size: Int) = apply { contentTextSize = size }

    /** The layout to show and the listener that receives it once inflated. */
    fun setLayoutRes(layoutRes: Int, listener: CustomListener?) = apply {
        this.layoutRes = layoutRes
        custom = listener
    }

    fun <T> build(): OptionsPickerView<T> =
            OptionsPickerView(context, listener, layoutRes, custom, subCalSize, contentTextSize, cancelable)
}
