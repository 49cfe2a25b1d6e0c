/*
 * Starts Fresco when the process starts and defines the integer codes shared across screens. The
 * notify_* values select an action in DeviceFragment.update and MainActivity.interact. The
 * request_code_* values route activity and permission results back to their handler.
 */
package dorlevia.riingrgbplus

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco

/**
 * The application class named in the manifest: every SimpleDraweeView needs Fresco initialised
 * before the first screen inflates.
 */
class DorleviaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(this)
    }
}

const val notify_music_play = 1017
const val notify_music_stop = 1013
const val notify_music_reco = 1018
const val notify_music_next = 1016
const val notify_music_prev = 1015
const val notify_music_list = 1014
const val notify_check_option = 1006
const val notify_profile_change = 26501
const val notify_voice_change = 7067
const val notify_light_option = 7066
const val notify_color_change = 3540
const val notify_color_change_dorlevia = 3541
const val notify_color_picker = 3542
const val notify_boxes_change = 1007
const val notify_music_change = 9172
const val notify_analytics = 8742

/**
 * Compared against requestCode in MainActivity.onActivityResult and onRequestPermissionsResult.
 */
const val request_code_audios = 1099
const val request_code_voices = 1008
