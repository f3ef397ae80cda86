/*
 * Holds audio playback settings and applies them to a MediaPlayer. On API 21 and above it builds
 * AudioAttributes from the usage and content type; on older devices it falls back to a legacy
 * stream type mapped from the usage. The no-argument constructor gives media usage, music content,
 * speakerphone and stay-awake off, and no audio focus. speakerphoneOn, stayAwake and audioFocus
 * are only stored and printed here.
 */
package t.audio

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import androidx.annotation.RequiresApi

data class AudioContext(
    val speakerphoneOn: Boolean,
    val stayAwake: Boolean,
    private val contentType: Int,
    private val usageType: Int,
    val audioFocus: Int?
) {
    /**
     * The AudioAttributes constants are compile-time ints copied into the bytecode, so using them
     * before API 21 does not load that class.
     */
    @SuppressLint("InlinedApi")
    constructor() : this(
        false,
        false,
        AudioAttributes.CONTENT_TYPE_MUSIC,
        AudioAttributes.USAGE_MEDIA,
        null
    )

    /**
     * Maps the usage type to a legacy stream type for devices without AudioAttributes.
     */
    private fun resolveStreamType(): Int {
        // For example, USAGE_VOICE_COMMUNICATION gives STREAM_VOICE_CALL, while any unlisted usage
        // such as USAGE_ALARM gives STREAM_MUSIC.
        return when (usageType) {
            AudioAttributes.USAGE_VOICE_COMMUNICATION -> AudioManager.STREAM_VOICE_CALL
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE -> AudioManager.STREAM_RING
            else -> AudioManager.STREAM_MUSIC
        }
    }

    @Suppress("DEPRECATION")
    fun applyTo(player: MediaPlayer) {
        // setAudioAttributes exists only from LOLLIPOP, so older devices use the deprecated
        // stream-type call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(buildAudioAttributes())
        } else {
            player.setAudioStreamType(resolveStreamType())
        }
    }

    /**
     * Callers must check the SDK level themselves, as applyTo does.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun buildAudioAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(usageType)
        .setContentType(contentType)
        .build()

    override fun toString(): String =
        "AudioContextAndroid(isSpeakerphoneOn=" + speakerphoneOn + ", stayAwake=" + stayAwake +
            ", contentType=" + contentType + ", usageType=" + usageType + ", audioFocus=" + audioFocus + ")"
}
