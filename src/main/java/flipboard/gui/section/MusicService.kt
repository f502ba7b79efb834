package flipboard.gui.section

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Controls the audio that plays while a section is read.
 */
internal object MusicService {
    fun nextMusic(context: Context) {
        FlipboardManager.instance.audioManager?.skipToNext()
    }
}
