/*
 * Displays a SectionPageTemplate as pretty-printed text in a static text view on a light
 * background. The template is passed through the internal constructor rather than an arguments
 * bundle.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.FLStaticTextView
import flipboard.model.SectionPageTemplate
import flipboard.toolbox.Utils

/**
 * Fragment that displays the data of a section page template.
 */
@SuppressLint("ValidFragment")
class SectionPageTemplateFragment internal constructor(private val template: SectionPageTemplate) : BaseActivity() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = FLStaticTextView(inflater.context)
        v.setBackgroundResource(R.color.background_light)
        v.text = Utils.prettyPrintObject(template)
        return v
    }
}
