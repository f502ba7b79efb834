/*
 * Converts raw FeedItem records into typed ValidItem models, returning null for any item that
 * lacks a field its type requires. toValidItem picks a branch on the type string, and every branch
 * first builds a shared ItemCore. Clickable results are then wrapped in NativeAdItem when the item
 * carries a flintAd. Group items convert their children through toValidItem, and posts do the same
 * for their inline videos.
 */
package flipboard.model

import flipboard.util.ErrorReporter

// Converts a FeedItem to either a valid item, or null if it violates our data assertions.
fun FeedItem.toValidItem(): ValidItem? {
    val ad = this.flintAd

    val validItem = this.toValidItemIgnoringAds() ?: return null

    // Only clickable items get the ad wrapper; any other item with an ad is returned as is, and
    // missing tracking URLs become an empty list.
    if (ad != null && validItem is ValidClickableItem) {
        return NativeAdItem(validItem, ad, clickValue, clickTrackingUrls ?: emptyList())
    }

    return validItem
}


private fun FeedItem.toValidItemIgnoringAds(): ValidItem? {
    // Any unrecognised type still becomes an UnknownItem when it has an id and a sourceURL.
    return when (type) {
        "album" -> {
            val core = getValidCore() ?: return null
            val albumURL = sourceURL ?: return null
            AlbumItem(core, albumURL)
        }
        "image" -> {
            val core = getValidCore() ?: return null
            val url = sourceURL ?: return null
            val adMetricValues = adMetricValues
            ImageItem(core, url, adMetricValues)
        }
        "video" -> {
            val core = getValidCore() ?: return null

            // This is an exact string match, so any other domain value takes the URL path, which
            // also requires an h264URL.
            if (sourceDomain == "youtube.com") {
                VideoYoutubeItem(
                    core,
                    title ?: return null,
                    posterImage,
                    getAuthor(),
                    sourceURL ?: return null
                )
            } else {
                VideoUrlItem(
                    core,
                    sourceURL ?: return null,
                    title ?: return null,
                    posterImage,
                    getAuthor(),
                    h264URL ?: return null
                )
            }
        }
        "status" -> {
            val core = getValidCore() ?: return null
            // Unlike most types, a status keeps a null sourceURL but is dropped when its text is
            // null or blank.
            val url = sourceURL
            val text = text?.takeIf{ it.isNotBlank() } ?: return null
            val sectionLinks = sectionLinks ?: emptyList()
            StatusItem(core, url, text, sectionLinks, getAuthor(), getStyle())
        }
        "post" -> {
            val core = getValidCore() ?: return null
            val articleURL = sourceURL ?: return null
            val similarItems = similarItems
            val postCoreInfo = getPostItemCore() ?: return null
            // A post with a non-empty similarItems list becomes a RoundupItem, though the similar
            // items themselves are not passed on.
            if (similarItems.isNullOrEmpty()) {
                PostItem(core, articleURL, getAuthor(), postCoreInfo)
            } else {
                RoundupItem(core, getAuthor(), postCoreInfo, articleURL)
            }
        }
        "section" -> {
            val core = getValidCore() ?: return null
            // A missing sourceURL falls back to a fixed URL instead of dropping the item, but a
            // detail link without a remoteid does drop it.
            val url = sourceURL ?: "https://news.example"
            val title = title ?: return null
            val sectionLink = this.detailSectionLink?.takeIf { it.remoteid != null } ?: return null
            val feedType = section?.feedType ?: return null
            val pictureImage = this@toValidItemIgnoringAds.section?.tileImage
            SectionLinkItem(core, url, title, sectionLink, feedType, pictureImage, getAuthor())
        }
        "sectionCover" -> {
            val core = getValidCore() ?: return null
            val title = title ?: return null
            // An image that fails hasValidUrl becomes null, and the cover is still produced
            // without it.
            val image = this.section?.tileImage?.takeIf { it.hasValidUrl() }
            SectionCoverItem(core, title, image, description, getAuthor())
        }
        "group" -> {
            val core = getValidCore() ?: return null
            // The customizer title overrides the item's own title, and the result may be null.
            val title = customizer?.customizations?.title ?: title
            // Children that fail conversion are silently dropped, so an empty list is kept, while
            // a missing list drops the group.
            val items = items?.mapNotNull { it.toValidItem() } ?: return null
            val numbered = customizer?.customizations?.itemRenderHints?.numbered ?: false
            val fullText = customizer?.customizations?.text ?: description
            FranchiseItem(core, title, items, numbered, fullText, getStyle())
        }
        else -> {
            val core = getValidCore() ?: return null
            val url = sourceURL ?: return null
            // The report is sent only after the id and URL checks pass.
            ErrorReporter.report(IllegalArgumentException("Trying to convert unknown item type: $type"), null)
            UnknownItem(core, url)
        }
    }
}

private fun FeedItem.getValidCore(): ItemCore? {
    // The only way this returns null is a missing id, a dateCreated of zero or less becomes null,
    // and a missing quality becomes "default".
    return ItemCore(
        id ?: return null,
        this,
        service,
        dateCreated.takeIf { it > 0 },
        contentQuality ?: CONTENT_QUALITY_DEFAULT,
        getDisplaySize()
    )
}

private fun FeedItem.getAuthor(): AuthorCore {
    return AuthorCore(
        authorDisplayName,
        authorSectionLink,
        authorImage,
        authorUsername
    )
}

private fun FeedItem.getPostItemCore(): PostItemCore? {
    val inlineImages = inlineItems
        ?.filter { it.isImage() }
        ?.mapNotNull { it.image }
        ?: emptyList()
    // The standalone inlineImage comes first, so one inline image plus two image items gives three
    // entries, and an empty list is later passed as null.
    val images = listOfNotNull(inlineImage) + inlineImages


    // A null or blank title rejects the whole post, and inline videos that fail conversion or are
    // not VideoItem instances are left out.
    return PostItemCore(
        title?.takeIf { it.isNotBlank() } ?: return null,
        strippedExcerptText,
        sourceAMPURL,
        images.takeIf { it.isNotEmpty() },
        inlineItems
            ?.filter { it.isVideo() }
            ?.mapNotNull { it.toValidItem() }
            ?.filterIsInstance(VideoItem::class.java)
    )
}

private fun FeedItem.getDisplaySize(): CustomizationsRenderHints.Size? {
    return customizer?.customizations?.itemRenderHints?.size
}

private fun FeedItem.getStyle(): String? {
    return customizer?.customizations?.itemRenderHints?.style
}

private const val CONTENT_QUALITY_DEFAULT = "default"
