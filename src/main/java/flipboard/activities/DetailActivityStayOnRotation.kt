package flipboard.activities

/**
 * The item detail screen as its own manifest entry, for launches that must keep the screen across
 * rotation instead of being recreated.
 */
class DetailActivityStayOnRotation : DetailActivity()
