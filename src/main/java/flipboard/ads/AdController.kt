package flipboard.ads

import flipboard.model.Vast

/** Facts about video ads that decide whether one may be shown. */
object AdController {

    /**
     * The length of the VAST video in whole seconds, from its linear creative's "HH:MM:SS" or
     * "HH:MM:SS.mmm" duration; 0 when there is none or it can't be read.
     */
    @JvmStatic
    fun getDurationSeconds(vast: Vast?): Int {
        val duration = AdTrackingUtil.getLinear(vast)?.duration ?: return 0
        val parts = duration.trim().split(":")
        if (parts.size != 3) {
            return 0
        }
        return try {
            parts[0].toInt() * 3600 + parts[1].toInt() * 60 + parts[2].toDouble().toInt()
        } catch (e: NumberFormatException) {
            0
        }
    }
}
