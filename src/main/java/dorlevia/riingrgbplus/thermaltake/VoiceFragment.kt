/*
 * Shows a full-window voice dialog that records speech, matches the recognized phrases against
 * locale-specific keyword entries read through VoiceDBHelper, and turns the matches into a Command
 * handed to the hosting activity. onResume checks permissions and calls setup, which binds a
 * SpeechRecognizer. Releasing the start button begins listening, and RecognitionListenerImp passes
 * the final results to match. match marks each matched mode in params and keeps one Voice per
 * mode, and combine then builds the command from them. Call from before results arrive so that the
 * fan type and the base speed used by combine are set.
 */
package dorlevia.riingrgbplus.thermaltake

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.facebook.drawee.view.SimpleDraweeView

import idv.zijun.liao.zjlibrary.utility.alert
import idv.zijun.liao.zjlibrary.utility.askPermissions
import idv.zijun.liao.zjlibrary.utility.hasPermissions

import java.util.Locale

import dorlevia.riingrgbplus.MainActivity
import dorlevia.riingrgbplus.R
import dorlevia.riingrgbplus.request_code_voices
import dorlevia.riingrgbplus.sockets.Command

class VoiceFragment : DialogFragment() {

    private var type: Int = 0
    private var fanNum: String = "00000"
    /**
     * Current speed level. combine moves it relative to this value or replaces it, and keeps it
     * within 0..4.
     */
    private var speed: Int = 2
    private var granted: Boolean = false
    /**
     * True between onBeginningOfSpeech and onEndOfSpeech or onError. A button release during that
     * span does not start a second listen.
     */
    private var listening: Boolean = false
    private var available: Boolean = false
    lateinit var recognizer: SpeechRecognizer
    lateinit var voices: ArrayList<Voice>
    lateinit var helper: VoiceDBHelper
    private lateinit var local: Locale
    private lateinit var uriIconIdle: String
    private lateinit var uriIconWork: String
    /**
     * One flag per mode index 0..8. A value of 1 means a Voice with that mode matched in the
     * current match call.
     */
    private val params: Array<Int> = Array(9) { 0 }
    /**
     * Indexed by Voice.mode, so names[i] becomes the key for mode i in the command parameters.
     */
    private var names: Array<String> = arrayOf("LightMode", "Speed", "Bright", "Color", "FanSpeed", "FanType", "Voice", "Status", "Rainbow")
    private lateinit var dialogEnableSR: AlertDialog

