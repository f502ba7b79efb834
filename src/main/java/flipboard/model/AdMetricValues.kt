/*
 * Holds the ad server's metric report URLs as nullable strings, one per event, and carries them
 * between components inside a Parcel. writeToParcel flattens all nineteen fields through values()
 * into a single string array. CREATOR rebuilds an instance by reading that array back by position,
 * so the field order in values() and the indexes in createFromParcel must stay in step.
 * getImpressionForPosition picks the quartile URL for video playback reports.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable
import flipboard.json.BaseModel

/**
 * Metric report URLs that the ad server attaches to an ad or a promoted item. Parcelable so that
 * the video screen can be handed them in its intent.
 */
class AdMetricValues : BaseModel(), Parcelable {
    var viewed: String? = null
    var display: String? = null
    var like: String? = null
    var share: String? = null
    var flip: String? = null
    var comment: String? = null
    var tap_to_expand: String? = null
    var collapse: String? = null
    var pause: String? = null
    var resume: String? = null
    var rewind: String? = null
    var loops: String? = null
    var playback_duration: String? = null
    var playback_percent_0: String? = null
    var playback_percent_25: String? = null
    var playback_percent_50: String? = null
    var playback_percent_75: String? = null
    var playback_percent_100: String? = null
    var follow: String? = null

    /**
     * Quartile positions 0 to 4 stand for 0, 25, 50, 75 and 100 percent played; any other
     * position gives null.
     */
    fun getImpressionForPosition(position: Int): String? = when (position) {
        0 -> playback_percent_0
        1 -> playback_percent_25
        2 -> playback_percent_50
        3 -> playback_percent_75
        4 -> playback_percent_100
        else -> null
    }

    /**
     * Each field's place here is its index in the parcel. A new field has to be appended here and
     * read at the same new index in createFromParcel, or the later fields shift into the wrong
     * properties.
     */
    private fun values(): Array<String?> = arrayOf(viewed, display, like, share, flip, comment, tap_to_expand,
            collapse, pause, resume, rewind, loops, playback_duration, playback_percent_0, playback_percent_25,
            playback_percent_50, playback_percent_75, playback_percent_100, follow)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringArray(values())
    }

    /**
     * Zero because the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdMetricValues> = object : Parcelable.Creator<AdMetricValues> {
            override fun createFromParcel(source: Parcel): AdMetricValues {
                // A null array becomes empty, and getOrNull turns any index past the end into
                // null. A short or missing array therefore leaves the remaining fields null
                // instead of throwing.
                val v = source.createStringArray() ?: emptyArray()
                return AdMetricValues().apply {
                    viewed = v.getOrNull(0)
                    display = v.getOrNull(1)
                    like = v.getOrNull(2)
                    share = v.getOrNull(3)
                    flip = v.getOrNull(4)
                    comment = v.getOrNull(5)
                    tap_to_expand = v.getOrNull(6)
                    collapse = v.getOrNull(7)
                    pause = v.getOrNull(8)
                    resume = v.getOrNull(9)
                    rewind = v.getOrNull(10)
                    loops = v.getOrNull(11)
                    playback_duration = v.getOrNull(12)
                    // Index 13 is the fourteenth entry of values(), the 0 percent URL. The five
                    // quartile URLs sit at indexes 13 to 17.
                    playback_percent_0 = v.getOrNull(13)
                    playback_percent_25 = v.getOrNull(14)
                    playback_percent_50 = v.getOrNull(15)
                    playback_percent_75 = v.getOrNull(16)
                    playback_percent_100 = v.getOrNull(17)
                    follow = v.getOrNull(18)
                }
            }

            override fun newArray(size: Int): Array<AdMetricValues?> = arrayOfNulls(size)
        }
    }
}
