package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.MultiAutoCompleteTextView
import com.tokenautocomplete.TokenCompleteTextView
import flipboard.gui.comments.CommentHolder
import flipboard.model.CommentaryResult
import flipboard.model.MentionLink
import flipboard.model.SearchResultItem
import flipboard.res.AppResources
import flipboard.service.FlipboardManager
import flipboard.toolbox.DisplayUtil
import flipboard.util.ErrorReporter
import flipboard.util.ShareHelper
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.util.ArrayList
import java.util.regex.Pattern

class FLMentionEditText : TokenCompleteTextView<SearchResultItem> {

    /**
     * Assigned in init, which every constructor calls, so it is set before setSearchResults can
     * run.
     */
    private lateinit var searchAdapter: SearchResultAdapter

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        init(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, i: Int) : super(context, attributeSet, i) {
        init(context, attributeSet)
    }

    /**
     * Runs from all three constructors. The attribute block is skipped when the view is built in
     * code without an AttributeSet.
     */
    private fun init(context: Context, attributeSet: AttributeSet?) {
        DisplayUtil.setupPaint(paint)

        // font Weight
        attributeSet?.let {
            // Typed array for the custom font weight, recycled at the end of this block.
            val a = context.obtainStyledAttributes(attributeSet, AppResources.StyleableRes.FLTextView)
            var fontWeight: String? = a.getString(AppResources.StyleableRes.FLTextView_fontweight)
            // Without a fontweight attribute, fall back to android:textStyle. The raw values 0x1
            // and 0x3 both carry the bold flag, so either gives "bold"; anything else stays
            // "normal".
            if (fontWeight == null) {
                fontWeight = "normal"
                val textStyle = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle")
                if (textStyle != null) {
                    if (textStyle == "0x1" || textStyle == "0x3") {
                        fontWeight = "bold"
                    }
                }
            }
            // The layout editor preview skips the typeface lookup.
            if (!isInEditMode) {
                typeface = FlipboardManager.instanceStatic.getTypeface(fontWeight)
            }

            // always keep the text input class, plus whatever inputType the xml set
            val currentInputType = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType")
            // The XML value arrives as a hex string, which Integer.decode parses. For example,
            // "0x4000" becomes 0x4000 | 1 = 0x4001, and a missing attribute leaves plain text
            // input.
            setInputType(InputType.TYPE_CLASS_TEXT or (if (currentInputType == null) 0 else Integer.decode(currentInputType)))

            a.recycle()
        }

        // Created however the view is built, so setSearchResults always has an adapter.
        searchAdapter = SearchResultAdapter(getContext())
        setAdapter(searchAdapter)

        // With best guess off, text left unpicked becomes a token through defaultObject instead of
        // through the first suggestion.
        performBestGuess(false)

        setSplitChar('\u26A1')
        setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion)


        setTokenizer(object : MultiAutoCompleteTextView.Tokenizer {
            override fun findTokenStart(charSequence: CharSequence, i: Int): Int {
                // Scans back from the character before the cursor. For "hi @bo" with the cursor at
                // 6, it checks 'o' and 'b', stops at index 3 and returns 3. With no '@' the scan
                // ends at 0, so everything before the cursor is the token.
                var i1 = i - 1
                while (i1 > 0) {
                    if (charSequence[i1] == '@') {
                        break
                    }
                    i1--
                }
                return i1
            }

            override fun findTokenEnd(charSequence: CharSequence, i: Int): Int {
                // Text after the cursor never joins the token.
                return i
            }

            override fun terminateToken(charSequence: CharSequence): CharSequence {
                return "$charSequence "
            }
        })

