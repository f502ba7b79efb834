/*
 * Singleton Rx Func1 that turns a refresh response body into a feed item stream via
 * SectionUpdater.parseFeedItems.
 */
package flipboard.service

import flipboard.model.FeedItem
import okhttp3.ResponseBody
import rx.Observable
import rx.functions.Func1

internal object RefreshBodyParser : Func1<ResponseBody, Observable<FeedItem>> {
    override fun call(body: ResponseBody): Observable<FeedItem> = SectionUpdater.parseFeedItems(body)
}
