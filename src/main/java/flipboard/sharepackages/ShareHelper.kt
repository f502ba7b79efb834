/*
 * Builds and launches a share of a feed item to the app targeted by the given intent. share may
 * first render a snapshot image for flipmag items and wraps it in a SharePackage. It shortens URLs
 * through createShareTransform, composes share text on an io thread according to the section kind,
 * then, on the main thread, starts WhatsApp, an SMS app or the caller's intent and logs a usage
 * event. The share steps run only when the caller subscribes to the returned Observable.
 * renderShareImage, however, inflates and binds its view at call time.
 */
package flipboard.sharepackages

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.support.v4.content.FileProvider
import android.text.Html
import android.text.TextUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.ProgressToast
import flipboard.model.FeedItem
import flipboard.resources.AppResources
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ShortenErrorHandler
import flipboard.service.ShortenResponseLogger
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.Utils
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.ShareHelper as BitmapUtil
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit

object ShareHelper {

    @JvmStatic
    fun share(activity: FlipboardActivity, section: Section, item: FeedItem, intent: Intent, navFrom: String?): Observable<*> {
        // True for every target except the package com.facebook.orca. It is passed to
        // renderShareImage as shouldAddExtraText.
        val isMessenger = !"com.facebook.orca".equals(intent.component.packageName)
        // An image is rendered only for flipmag items that have an available image. Otherwise a
        // single null is emitted, so the chain below still runs once.
        val getImageUri = if (item.availableImage != null && item.isFlipmagItem()) {
            renderShareImage(activity, section, item, isMessenger)
        } else {
            Observable.just(null as Uri?)
        }

        // Starts the SharePackage with image, id and source URL. The short URL and section URL
        // come from the shortening transform that follows.
        return getImageUri.map(object : Func1<Any?, SharePackage> {
            override fun call(uri: Any?): SharePackage {
                val sharePackage = SharePackage()
                sharePackage.imageUri =  uri as? Uri
                sharePackage.id = item.idString
                sharePackage.sourceURL = item.getSourceURL()
                return sharePackage
            }
        }).observeOn(Schedulers.io()).flatMap(createShareTransform(activity, section, item)).doOnNext(object : Action1<SharePackage> {

            // Picks the share text template in this order: a public magazine, a topic, a public
            // profile, a section item, and otherwise a story with no section. The three section
            // branches need a sectionUrl. For example, a topic with a sectionUrl and no image uses
            // share_package_story_topic_with_title filled with title, short URL, section title and
            // section URL.
            override fun call(sharePackage: SharePackage) {
                val hasBitmap = sharePackage.imageUri != null
                // An empty or null short URL falls back to the item's source URL in the text.
                val shortUrl: String? = if (TextUtils.isEmpty(sharePackage.shortURL)) item.getSourceURL() else sharePackage.shortURL
                val sectionUrl = sharePackage.sectionUrl
                // The title is left out whenever an image is attached, since the image carries the
                // story.
                var hasTitle = !hasBitmap && item.getTitle() != null

                // Private magazines get no section link and fall through to the later branches.
                if (sectionUrl != null && section.isMagazine() && !section.tocSection.get_private()) {
                    if (hasTitle) {
                        sharePackage.text = Format.format(activity.getString(AppResources.StringRes.share_package_story_magazine_with_title), item.getTitle(), shortUrl, section.getDisplayTitle(), sectionUrl)
                    } else {
                        sharePackage.text = Format.format(activity.getString(AppResources.StringRes.share_package_story_magazine), shortUrl, section.getDisplayTitle(), sectionUrl)
                    }
                } else if (sectionUrl != null && section.isTopic()) {
                    if (hasTitle) {
                        sharePackage.text = Format.format(activity.getString(AppResources.StringRes.share_package_story_topic_with_title), item.getTitle(), shortUrl, section.getDisplayTitle(), sectionUrl)
                    } else {
                        sharePackage.text = Format.format(activity.getString(AppResources.StringRes.share_package_story_topic), shortUrl, section.getDisplayTitle(), sectionUrl)
                    }
                } else if (sectionUrl != null && section.isProfile() && !section.tocSection.get_private()) {
                    if (hasTitle) {
                        sharePackage.text = Format.format(activity.getString(AppResources.StringRes.share_package_story_generic_with_title), item.getTitle(), shortUrl, section.getDisplayTitle(), sectionUrl)
                    } else {
                        sharePackage.text = Format.format(activity.getString(AppResources.StringRes.share_package_story_generic), shortUrl, section.getDisplayTitle(), sectionUrl)
                    }
                } else if (item.isSection()) {
                    sharePackage.text = Format.format(activity.getString(AppResources.StringRes.you_might_like_section_on_flipboard_format), shortUrl)
                } else {
                    if (hasTitle) {
                        sharePackage.text = Format.format(activity.getString(AppResources.StringRes.share_package_story_no_section_with_title), item.getTitle(), shortUrl)
                    } else {
                        sharePackage.text = Format.format(activity.getString(AppResources.StringRes.share_package_story_no_section), shortUrl)
                    }
                }
            }

        }).observeOn(AndroidSchedulers.mainThread()).doOnNext(object : Action1<SharePackage> {
            // Runs on the main thread because it starts activities and shows toasts.
            override fun call(sharePackage: SharePackage) {
                val activityName = intent.component.packageName
                val sourceUrl = item.getSourceURL()
                // Here only a null shortURL falls back to the source URL. An empty string is kept
                // as is.
                val shareUrl: String? = if (sharePackage.shortURL != null) sharePackage.shortURL else sourceUrl
                val canUseHtml: Boolean

                // WhatsApp gets a new ACTION_SEND intent with the composed text instead of the
                // caller's intent. An image goes as a JPEG stream with a read grant, and a missing
                // WhatsApp shows a toast instead of crashing.
                if ("com.whatsapp".equals(activityName)) {
                    val whatsappIntent = Intent()
                    whatsappIntent.setAction(android.content.Intent.ACTION_SEND)
                    whatsappIntent.setPackage("com.whatsapp")
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text)
                    if (sharePackage.imageUri != null) {
                        whatsappIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri)
                        whatsappIntent.setType("image/jpeg")
                    } else {
                        whatsappIntent.setType("text/plain")
                    }
                    whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        activity.startActivity(whatsappIntent)
                    } catch (ex: ActivityNotFoundException) {
                        ProgressToast(activity, "WhatsApp is not installed.", 0).show()
                    }

                } else if ("com.google.android.talk".equals(activityName) || "com.google.android.apps.messaging".equals(activityName) || "com.android.mms".equals(activityName)) {
                    // SMS-style apps get the text under both sms_body and EXTRA_TEXT, so apps
                    // reading either key see it. Here ActivityNotFoundException is not caught.
                    val smsIntent = Intent(Intent.ACTION_SEND)
                    smsIntent.setPackage(activityName)
                    smsIntent.putExtra("sms_body", sharePackage.text)
                    smsIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text)
                    if (sharePackage.imageUri != null) {
                        smsIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri)
                        smsIntent.setType("image/jpeg")
                    } else {
                        smsIntent.setType("text/plain")
                    }
                    smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.startActivity(smsIntent)

                } else {
                    // Every other target reuses the caller's intent. The EXTRA_TEXT set just below
                    // is overwritten by the final body further down.
                    var subject: String? = null
                    var subjectTitle: String? = null
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                    intent.putExtra(Intent.EXTRA_TEXT, shareUrl)

                    // Status items get a subject naming a tweet or a status update by author and
                    // service. Other items get a type prefix, e.g. a post titled "Rain" gives
                    // "<article string>: Rain".
                    if (item.isStatus()) {
                        val text = activity.getString(AppResources.StringRes.tweet_by_name_on_service_format)
                        val name = item.getAuthorDisplayName()
                        val service = Utils.capitalize(item.getService())
                        if ("twitter".equals(service, ignoreCase = true)) {
                            subject = Format.format(text, activity.getString(AppResources.StringRes.tweet), name, service)
                        } else {
                            subject = Format.format(text, activity.getString(AppResources.StringRes.status_update), name, service)
                        }
                    } else {
                        val text = item.getTitle() ?: ""
                        subjectTitle = text
                        if (item.isPost()) {
                            subject = Format.format("%s: %s", activity.getString(AppResources.StringRes.article), text)
                        } else if (item.isVideo()) {
                            subject = Format.format("%s: %s", activity.getString(AppResources.StringRes.video), text)
                        } else if (item.isImage()) {
                            subject = Format.format("%s: %s", activity.getString(AppResources.StringRes.picture), text)
                        } else if (item.isAlbum()) {
                            subject = Format.format("%s: %s", activity.getString(AppResources.StringRes.album), text)
                        } else if (item.isAudio()) {
                            subject = Format.format("%s: %s", activity.getString(AppResources.StringRes.audio), text)
                        } else if (item.isSection()) {
                            subject = Format.format(activity.getString(AppResources.StringRes.you_might_like_section_on_flipboard_format), text)
                        }
                    }

                    // Items matching none of the kinds above get no subject extra.
                    if (subject != null) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    }

                    // The component's string form is searched, in lowercase, for "mail" to choose
                    // HTML mode and for "samsung.android.messaging" below.
                    val shareClass = intent.component.toString()
                    var bodyText: String?

                    canUseHtml = shareClass.lowercase(Locale.US).contains("mail")
                    if (canUseHtml) {
                        val excerptText = item.strippedExcerptText
                        if (!excerptText.isNullOrEmpty()) {
                            intent.setType("text/html")
                            // Soft hyphens (U+00AD) are removed. Text over 300 characters keeps
                            // its first 297 plus "...", which is exactly 300.
                            bodyText = excerptText.replace("\u00ad", "")
                            if (bodyText.length > 300) {
                                bodyText = Format.format("%s...", bodyText.substring(0, 297))
                            }
                        } else {
                            bodyText = null
                        }
                    } else {
                        bodyText = if (item.isStatus()) {
                            item.plainText
                        } else {
                            item.getTitle()
                        }

                        // Drops a title body already contained in the subject, e.g. subject
                        // "<article string>: Rain" with body "Rain". The empty-body rule below
                        // then makes the body just the share URL.
                        if (shareClass.lowercase(Locale.US).contains("samsung.android.messaging")
                                && subject != null && bodyText != null && bodyText == item.getTitle() && subject.contains(bodyText)) {
                            bodyText = null
                        }

                        intent.setType("text/plain")
                    }

                    var body = bodyText

                    // An empty body becomes only the link: an anchor or the section format in
                    // HTML, the bare URL in plain text. A body without any URL gets the link added
                    // after a blank line. A body that already holds a URL is kept unchanged.
                    if (TextUtils.isEmpty(bodyText)) {
                        if (canUseHtml) {
                            if (item.isSection()) {
                                body = Format.format(activity.getString(AppResources.StringRes.check_out_section_format),
                                        subjectTitle, shareUrl, shareUrl)
                            } else {
                                body = Format.format("<a href=%s>%s</a>", shareUrl, shareUrl)
                            }
                        } else {
                            body = shareUrl
                        }
                    } else if (DisplayUtil.extractUrls(body!!).isEmpty()) {
                        if (canUseHtml) {
                            if (item.isSection()) {

                                val getTitleUrl = Format.format(activity.getString(AppResources.StringRes.check_out_section_format), subjectTitle, shareUrl, shareUrl)
                                body = Format.format("%s<br/><br/>%s", getTitleUrl, bodyText)
                            } else {
                                val getLinkUrl = Format.format("%s<br/><br/><a href=%s>%s</a>", bodyText, shareUrl, shareUrl)
                                body = getLinkUrl
                            }
                        } else {
                            val getUrl = Format.format("%s\n\n%s", bodyText, shareUrl)
                            body = getUrl
                        }
                    }

                    if (canUseHtml) {
                        // HTML bodies get the footer appended and are turned into styled text with
                        // Html.fromHtml. Only this mail path attaches the image, while the
                        // plain-text path sends text alone.
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Format.format("%s<br/><br/>%s", body, Format.format(activity.getString(AppResources.StringRes.email_body_footer_format), "http://app.example", FlipboardManager.instance.nowUrl))))
                        if (sharePackage.imageUri != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri)
                            intent.setType("image/jpeg")
                        }
                    } else {
                        intent.putExtra(Intent.EXTRA_TEXT, body)
                    }

                    activity.startActivity(intent)
                }

                // Logged after every branch, including a WhatsApp launch that failed, with the
                // target package as the extra value.
                val eventBuilder = UsageTracker.create(if (item.isSection()) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.share, section, item, activityName)
                eventBuilder.set(UsageEvent.CommonEventData.nav_from, navFrom)
                eventBuilder.submit(true)
            }
        })
    }

    /**
     * Fills in short URLs for a SharePackage. Section items copy their sourceURL as shortURL with
     * no network call. Other items run a section-shortening request and then, through concat, the
     * primary URL-shortening request, and last() emits only the primary's mapped result. Both
     * mappers are given the same sharePackage. Either request falls back to ShareFallback on
     * error. Only the primary has a 10-second timeout, response logging and the activity's
     * progress dialog.
     */
    @JvmStatic
    fun createShareTransform(activity: FlipboardActivity, section: Section, item: FeedItem): Func1<SharePackage, Observable<SharePackage>> {
        return object : Func1<SharePackage, Observable<SharePackage>> {
            override fun call(sharePackage: SharePackage): Observable<SharePackage> {
                if (item.isSection()) {
                    sharePackage.shortURL = sharePackage.sourceURL
                    return Observable.just(sharePackage)
                }
                val shortenFallback = ShareFallback(sharePackage)
                val shortenSection = FlipboardManager.instance.flapClient.client2.shortenSection(section.tocSection.getRemoteid(), section.getDisplayTitle(), section.tocSection.getImageUrl(), null, null)
                        .subscribeOn(Schedulers.io())
                        .map(ShortenedUrlMapper(sharePackage))
                        .onErrorReturn(shortenFallback)
                val flapClient = FlipboardManager.instance.flapClient
                val shortenPrimary = flapClient.client2.shortenURL(sharePackage.sourceURL)
                        .subscribeOnIo()
                        .timeout(10, TimeUnit.SECONDS)
                        .doOnNext(ShortenResponseLogger)
                        .doOnError(ShortenErrorHandler())
                        .observeOnMain()
                        .compose(activity.newProgressDialogBuilder().build())
                        .map(FullUrlMapper(sharePackage))
                        .onErrorReturn(shortenFallback)
                // concat subscribes to the primary request only after the section request
                // completes, so the two run one after the other and not in parallel.
                return Observable.concat(shortenSection, shortenPrimary).last()
            }
        }
    }

    /**
     * Inflates package_article and binds it to the item. When the view emits a ready event, draws
     * it into a bitmap, saves it as a JPEG in share_images named by the current milliseconds, and
     * emits a FileProvider content Uri. It emits null if the file could not be created.
     */
    @JvmStatic
    fun renderShareImage(activity: FlipboardActivity, section: Section, item: FeedItem, shouldAddExtraText: Boolean): Observable<Uri?> {
        val containerView = activity.layoutInflater.inflate(AppResources.LayoutRes.package_article, null) as ArticlePackageView
        val completed = containerView.readyEvents.map(object : Func1<ArticlePackageView, Uri?> {
            override fun call(containerView: ArticlePackageView): Uri? {
                // Uses the view's measured size. RGB_565 takes half the memory of ARGB_8888 but
                // has no alpha. Bitmap.createBitmap throws if either size is zero.
                val image = Bitmap.createBitmap(containerView.measuredWidth, containerView.measuredHeight, Bitmap.Config.RGB_565)
                val canvas = Canvas(image)
                containerView.draw(canvas)
                var uri: Uri? = null
                if (image != null) {
                    val file = DisplayUtil.createFile(activity, "share_images", "${System.currentTimeMillis()}.jpg")
                    if (file != null) {
                        BitmapUtil.saveBitmapAsJpeg(image, file)
                        uri = FileProvider.getUriForFile(activity, activity.getResources().getString(AppResources.StringRes.share_file_provider_authorities), file)
                    }
                }
                // The bitmap is recycled whether or not a file was written, once its pixels are
                // saved or no longer needed.
                image.recycle()
                return uri
            }
        })
        // The mapping is set up before bind, and bind is what leads the view towards its ready
        // event.
        containerView.bind(section, item, shouldAddExtraText)
        return completed
    }
}
