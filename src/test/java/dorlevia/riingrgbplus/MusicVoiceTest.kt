package dorlevia.riingrgbplus

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dorlevia.riingrgbplus.thermaltake.VoiceFragment
import dorlevia.riingrgbplus.thermaltake.fragments.FanCtrlFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import standin.PcStandIn

/** Music sync and voice control on the control screen, and the voice rules. */
@RunWith(RobolectricTestRunner::class)
class MusicVoiceTest {

    /**
     * Started in start() before the control screen is built, and stopped by stopControlScreens
     * only after every screen is destroyed.
     */
    private val pc = PcStandIn()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun start() {
        pc.start()
        screen = controlScreen()
        // The effect picker opens from the fan fragment's control panel, so no test may pick
        // anything until that fragment is resumed.
        waitFor { screen.get().supportFragmentManager.fragments.any { it is FanCtrlFragment && it.isResumed } }
    }

    @After
    fun stop() = stopControlScreens(pc)

    /** Chooses [name] in the effect picker the fan fragment's control panel opens. */
    private fun pick(name: String) {
        val a = screen.get()
        a.findViewById<View>(R.id.controlPanel).performClick()
        a.choose(name)
    }

    /**
     * Data object of the newest recorded command of type n; List.last() throws
     * NoSuchElementException when none has arrived, so callers wait on the count first.
     */
    private fun last(n: Int) = pc.commands(n).last().getJSONObject("Data")

    @Test
    fun musicModeButtonsReachThePc() {
        pick("Music Level")
        // Picking Music Level must bring the type-1 count to at least 2, and each later tap adds
        // one (3, then 4), so each wait targets the command that the tap just caused.
        waitFor { pc.commands(1).size >= 2 }
        assertEquals("12", last(1).getString("LightMode"))
        val pop = shadowOf(app).latestPopupWindow.contentView
        pop.findViewById<View>(R.id.m3).performClick()
        waitFor { pc.commands(1).size >= 3 }
        assertEquals("13", last(1).getString("LightMode"))
        // The lm2 button keeps LightMode at "13", as set by m3, and changes only ColorMode, to
        // "1".
        pop.findViewById<View>(R.id.lm2).performClick()
        waitFor { pc.commands(1).size >= 4 }
        assertEquals("13", last(1).getString("LightMode"))
        assertEquals("1", last(1).getString("ColorMode"))
    }

