package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Stand-in for the analytics SDK (not available here, and no analytics service is rebuilt):
 * [logEvent] only writes the event and its parameters to the log under the tag "FirebaseAnalytics".
 * Only the event and parameter names the app uses are defined.
 */
class FirebaseAnalytics private constructor() {

    /** Logs e.g. `select_content {item_id=..., item_name=..., content_type=effect}`. */
    fun logEvent(name: String, params: Bundle?) {
        @Suppress("DEPRECATION")
        val text = params?.keySet()?.sorted()?.joinToString(", ", "{", "}") { "$it=${params.get(it)}" } ?: "{}"
        Log.i(TAG, "$name $text")
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance by lazy { FirebaseAnalytics() }

        /**
         * The context is ignored here; the real SDK uses it to get its instance.
         */
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
