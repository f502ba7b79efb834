package flipboard.sharepackages

import flipboard.model.flapresponse.ShortenSectionResponse
import flipboard.model.flapresponse.ShortenURLResponse
import rx.functions.Func1

/* The steps that fill a SharePackage's urls from the shortening requests. */

/** Puts the section's shortened url into the package. */
class ShortenedUrlMapper(private val sharePackage: SharePackage) : Func1<ShortenSectionResponse, SharePackage> {
    override fun call(response: ShortenSectionResponse): SharePackage {
        sharePackage.sectionUrl = response.result
        return sharePackage
    }
}

/** Puts the item's shortened url into the package. */
class FullUrlMapper(private val sharePackage: SharePackage) : Func1<ShortenURLResponse, SharePackage> {
    override fun call(response: ShortenURLResponse): SharePackage {
        sharePackage.shortURL = response.result
        return sharePackage
    }
}

/** When shortening fails, the package goes on without that url. */
class ShareFallback(private val sharePackage: SharePackage) : Func1<Throwable, SharePackage> {
    override fun call(error: Throwable): SharePackage = sharePackage
}
