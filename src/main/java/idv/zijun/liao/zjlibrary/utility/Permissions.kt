package idv.zijun.liao.zjlibrary.utility

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks, through [activity], for those of [permissions] that are not granted yet; the answer
 * arrives in the activity's onRequestPermissionsResult with [requestCode]. Nothing is asked when
 * all are granted.
 */
fun Context.askPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
    val missing = permissions.filter {
        // Only the missing ones are requested, so the result lists those alone.
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    // When nothing is missing there is no request, and onRequestPermissionsResult is not called.
    if (missing.isNotEmpty()) {
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
    }
}

/**
 * True when every one of [permissions] is granted.
 */
fun Context.hasPermissions(vararg permissions: String): Boolean {
    // An empty list gives true.
    return permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }
}
