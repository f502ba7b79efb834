package flipboard.util

import android.content.Context
import java.util.TimeZone

/**
 * Date and time texts for timestamps in milliseconds, over [getRelativeTime] and
 * [getFormattedDateTime]. Relative texts ("5m", "yesterday") are used up to a week back, dates
 * after that; withTime adds the time of day to such dates.
 */
object DateFormatter {

    @JvmStatic
    @JvmOverloads
    fun format(context: Context, timeMillis: Long, withTime: Boolean = false): CharSequence =
            getFormattedDateTime(timeMillis / 1000, context, withTime)

    @JvmStatic
    @JvmOverloads
    fun getRelativeTime(context: Context, timeMillis: Long, withTime: Boolean = false): CharSequence {
        val timeSeconds = timeMillis / 1000
        return if (withTime && System.currentTimeMillis() - timeMillis > android.text.format.DateUtils.WEEK_IN_MILLIS) {
            getFormattedDateTime(timeSeconds, context, true)
        } else {
            getRelativeTime(timeSeconds, context)
        }
    }
}

/** The device's wall-clock time in seconds: UTC seconds plus the time zone's offset. */
fun getLocalTimeInSeconds(): Long {
    val now = System.currentTimeMillis()
    return (now + TimeZone.getDefault().getOffset(now)) / 1000
}
