/*
 * Wraps SectionUpdater.parseFeedItems as an Rx Func1, with one shared instance, so load-more
 * response bodies flat-map into feed item streams.
 */
package flipboard.service

import flipboard.model.FeedItem
import okhttp3.ResponseBody
import rx.Observable
import rx.functions.Func1

internal class LoadMoreBodyParser : Func1<ResponseBody, Observable<FeedItem>> {
    override fun call(body: ResponseBody): Observable<FeedItem> = SectionUpdater.parseFeedItems(body)

    companion object {
        val instance = LoadMoreBodyParser()
    }
}