    @Test
    fun microphoneLevelsReachThePc() {
        // The fake microphone sleeps 20 ms per read so the recording loop does not spin, fills the
        // whole buffer with the byte 42, and reports every requested byte as read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                data.fill(42)
                return size
            }
        })
        pick("Music Pulse")
        val record = shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.iv_reco)
        record.performClick()
        try {
            waitFor { "07 42" in pc.received }
        } finally {
            record.performClick()
            ShadowAudioRecord.clearSource()
        }
    }

    /** A song picked after a pause plays instead of the paused one, and play ends a recording. */
    @Test
    fun playerPlaysNewPicksAndEndsRecording() {
        val asked = ArrayList<DataSource>()
        // Records each data source given to a MediaPlayer, in order, and answers with default
        // media info.
        ShadowMediaPlayer.setMediaInfoProvider { asked += it; ShadowMediaPlayer.MediaInfo() }
        // A microphone that reads silence, so that recording can run while play is tapped.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                return size
            }
        })
        pick("Music Level")
        val pop = shadowOf(app).latestPopupWindow.contentView
        val play = pop.findViewById<ImageView>(R.id.iv_play)
        val song = { name: String -> Uri.parse("content://songs/$name") }
        // For each song: stop, deliver the picked file as the activity result, tap play, then idle
        // so the player can prepare.
        for (name in listOf("one", "two")) {
            pop.findViewById<View>(R.id.iv_stop).performClick()
            // The file picker's answer.
            shadowOf(screen.get()).callOnActivityResult(1099, Activity.RESULT_OK, Intent().setData(song(name)))
            play.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Exactly two sources in pick order: the second play loaded "two" and did not resume
        // "one".
        assertEquals(listOf(song("one"), song("two")).map { DataSource.toDataSource(app, it) }, asked)
        try {
            pop.findViewById<View>(R.id.iv_reco).performClick()
            play.performClick()
            // The play icon is checked by the drawable resource it was created from, bg_music1.
            assertEquals(R.drawable.bg_music1, shadowOf(play.drawable).createdFromResId)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /** Installs a recognition service and chooses it in the system settings. */
    private fun recognitionService() {
        val info = ServiceInfo().apply {
            packageName = "sr.app"
            name = "sr.app.Recognizer"
            applicationInfo = ApplicationInfo().apply { packageName = "sr.app" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
                ResolveInfo().apply { serviceInfo = info })
        // "sr.app/.Recognizer" is the short flattened form of the sr.app.Recognizer component that
        // the package manager now resolves.
        Settings.Secure.putString(app.contentResolver, "voice_recognition_service", "sr.app/.Recognizer")
    }

    /**
     * The cast throws if no fragment is tagged "voice" or if it is not a VoiceFragment.
     */
    private fun voice() = screen.get().supportFragmentManager.findFragmentByTag("voice") as VoiceFragment

    /** Grants the voice permissions, then opens the voice dialog through [open]. */
    private fun openVoice(open: () -> Unit) {
        // All three permissions are granted before opening, so no permission request interrupts
        // the dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
        open()
        waitFor { screen.get().supportFragmentManager.findFragmentByTag("voice")?.isResumed == true }
    }

    private fun say(phrase: String) {
        val start = voice().requireView().findViewById<View>(R.id.startButton)
        // The start button is driven by a raw press and release rather than a click, with zero
        // times and coordinates.
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val shadow = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The recognizer must have been started for speech recognition before results are
        // delivered to it.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadow.lastRecognizerIntent?.action)
        shadow.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase))
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun resultText() = voice().requireView().findViewById<TextView>(R.id.resultText).text.toString()

    @Test
    fun voiceWithoutServiceAsksToEnableOneThenSendsPhrases() {
        openVoice { pick("Voice") }
        // Without a recognition service, a dialog with the str_t291 message must be showing.
        waitFor { ShadowDialog.getShownDialogs().any { d ->
            d.isShowing && d.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.str_t291) } }
        recognitionService()
        // Back from the system settings, where a service was chosen.
        screen.pause().resume()
        say("what is the temperature")
        // A known phrase goes to the PC as command 6 with Voice "temperature", and the dialog
        // shows "Temperature, ".
        waitFor { pc.commands(6).isNotEmpty() }
        assertEquals("temperature", last(6).getString("Voice"))
        assertEquals("Temperature, ", resultText())
        say("open the pod bay doors")
        // An unknown phrase sends nothing the test waits for; the dialog shows str_t26 instead.
        assertEquals(app.getString(R.string.str_t26), resultText())
    }

    /** Speed steps clamp to 0..4, a colour splits into R, G, B, and a voice phrase goes alone as command 6. */
    @Test
    fun phrasesCombineByTheRules() {
        recognitionService()
        // As the memory fragment's effect picker opens it: device type, ports, starting speed.
        openVoice { screen.get().interact(7067, 1, "10000", 4) }
        // Worked clamp from a starting speed of 4: "faster" stays at 4, "the slowest" gives 0, and
        // "slower" stays at 0.
        val speeds = listOf("faster" to 4, "the slowest" to 0, "slower" to 0)
        speeds.forEachIndexed { i, (phrase, speed) ->
            voice().match(arrayListOf(phrase))
            // Each phrase adds exactly one type-7 command, so the i-th phrase is answered once the
            // count exceeds i.
            waitFor { pc.commands(7).size > i }
            assertEquals(phrase, speed, last(7).getInt("Speed"))
        }
        // Two phrases in one result combine into a single command: breathing gives LightMode "8",
        // faster raises speed 0 to 1, and purple splits into R 128, G 0, B 255.
        voice().match(arrayListOf("breathing in purple", "faster"))
        waitFor { pc.commands(7).size > 3 }
        val d = last(7)
        assertEquals(listOf("8", 1, 128, 0, 255), listOf(d.getString("LightMode"), d.getInt("Speed"),
                d.getInt("RColor"), d.getInt("GColor"), d.getInt("BColor")))
        voice().match(arrayListOf("hello, turn on the red lights"))
        waitFor { pc.commands(6).isNotEmpty() }
        // A phrase with no matching rule goes alone as command 6, carrying only FanType and Voice,
        // and only "hello", the text before the comma, is sent.
        assertEquals(setOf("FanType", "Voice"), last(6).keys().asSequence().toSet())
        assertEquals("hello", last(6).getString("Voice"))
    }
}
