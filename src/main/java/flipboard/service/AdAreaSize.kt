package flipboard.service

import android.graphics.Point

/**
 * The size of the area that full-page ads are laid out in.
 */
interface AdAreaSize {
    val size: Point
}