    /**
     * Sets the fan type, fan number and starting speed. Call it before speech results arrive so
     * that combine uses these values.
     */
    fun from(type: Int, fanNum: String, speed: Int) {
        this.type = type
        this.fanNum = fanNum
        this.speed = speed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first configured locale is used both to pick the database language in locate and to
        // build the recognizer language extra.
        local = resources.configuration.locales[0]
        // helper, voices and dialogEnableSR are only initialized when a context exists here, so
        // setup and onDetach depend on this branch having run.
        context?.let {
            helper = VoiceDBHelper(it)
            voices = helper.read(locate(local))
            dialogEnableSR = it.alert(R.string.str_t31, R.string.str_t291) {
                // The positive button opens a store page through ACTION_VIEW, where the user can
                // install a recognition app.
                setPositiveButton(R.string.str_t292) { di: DialogInterface, _: Int ->
                    it.startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")
                    })
                    di.dismiss()
                }
                setNegativeButton(R.string.str_t293) { di: DialogInterface, _: Int ->
                    startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
                    di.dismiss()
                }
            }
        }
        // Builds res-scheme URIs from the drawable ids so that SimpleDraweeView can load the idle
        // and pressed button icons.
        uriIconIdle = Uri.Builder().scheme("res")
            .path(R.drawable.voice.toString()).build().toString()
        uriIconWork = Uri.Builder().scheme("res")
            .path(R.drawable.voice_touch.toString()).build().toString()
    }

    /**
     * request_code_voices is the request code used when asking for permissions below; a denial of
     * any permission leaves granted false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == request_code_voices && !grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            granted = true
            setup()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SimpleDraweeView>(R.id.startButton).setImageURI(uriIconIdle)
        requireView().findViewById<SimpleDraweeView>(R.id.startButton).setOnTouchListener { v, motionEvent ->
            when (motionEvent.action) {
                // The pressed icon is shown only while the finger is down, and ACTION_UP restores
                // the idle icon.
                MotionEvent.ACTION_DOWN -> requireView().findViewById<SimpleDraweeView>(R.id.startButton).setImageURI(uriIconWork)
                MotionEvent.ACTION_UP -> {
                    requireView().findViewById<SimpleDraweeView>(R.id.startButton).setImageURI(uriIconIdle)
                    if (granted) {
                        if (!listening && available) {
                            // Free-form recognition is requested in the fragment locale. For
                            // example, language en and country US give "en_US".
                            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "${local.language}_${local.country}")
                            }
                            recognizer.startListening(intent)
                        } else {
                            // The listener consumes every event, so this branch triggers the click
                            // manually when listening cannot start.
                            v.performClick()
                        }
                    } else {
                        // Without permissions, a release asks for them again instead of listening.
                        context?.let {
                            activity?.let {
                                it.askPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), request_code_voices)
                            }
                        }
                    }
                }
            }
            // Returning true consumes all touch events, so ACTION_UP is always delivered after
            // ACTION_DOWN.
            true
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Each resource is checked for initialization first, because onCreate or setup may not
        // have created it.
        if (this::helper.isInitialized) {
            helper.closeDB()
        }
        if (this::recognizer.isInitialized) {
            recognizer.stopListening()
            recognizer.destroy()
        }
        if (this::voices.isInitialized) {
            voices.clear()
        }
    }

    override fun onResume() {
        // MATCH_PARENT makes the dialog fill the window. It is set before super.onResume().
        dialog?.window?.run {
            val params = attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            attributes = params
        }
        super.onResume()
        context?.let {
            // Permissions are checked again on every resume, so a grant made in system settings
            // takes effect on return.
            granted = it.hasPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
            if (granted) {
                setup()
            } else {
                activity?.let {
                    it.askPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), request_code_voices)
                }
            }
        }
        Log.d("VoiceFragment", "onResume $granted")
    }

    // Maps the locale to the language id used by the voice database
    private fun locate(locale: Locale): Int {
        // The checks are substring tests on the lowercased Locale.toString(), and their order
        // matters. For example, "zh_cn_#hans" gives 6, "zh_tw_#hant" gives 5, and "en_us" matches
        // nothing and gives 4.
        val locate = locale.toString().lowercase(Locale.getDefault())
        return if (locate.contains("zh")) {
            if (locate.contains("hans"))
                6
            else
                5
        } else if (locate.contains("de"))
            8
        else if (locate.contains("ja"))
            9
        else if (locate.contains("ko"))
            10
        else if (locate.contains("ru") and !locate.contains("us") and !locate.contains("ua"))
            11
        else if (locate.contains("es"))
            12
        else if (locate.contains("it"))
            13
        else if (locate.contains("th"))
            14
        else if (locate.contains("pt"))
            15
        else
            4
    }

    /**
     * Binds the recognizer to the service chosen in system settings when it is among the installed
     * recognition services; otherwise it uses the first installed one. available ends true
     * whenever any service exists, and the enable dialog is shown only while the fragment is
     * resumed (its dialog window is not attached yet in the first onResume).
     */
    private fun setup() {
        context?.let {
            try {
                // A missing setting makes cn null, and then nothing here runs and available keeps
                // its previous value.
                val cn = Settings.Secure.getString(it.contentResolver, "voice_recognition_service")?.let { s -> ComponentName.unflattenFromString(s) }
                if (cn != null) {
                    val list = it.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), PackageManager.MATCH_ALL)
                    if (list.isNotEmpty()) {
                        available = list.any { it.serviceInfo.packageName == cn.packageName }
                        // Each setup (every resume) binds a new recognizer, so the previous one is
                        // released.
                        if (this::recognizer.isInitialized) recognizer.destroy()
                        recognizer = if (available) {
                            SpeechRecognizer.createSpeechRecognizer(it)
                        } else {
                            SpeechRecognizer.createSpeechRecognizer(it, ComponentName(list[0].serviceInfo.packageName, list[0].serviceInfo.name))
                        }
                        recognizer.setRecognitionListener(RecognitionListenerImp())
                        available = true
                    } else {
                        available = false
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                available = false
            }
            // isResumed is false during the first onResume call, so the dialog can only appear on
            // later setups.
            if (!available && !isDetached && isResumed) {
                dialogEnableSR.show()
            }
        }
    }

    inner class RecognitionListenerImp : RecognitionListener {

        override fun onReadyForSpeech(params: Bundle?) {
        }

        override fun onBeginningOfSpeech() {
            // The waveform view starts when speech begins and stops on end or error, so it tracks
            // the listening flag.
            listening = true
            requireView().findViewById<SpeechView>(R.id.speech).start()
        }

        override fun onRmsChanged(rmsdB: Float) {
        }

        override fun onBufferReceived(buffer: ByteArray?) {
        }

        override fun onEndOfSpeech() {
            listening = false
            requireView().findViewById<SpeechView>(R.id.speech).stop()
        }

        override fun onError(error: Int) {
            listening = false
            requireView().findViewById<SpeechView>(R.id.speech).stop()
        }

        /**
         * Only final results are used. Partial results and a bundle without the results list are
         * ignored.
         */
        override fun onResults(bundle: Bundle?) {
            bundle?.run {
                val results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (results != null) {
                    this@VoiceFragment.match(results)
                }
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
        }

        override fun onEvent(eventType: Int, params: Bundle?) {
        }

    }

    fun match(results: ArrayList<String>) {
        // The flags are cleared first, so each recognition is matched on its own and earlier
        // matches do not carry over.
        params.fill(0)
        val name = StringBuilder()
        val matched = SparseArray<Voice>()
        lab@ for (str in results) {
            // Every alternative transcript is scanned in order. The first Voice seen for a mode
            // wins, and later Voice entries with the same mode are ignored.
            var check = str.trim().lowercase(Locale.getDefault())
            for (voice in voices) {
                for (value in voice.values) {
                    // A matched keyword is removed from check, so other keywords are matched
                    // against the text that remains.
                    if (check.contains(value.trim())) {
                        check = check.replace(value, "")
                        // voice.mode must be within 0..8, the size of params and names.
                        if (params[voice.mode] == 0) {
                            params[voice.mode] = 1
                            name.append(voice.name)
                            name.append(", ")
                            matched.append(voice.mode, voice)
                        }
                        // Scanning of all transcripts stops only when the keywords have removed
                        // the whole text. For example, removing "red" and "fast" from "red fast"
                        // leaves " ", which is not empty, so scanning continues.
                        if (check.isEmpty()) {
                            break@lab
                        }
                    }
                }
            }
        }
        // The result text lists the matched names, each followed by ", ". If nothing matched, a
        // fixed string is shown instead.
        if (name.isNotEmpty()) {
            combine(matched)
            val result = requireView().findViewById<TextView>(R.id.resultText)
            result.text = name.toString()
        } else {
            val result = requireView().findViewById<TextView>(R.id.resultText)
            result.text = getString(R.string.str_t26)
        }
    }

    /**
     * The host activity must be MainActivity, otherwise the cast throws.
     */
    private fun output(commandResult: Command) {
        (activity as MainActivity).output(commandResult)
    }

    private fun combine(data: SparseArray<Voice>) {
        val command = Command.Builder()
        var list: List<String>

        command.setFanType(type)
        // A match in mode 6 takes priority: the command carries only that Voice's command, and all
        // other matches are ignored.
        if (params[6] != 0) {
            command.setCommand(6)
            command.setVoice(data.get(6).command)
        } else {
            // Otherwise command 7 carries a map from names[i] to the matched command for each
            // flagged mode.
            command.setCommand(7)
            val modes = HashMap<String, Any>()
            for (i in params.indices) {
                // speed and color are handled separately below
                when (i) {
                    1 -> {
                        continue
                    }
                    3 -> {
                        continue
                    }
                }
                if (params[i] != 0) {
                    modes[names[i]] = data.get(i).command
                }
            }
            if (params[1] != 0) {
                // Starting from speed 2, "-1" gives 1, "-2" gives 3, and any other text is parsed
                // as an integer. For example, "7" becomes 4 after clamping.
                speed = when (data.get(1).command) {
                    "-1" -> speed - 1
                    "-2" -> speed + 1
                    else -> data.get(1).command.toInt()
                }
                // The result is clamped to 0..4 and stored back, so the next relative change
                // starts from this value.
                speed = maxOf(speed, 0)
                speed = minOf(speed, 4)
                modes[names[1]] = speed
            }
            if (params[3] != 0) {
                // The color command must have at least three comma-separated parts. For example,
                // "255,0,0" sets RColor "255", GColor "0" and BColor "0".
                list = data.get(3).command.split(",")
                modes["RColor"] = list[0]
                modes["GColor"] = list[1]
                modes["BColor"] = list[2]
            }
            command.setParams(modes)
        }
        output(command.build())
    }

    companion object {
        /**
         * Returns a fresh instance without arguments. from sets type and speed afterwards.
         */
        fun newInstance(): VoiceFragment {
            return VoiceFragment()
        }
    }
}
