package flipboard.gui.section

/**
 * A page of a storyboard carousel that acts when it becomes the page shown.
 */
interface CarouselPage {
    fun setCarouselPageActive(active: Boolean)
}
