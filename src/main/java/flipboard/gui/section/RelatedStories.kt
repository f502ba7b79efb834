package flipboard.gui.section

import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import okhttp3.ResponseBody
import rx.functions.Func1

/**
 * Lets through the related-stories responses that have a body.
 */
internal object RelatedStoriesFilter : Func1<ResponseBody, Boolean> {
    override fun call(body: ResponseBody): Boolean = body.contentLength() != 0L
}

/**
 * Reads a related-stories response: a group item whose items are the related stories.
 */
internal object RelatedStoriesMapper : Func1<ResponseBody, FeedItem> {
    override fun call(body: ResponseBody): FeedItem = JsonUtil.fromJson(body.string(), FeedItem::class.java)
}
