package com.bigkoo.pickerview.view

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.bigkoo.pickerview.R
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

/**
 * Stand-in for the options picker library's view (not available here). It inflates the app's
 * layout into a full-screen [FrameLayout] that [show] adds to the activity's `android.R.id.content`,
 * with the layout's root `panel_opv` at the bottom, and fills up to three linked columns.
 *
 * Ids it needs in the layout (generated as `com.bigkoo.pickerview.R.id`): `panel_opv` (root),
 * `options1` (required), `options2`, `options3` (optional) as [NumberPicker]s, and `tv_ok`,
 * `tv_cancel` as [TextView]s. Items are shown by `toString()`.
 */
class OptionsPickerView<T> internal constructor(
        context: Context,
        private val listener: OnOptionsSelectListener,
        layoutRes: Int,
        custom: CustomListener?,
        subCalSize: Int,
        private val textSize: Int,
        cancelable: Boolean
) {

    private val activity = context as Activity
    private val frame = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        isClickable = true
        setOnClickListener { if (cancelable) dismiss() }
    }
    private var l1: List<T> = emptyList()
    private var l2: List<List<T>>? = null
    private var l3: List<List<List<T>>>? = null
    private val c1: NumberPicker
    private val c2: NumberPicker?
    private val c3: NumberPicker?

    init {
        LayoutInflater.from(context).inflate(layoutRes, frame, true)
        c1 = frame.findViewById(R.id.options1)
        c2 = frame.findViewById(R.id.options2)
        c3 = frame.findViewById(R.id.options3)
        if (subCalSize > 0) intArrayOf(R.id.tv_ok, R.id.tv_cancel).forEach {
            frame.findViewById<TextView>(it)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, subCalSize.toFloat())
        }
        custom?.customLayout(frame)
        // The custom listener may replace the panel's params; the panel stays at the bottom.
        (frame.findViewById<ViewGroup>(R.id.panel_opv).layoutParams as? FrameLayout.LayoutParams)?.gravity = Gravity.BOTTOM
        c1.setOnValueChangedListener { _, _, i -> fill(c2, l2?.getOrNull(i)); fill(c3, l3?.getOrNull(i)?.getOrNull(c2?.value ?: 0)) }
        c2?.setOnValueChangedListener { _, _, i -> fill(c3, l3?.getOrNull(c1.value)?.getOrNull(i)) }
        fill(c1, l1)
        fill(c2, null)
        fill(c3, null)
    }

    val isShowing: Boolean
        get() = frame.parent != null

    /** One column of items. */
    fun setPicker(list: List<T>) = setPicker(list, emptyList(), emptyList())

    /** Linked columns: column 2 shows `l2[i1]`, column 3 shows `l3[i1][i2]`. */
    fun setPicker(l1: List<T>, l2: List<List<T>>, l3: List<List<List<T>>>) {
        this.l1 = l1
        this.l2 = l2
        this.l3 = l3
        fill(c1, l1, 0)
        fill(c2, l2.getOrNull(0), 0)
        fill(c3, l3.getOrNull(0)?.getOrNull(0), 0)
    }

    /** Selects a row in each column; throws [IndexOutOfBoundsException] if one does not exist. */
    fun setSelectOptions(option1: Int, option2: Int, option3: Int) {
        val s2 = l2?.getOrNull(option1)
        val s3 = l3?.getOrNull(option1)?.getOrNull(option2)
        check(option1, l1.size)
        check(option2, s2?.size ?: 0)
        check(option3, s3?.size ?: 0)
        c1.value = option1
        fill(c2, s2, option2)
        fill(c3, s3, option3)
    }

    fun show() {
        if (!isShowing) activity.findViewById<ViewGroup>(android.R.id.content).addView(frame)
    }

    fun dismiss() {
        (frame.parent as? ViewGroup)?.removeView(frame)
    }

    /** Hands the current selection to the select listener. */
    fun returnData() {
        listener.onOptionsSelect(c1.value, c2?.value ?: 0, c3?.value ?: 0, frame)
    }

    private fun check(index: Int, size: Int) {
        if (index < 0 || index > maxOf(size - 1, 0)) throw IndexOutOfBoundsException("Index: $index, Size: $size")
    }

    /** Shows the items (an empty column for none) and selects [value], or keeps the old row where it still exists. */
    private fun fill(column: NumberPicker?, items: List<T>?, value: Int = column?.value ?: 0) {
        column ?: return
        val names = items.orEmpty().map { it.toString() }.ifEmpty { listOf("") }
        column.displayedValues = null
        column.minValue = 0
        column.maxValue = names.size - 1
        column.displayedValues = names.toTypedArray()
        column.value = value.coerceIn(0, names.size - 1)
        if (textSize > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            column.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat(), column.resources.displayMetrics)
    }
}
