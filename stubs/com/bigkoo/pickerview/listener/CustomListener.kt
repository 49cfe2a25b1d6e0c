package com.bigkoo.pickerview.listener

import android.view.View

/**
 * Stand-in for the options picker library's layout hook: called once with the inflated custom
 * layout so the caller can size the panel and wire its buttons.
 */
fun interface CustomListener {
    fun customLayout(v: View)
}
