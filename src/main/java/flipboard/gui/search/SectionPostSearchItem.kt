/*
 * Search result entry pairing a section with a post, built on ResultItem(9).
 */
package flipboard.gui.search

import flipboard.model.PostItem
import flipboard.service.Section

class SectionPostSearchItem(val section: Section, val postItem: PostItem): ResultItem(9)
