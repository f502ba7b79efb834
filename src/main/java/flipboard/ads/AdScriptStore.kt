package flipboard.ads

import android.content.Context
import android.media.AudioManager
import java.io.IOException

/**
 * What the Open Measurement sessions of the ads need from the device: the measurement script
 * that pre-embedded ads get injected, and the player volume for the video start event.
 */
object AdScriptStore {

    private const val SCRIPT_ASSET = "omsdk-v1.js"
    private var scriptContent: String? = null

    /** The measurement script from the app's assets, read once; empty when the app ships none. */
    @JvmStatic
    @Synchronized
    fun getScriptContent(context: Context): String {
        scriptContent?.let { return it }
        val content = try {
            context.assets.open(SCRIPT_ASSET).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            ""
        }
        scriptContent = content
        return content
    }

    /**
     * The value a video's start event is reported with next to its duration: the media stream's
     * volume as a fraction from 0 to 1.
     */
    @JvmStatic
    fun getVideoDuration(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return if (max > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0f
    }
}
