package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import flipboard.model.Ad
import flipboard.service.Section

/**
 * A section page that shows a full page ad.
 */
@SuppressLint("ViewConstructor")
class AdPage(context: Context, group: Group, section: Section, navFrom: String, val ad: Ad) :
        SectionPage(context, group, section, null, navFrom)
