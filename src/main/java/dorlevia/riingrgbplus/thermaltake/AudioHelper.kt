/*
 * Plays user-picked audio files or reads the microphone, and turns either source into a level that
 * is passed to the waveforms callback. The init block builds the MediaPlayer, a Visualizer on its
 * audio session, an AudioRecord and a held Wi-Fi lock. If any of these steps throws, available
 * stays false, and play and record then report error_code_init through exception. Both waveforms
 * and exception must be set before play or record runs. data fills the song list from a picker
 * result, play, prev, next and stop drive playback, record toggles a background reader thread, and
 * close releases everything.
 */
package dorlevia.riingrgbplus.thermaltake

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.audiofx.Visualizer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager
import dorlevia.riingrgbplus.request_code_audios
import java.io.Closeable
import java.io.IOException

class AudioHelper(private val activity: Activity) : Closeable {
    private val media = MediaPlayer()
    private val songs = ArrayList<Uri>()
    /**
     * Position of the current track in songs, wrapped around by prev and next.
     */
    private var index: Int = 0

    var paused = false
    /** Read by the reader thread, so volatile. */
    @Volatile
    var recording = false
    /**
     * Minimum AudioRecord buffer size in bytes, used both to build the recorder and as the read
     * length.
     */
    private var size: Int = 0
    private lateinit var lock: WifiManager.WifiLock
    lateinit var waveforms: (Int) -> Unit
    lateinit var exception: (Int) -> Unit

    private lateinit var visualizer: Visualizer

    private lateinit var recorder: AudioRecord

    /**
     * True only when every step of init succeeded.
     */
    var available = false

    init {
        try {
            this.media.isLooping = false
            this.media.setWakeMode(this.activity, PowerManager.PARTIAL_WAKE_LOCK)
            // prepareAsync returns at once; playback starts here, when preparation finishes.
            this.media.setOnPreparedListener { mp -> mp.start() }
            this.visualizer = Visualizer(this.media.audioSessionId)
            this.visualizer.captureSize = 128
            // Captures only the waveform, not the FFT, at half the maximum capture rate.
            this.visualizer.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(
                    v: Visualizer,
                    waveform: ByteArray,
                    samplingRate: Int
                ) {
                    // shift the signed sample into 0..255 and scale it to a 0..100 level
                    val level = (waveform[10] + 128) * 100 / 255
                    // Example: a sample of 0 gives 128*100/255 = 50 with integer division, -128
                    // gives 0 and 127 gives 100.
                    waveforms(level)
                }

                override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray, samplingRate: Int) {

                }

            }, Visualizer.getMaxCaptureRate() / 2, true, false)
            // Capture stays off until play() enables it.
            this.visualizer.enabled = false

            // Mono 16-bit PCM at 44100 Hz, the same settings used for the recorder below.
            this.size = AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            this.recorder =
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, this.size
                )
            this.lock =
                (this.activity.getSystemService(Context.WIFI_SERVICE) as WifiManager).createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "wifi-lock"
                )
            // The lock is held from here until close().
            this.lock.acquire()
            this.available = true
        } catch (e: Exception) {
            this.available = false
        }

    }

    /**
     * The chosen files come back to the activity's result callback under request_code_audios.
     * Nothing is started if no app can handle the intent.
     */
    fun file() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "audio/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        if (intent.resolveActivity(this.activity.packageManager) != null)
            this.activity.startActivityForResult(intent, request_code_audios)
    }

    /**
     * Ends the reader loop first; lateinit fields that a failed init left unset are skipped.
     */
    override fun close() {
        this.recording = false
        // stop() is only needed while playing and throws before any song was prepared; release()
        // works in every state.
        if (this.media.isPlaying) this.media.stop()
        this.media.release()
        if (this::visualizer.isInitialized) this.visualizer.release()
        if (this::recorder.isInitialized) this.recorder.release()
        if (this::lock.isInitialized && this.lock.isHeld)
            this.lock.release()
    }

    /**
     * Several picks arrive in clipData, while a single pick may arrive only as intent.data. An
     * intent with neither leaves the list empty, so the next play() opens the picker again.
     */
    fun data(intent: Intent) {
        this.songs.clear()
        val data = intent.clipData
        if (data != null)
            for (i in 0 until data.itemCount)
                songs.add(data.getItemAt(i).uri)
        else {
            val uri = intent.data
            if (uri != null) songs.add(uri)
        }
        this.index = 0
        // The new list starts from its first song, not from a paused track of the old one.
        this.paused = false
    }

    /**
     * Wraps from the first song to the last, and always loads the track fresh instead of resuming.
     */
    fun prev() {
        this.index--
        if (this.index < 0) this.index = this.songs.size - 1
        this.paused = false
        this.play()
    }

    /**
     * Wraps past the end; with 3 songs, index 2 goes back to 0.
     */
    fun next() {
        this.index++
        if (this.index >= this.songs.size) this.index = 0
        this.paused = false
        this.play()
    }

    /**
     * Stops any recording first, then either resumes a paused track or loads songs[index] fresh.
     * An IOException from setDataSource is swallowed, which leaves nothing playing.
     */
    fun play() {
        if (this.available) {
            if (this.recording) {
                // Clearing the flag ends the reader loop, as in record().
                this.recording = false
                this.recorder.stop()
            }
            if (this.songs.size > 0) {
                try {
                    // Resumes from the position where stop() paused.
                    if (this.paused)
                        this.media.start()
                    else {
                        this.media.reset()
                        this.media.setDataSource(this.activity, this.songs[this.index])
                        this.media.prepareAsync()
                    }
                    this.paused = false
                    this.visualizer.enabled = true
                } catch (e: IOException) {
                }

            } else this.file()
        } else exception(error_code_init)
    }

    /**
     * Pauses rather than stops, so play() can resume at the same position.
     */
    fun stop() {
        if (this.available && this.media.isPlaying) {
            this.media.pause()
            this.paused = true
        }
    }

    /**
     * Toggles recording; the flag flips before the reader thread starts, so the thread sees true
     * from its first check.
     */
    fun record() {
        if (this.available) {
            // Playback is paused, not reset, so play() can resume it later.
            if (this.media.isPlaying) this.stop()
            this.recording = !this.recording
            if (!this.recording)
                this.recorder.stop()
            else {
                this.recorder.startRecording()
                val data = ByteArray(this.size)
                for (i in 0 until this.size)
                    data[i] = 0
                // The loop runs until recording is cleared by record(), play() or close(). The
                // waveforms callback runs on this thread, not the main thread.
                Thread(Runnable {
                    while (this.recording) {
                        this.recorder.read(data, 0, this.size)
                        // Only byte 10 of each read is used, and only when it falls in 0..99, so
                        // it is passed on directly as the level; other values are dropped.
                        if (data[10] in 0..99)
                            this.waveforms(data[10].toInt())
                    }
                }).start()
            }
        } else exception(error_code_init)
    }
}
