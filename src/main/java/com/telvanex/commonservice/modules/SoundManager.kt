package com.telvanex.commonservice.modules

import android.content.Context
import android.media.AudioManager

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.utils.Logger

/**
 * The ringer mode values are ForbiddenManager.RingerMode ordinals, which equal AudioManager's
 * RINGER_MODE_SILENT (0), RINGER_MODE_VIBRATE (1) and RINGER_MODE_NORMAL (2).
 */
object SoundManager {
    private const val TAG = "SoundManager"

    private val audioManager: AudioManager
        get() = BaseApplication.getGlobalContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // The accessors get other JVM names so that setRingerMode below does not clash with the setter.
    var ringerMode: Int
        @JvmName("readRingerMode") get() = audioManager.ringerMode
        @JvmName("writeRingerMode") set(value) {
            Logger.d(TAG, "ringerMode: ${audioManager.ringerMode} -> $value")
            audioManager.ringerMode = value
        }

    fun setRingerMode(mode: Int) {
        ringerMode = mode
    }
}
