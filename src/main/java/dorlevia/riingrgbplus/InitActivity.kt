/*
 * Shows the logo as a splash screen and measures two sizes into the preferences file named after
 * the app. After one second it moves on to ScanActivity and finishes, so Back does not return
 * here. MainActivity reads the stored "opv_height" and "nav" values to size and lift its bottom
 * pickers.
 */
package dorlevia.riingrgbplus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import com.facebook.drawee.view.SimpleDraweeView
import kotlin.math.roundToInt

class InitActivity : AppCompatActivity() {
    private val preferences by lazy {
        getSharedPreferences(
            getString(R.string.app_name),
            Context.MODE_PRIVATE
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_init)
        supportActionBar?.hide()
        val uri = Uri.Builder().apply {
            scheme("res")
            path(R.drawable.logo.toString())
        }.build()
        findViewById<SimpleDraweeView>(R.id.logo).setImageURI(uri.toString())
        // Runs after layout, so logo.height is measured rather than 0. Example: a 1100 px logo and
        // a 154 px action bar store ((1100 - 154) / 11) * 4.5 = 387.
        findViewById<SimpleDraweeView>(R.id.logo).post {
            val typedValue = TypedValue()
            if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                val actionBarHeight =
                    TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
                val logo = findViewById<SimpleDraweeView>(R.id.logo)
                preferences.edit()
                    .putInt("opv_height", (((logo.height - actionBarHeight) / 11f) * 4.5f).roundToInt())
                    .apply()
            }
        }
        Handler().postDelayed({
            startActivity(Intent(this, ScanActivity::class.java))
            finish()
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        // getIdentifier returns 0 when the platform has no such dimension; then nothing is stored
        // and readers fall back to 0.
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (id > 0) preferences.edit().putInt("nav", resources.getDimensionPixelSize(id)).apply()
    }
}
