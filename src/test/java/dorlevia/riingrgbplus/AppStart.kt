package dorlevia.riingrgbplus

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The app's start command (see README), not a test: surefire leaves it out unless it is named with
 * -Dtest=AppStart. Robolectric, the app's host here, starts the manifest's launcher activity as
 * Android would, runs its looper, starts each activity the app asks for and prints each screen it
 * reaches: the activity and the texts it shows. It clicks nothing and reports no network.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity for this package.
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        var intent: Intent? = launcher.setClassName(app, info.name)
        val seen = HashSet<String>()
        // add() returns false for an activity already shown, so a loop such as A→B→A stops. A null
        // intent means the last screen started nothing.
        while (intent != null && seen.add(intent.component!!.className)) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Two seconds of main-looper time let posted and delayed work fill the screen before
            // its texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            println("== screen: ${type.simpleName}")
            texts(activity.window.decorView).forEach { println("   $it") }
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
                println("   [dialog]")
                dialog.window?.decorView?.let { texts(it).forEach { t -> println("     $t") } }
            }
            // Only the earliest activity this screen started is followed; later ones are dropped.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    /**
     * Hidden views and everything under them are skipped. Buttons are TextViews, so their labels
     * print too.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
