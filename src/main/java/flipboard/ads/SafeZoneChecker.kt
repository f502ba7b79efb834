package flipboard.ads

/**
 * Tells whether an ad image, scaled to cover its parent and cropped to it, keeps all of its safe
 * zone: the crop may cut into at most safeZone asset pixels from each edge.
 */
object SafeZoneChecker {

    @JvmStatic
    fun isInSafeZone(assetWidth: Int, assetHeight: Int, parentWidth: Int, parentHeight: Int, scaleFactor: Float, safeZone: Int): Boolean {
        if (scaleFactor <= 0f) {
            return false
        }
        // Cropped at each side, converted back to asset pixels.
        val cropX = Math.max(0f, assetWidth * scaleFactor - parentWidth) / 2f / scaleFactor
        val cropY = Math.max(0f, assetHeight * scaleFactor - parentHeight) / 2f / scaleFactor
        return cropX <= safeZone && cropY <= safeZone
    }
}
