package dorlevia.riingrgbplus

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import dorlevia.riingrgbplus.sockets.SocketService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.PcStandIn

/** Runs the main looper until [done] holds; socket replies arrive on other threads. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // The wait fails after [seconds], 10 by default.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Between checks, the main looper runs posted work, and the 20 ms sleep gives the socket
        // threads time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // A last idle runs whatever the final state change posted.
    shadowOf(Looper.getMainLooper()).idle()
}

private val screens = ArrayList<ActivityController<MainActivity>>()

/** Starts MainActivity for [ip] with SocketService bound to it as Android binds it. */
fun controlScreen(ip: String = "127.0.0.1"): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val binder = Robolectric.setupService(SocketService::class.java).onBind(Intent())
    // bindService for SocketService's component returns this binder, so the activity connects as
    // it would on a device.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SocketService::class.java), binder)
    return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("ip", ip)).setup()
            .also { screens.add(it) }
}

/**
 * Closes the test's control screens before [pc] stops, so their sockets end quietly instead of
 * posting a lost-connection dialog into the next test's start.
 */
fun stopControlScreens(pc: PcStandIn) {
    screens.forEach { it.pause().stop().destroy() }
    screens.clear()
    pc.stop()
}

/** Chooses [name] in the first column of the picker shown on top, and taps its OK. */
fun MainActivity.choose(name: String) {
    // show() adds the picker as the last child of content, so the one on top is the last child.
    val shown = findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }
    shown.findViewById<NumberPicker>(R.id.options1).run { value = displayedValues.indexOf(name) }
    shown.findViewById<View>(R.id.tv_ok).performClick()
}