        isLongClickable = true
    }

    fun setSearchResults(items: List<SearchResultItem>?) {
        // Adapter items may only change on the UI thread, so each change below is asserted and
        // followed by a notify.
        ShareHelper.assertOnUiThread("SearchListAdapter:clear")
        searchAdapter.items.clear()
        searchAdapter.notifyDataSetChanged()
        // Null means a search is in flight: the list holds a single FEED_TYPE_LOADING row until
        // results replace it.
        if (items == null) {
            val item = SearchResultItem()
            item.feedType = SearchResultItem.FEED_TYPE_LOADING
            ShareHelper.assertOnUiThread("SearchListAdapter:add_item")
            searchAdapter.items.add(item)
            searchAdapter.notifyDataSetChanged()
        } else {
            ShareHelper.assertOnUiThread("SearchListAdapter:addAll_items")
            searchAdapter.items.addAll(items)
            searchAdapter.notifyDataSetChanged()
        }
        // The dropdown opens on every call, for the loading row, for results and for an empty
        // list.
        showDropDown()
    }

    val mentions: List<MentionLink>
        get() {
            // Positions are measured in this trimmed text, with earlier tokens already replaced by
            // their titles.
            var fullText = text.toString().trim()
            val results = objects
            val mentionLinks = ArrayList<MentionLink>(results.size)
            // Tokens are handled in objects order. replace swaps every copy of a marker, so a
            // second token with the same searchTerm finds none and is reported below.
            for (searchResult in results) {
                val tokenPosition = searchResult.searchTerm
                val fullTextSearchTerm = "\u26A1" + tokenPosition
                val tokenStartPosition = fullText.indexOf(fullTextSearchTerm)
                fullText = fullText.replace(fullTextSearchTerm, searchResult.title)

                val position = intArrayOf(tokenStartPosition, searchResult.title.length)
                // A missing marker, or a title longer than the whole text, is reported and left
                // out of the result rather than thrown.
                if (position[0] < 0 || position[1] > fullText.length) {
                    ErrorReporter.report(RuntimeException("Invalid text location for mention"), "Full text was '" + fullText + "'\nsearchResult title was '" + searchResult.title + "'")
                } else {
                    val mention = MentionLink(searchResult.userid, position)
                    mentionLinks.add(mention)
                }
            }
            return mentionLinks
        }

    /**
     * Removes every mention and all text.
     */
    fun reset() {
        clear()
    }

    fun addMention(userid: String?, name: String?) {
        val result = SearchResultItem()
        result.searchTerm = name
        result.title = name
        result.userid = userid
        addObject(result, name)
    }

    val strippedText: String
        get() {
            // Same substitution as mentions, but on the untrimmed text and without positions. With
            // no tokens the text comes back unchanged.
            var fullText = text.toString()
            val results = objects
            for (searchResult in results) {
                val tokenPosition = searchResult.searchTerm
                val fullTextSearchTerm = "\u26A1" + tokenPosition
                fullText = fullText.replace(fullTextSearchTerm, searchResult.title)
            }

            return fullText
        }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Back clears focus first, and the event still reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun getViewForObject(`object`: SearchResultItem): View {
        val context = context
        val view = FLStaticTextView(context)
        view.setTextColor(ContextCompat.getColor(context, AppResources.ColorRes.brand_red))
        view.text = "@" + `object`.title
        return view
    }

    /**
     * A picked suggestion replaces the '@' and all typed after it, whichever search found it.
     */
    override fun convertSelectionToString(selectedObject: Any?): CharSequence {
        (selectedObject as? SearchResultItem)?.searchTerm = currentCompletionText()
        return super.convertSelectionToString(selectedObject)
    }

    /**
     * Text typed without picking a suggestion becomes a token that names nobody.
     */
    override fun defaultObject(completionText: String): SearchResultItem {
        // userid is left unset, unlike in addMention.
        val result = SearchResultItem()
        result.searchTerm = completionText
        result.title = completionText
        return result
    }

    fun addMentionWatcher(context: Context, service: String?, commentFragmentHolder: CommentHolder?) {
        val field = this
        addTextChangedListener(object : SimpleTextWatcher() {
            var lastSequence: CharSequence? = null
            override fun afterTextChanged(editable: Editable?) {
                // Only the "flipboard" service gets suggestions; for any other service the watcher
                // does nothing.
                if (service == "flipboard") {
                    // Only text up to the cursor is matched, so an '@' word typed mid-text still
                    // counts. lastSequence keeps the newest such prefix for the results handler.
                    val sequence = text.subSequence(0, selectionEnd)
                    lastSequence = sequence

                    val matcher = mentionPattern.matcher(sequence)
                    // matches() needs the whole prefix to fit, so the '@' word must end at the
                    // cursor: "hi @bo" yields "@bo", while "hi @bo " yields nothing.
                    if (matcher.matches()) {
                        // The loading row appears only when no dropdown is open, so earlier
                        // results stay visible while a new search runs.
                        if (!isPopupShowing) {
                            field.setSearchResults(null)
                        }

                        val searchTerm = matcher.group(1)

                        val profileResults = FlipboardManager.instanceStatic.flapClient
                                .search(searchTerm, "profile")
                                .flatMap(ProfileMapper())
                        val feedItem = commentFragmentHolder?.feedItem
                        var commentary: CommentaryResult.Item? = null
                        if (feedItem != null) {
                            commentary = feedItem.commentary
                        }

                        val commentMatches: Observable<SearchResultItem>
                        // Commenters are searched only when a holder, its feed item and that
                        // item's commentary list all exist.
                        if (commentary == null || commentary.commentary == null) {
                            commentMatches = Observable.empty()
                        } else {
                            // The filter gets the term without its '@' ("@bo" becomes "bo"), while
                            // the mapper gets it whole.
                            val searchString = searchTerm.substring(1, searchTerm.length)
                            val thumbnailWidth = context.getResources().getDimensionPixelSize(AppResources.Dimen.author_icon_size)
                            commentMatches = Observable.from(commentary.commentary)
                                    .filter(CommentHolder.CommentFilter(searchString))
                                    .map(CommentHolder.CommentMapper(thumbnailWidth, searchTerm, context))
                        }

                        // Both sources are merged, de-duplicated by the key ResultTransform gives,
                        // gathered into one list and delivered on the main thread. The handler
                        // gets the prefix this search began from and a way to read the newest one.
                        profileResults.mergeWith(commentMatches)
                                .distinct(ResultTransform())
                                .doOnNext(SearchTermHandler(searchTerm))
                                .toList()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(SearchResultsHandler(field, sequence) { lastSequence })
                    }
                }
            }
        })
    }

    companion object {

        private val mentionPattern = Pattern.compile(".*(@[a-zA-Z0-9]+)$")
    }

}
