package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The built-in page templates. Areas are fractions of the page, given for portrait; landscape uses
 * the same frames.
 */
object SectionTemplates {
    /** One item filling the page, as on phones. */
    val defaultTemplate = template("single", listOf("post", "image", "video", "status"), area(0f, 0f, 1f, 1f, true))
    /** Two items next to each other. */
    val tabletTemplate = template("two-up", listOf("post", "image", "video"),
            area(0f, 0f, 0.5f, 1f), area(0.5f, 0f, 0.5f, 1f))
    /** A large item over two small ones. */
    val largeTabletTemplate = template("one-over-two", listOf("post", "image", "video"),
            area(0f, 0f, 1f, 0.5f), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f))
    /** A cover item over two smaller ones, for the first page of a franchise. */
    val threeUpCoverTemplate = template("three-up-cover", listOf("post", "image"),
            area(0f, 0f, 1f, 0.5f, true), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f))
    /** Four items in a two by two grid. */
    val fourUpGridTemplate = template("four-up-grid", listOf("post", "image"),
            area(0f, 0f, 0.5f, 0.5f), area(0.5f, 0f, 0.5f, 0.5f), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f))

    internal fun area(x: Float, y: Float, width: Float, height: Float, fullBleed: Boolean = false) = SectionPageTemplate.Area().apply {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
        fullBleedPortrait = fullBleed
        fullBleedLandscape = fullBleed
    }

    internal fun template(name: String, types: List<String>, vararg areas: SectionPageTemplate.Area) = SectionPageTemplate().apply {
        this.name = name
        description = name
        this.types = types
        numberOfItems = areas.size
        this.areas = areas.toList()
    }
}

/**
 * Templates of the cover page of a favorite section on the home carousel.
 */
object FavoriteCoverTemplates {
    val singleItem = SectionTemplates.template("favorite-cover-single", listOf("post", "image"),
            SectionTemplates.area(0f, 0f, 1f, 1f, true))
    val threeItems = SectionTemplates.template("favorite-cover-three", listOf("post", "image"),
            SectionTemplates.area(0f, 0f, 1f, 0.5f, true), SectionTemplates.area(0f, 0.5f, 1f, 0.25f), SectionTemplates.area(0f, 0.75f, 1f, 0.25f))
}
