/*
 * Collects stateless helpers for sharing content and its on-screen controls: choosing like, share
 * and comment icons from a service's configured style, opening detail screens, and styling
 * snackbars. A second group reads a shared image from a Uri or path and, when it holds more pixels
 * than allowed, writes a smaller JPEG copy with selected EXIF tags to a single fixed cache file.
 * User sync changes are broadcast to a fixed list of companion packages, or an API token is
 * requested first when tokens are missing. Most helpers read shared app state through
 * FlipboardManager.instance rather than holding their own.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.media.ExifInterface
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.TextView
import flipboard.resources.AppResources
import flipboard.gui.FLChameleonImageView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.usage.UsageEvent
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Locale

object ShareHelper {

    /**
     * Returns a new list and leaves the input untouched; an item is dropped only when the user has
     * a section for its remoteid that is followed or authored, so items with no matching section
     * are kept.
     */
    fun filterHiddenItems(feedItems: List<FeedItem>): List<FeedItem> {
        val filtered = ArrayList<FeedItem>()
        for (feedItem in feedItems) {
            val section = FlipboardManager.instance.user.getSection(feedItem.remoteid)
            if (section == null || !section.isFollowedOrAuthor) {
                filtered.add(feedItem)
            }
        }
        return filtered
    }

    @JvmStatic
    fun getLikeIcon(service: ConfigService, active: Boolean): Int {
        // A null style falls back to "thumbsUp"; any other unrecognised style leaves iconResId at
        // 0, so callers must treat 0 as "no icon".
        var likeIconStyle = service.likeIconStyle
        if (likeIconStyle == null) {
            likeIconStyle = "thumbsUp"
        }
        var iconResId = 0
        when (likeIconStyle) {
            "heart" -> iconResId = if (active) AppResources.Drawable2.ic_like_tall_filled else AppResources.Drawable2.ic_like_tall
            "thumbsUp" -> iconResId = if (active) AppResources.Drawable2.actionbar_liked else AppResources.Drawable2.actionbar_like_like
            "star" -> iconResId = if (active) AppResources.Drawable2.actionbar_starred else AppResources.Drawable2.actionbar_like_star
            "plusOne" -> iconResId = if (active) AppResources.Drawable2.actionbar_plussed else AppResources.Drawable2.actionbar_like_plus
        }
        return iconResId
    }

    fun getShareIcon(service: ConfigService): Int {
        // A null style defaults to "retweet"; unlike getSocialShareIcon, an unknown non-null style
        // yields 0 here rather than the retweet icon.
        var shareIconStyle = service.shareIconStyle
        if (shareIconStyle == null) {
            shareIconStyle = "retweet"
        }
        return when (shareIconStyle) {
            "reblog" -> AppResources.Drawable2.actionbar_reblog
            "retweet" -> AppResources.Drawable2.actionbar_retweet
            else -> 0
        }
    }

    fun getCommentIcon(service: ConfigService): Int {
        // Only a service whose id is exactly "twitter" gets the reply icon; every other id,
        // including null, gets the generic comment icon.
        return if ("twitter" == service.id) AppResources.Drawable2.actionbar_reply else AppResources.Drawable2.actionbar_comment
    }

    @JvmStatic
    fun getSocialLikeIcon(service: ConfigService): Int {
        var likeIconStyle = service.likeIconStyle
        if (likeIconStyle == null) {
            likeIconStyle = "thumbsUp"
        }
        // Unlike getLikeIcon, this never returns 0: any style other than the three listed, "star"
        // included, falls through to the star icon.
        return when (likeIconStyle) {
            "heart" -> AppResources.Drawable2.ic_like_filled
            "thumbsUp" -> AppResources.Drawable2.social_like
            "plusOne" -> AppResources.Drawable2.social_plus
            else -> AppResources.Drawable2.social_star
        }
    }

    // Generifies handling of normal and checked styling for Drawable Buttons
    @JvmStatic
    fun initChameleonButton(chameleonImageView: FLChameleonImageView, checkIsWhite: Boolean, checkStateWhenDone: Boolean) {
        // Unchecked state is white or black depending on checkIsWhite, while the checked state is
        // always the brand red.
        val FALSE_COLOR_ID = if (checkIsWhite) AppResources.ColorRes.white else AppResources.ColorRes.black
        val TRUE_COLOR_ID = AppResources.ColorRes.brand_red

        val context = chameleonImageView.context
        val falseColor = ViewUtils.getColor(context, FALSE_COLOR_ID)
        val trueColor = ViewUtils.getColor(context, TRUE_COLOR_ID)

        // The pressed and checked-pressed flags are cleared so only the default and checked colors
        // take part when applyColors rebuilds the tinting.
        chameleonImageView.defaultColor = falseColor
        chameleonImageView.defaultColorSet = true
        chameleonImageView.checkedColor = trueColor
        chameleonImageView.pressedColorSet = false
        chameleonImageView.checkedPressedColorSet = false
        chameleonImageView.applyColors()
        // The checked state is set only after applyColors, so the new colors are already in place
        // when the view redraws for it.
        chameleonImageView.isChecked = checkStateWhenDone
    }

    fun getSocialCommentIcon(service: ConfigService): Int {
        return if ("twitter" == service.id) AppResources.Drawable2.social_reply else AppResources.Drawable2.social_comment
    }

    fun getSocialShareIcon(service: ConfigService): Int {
        var shareIconStyle = service.shareIconStyle
        if (shareIconStyle == null) {
            shareIconStyle = "retweet"
        }
        // Only "reblog" selects the reblog icon; null (defaulted to "retweet") and any other value
        // give the retweet icon.
        return if ("reblog" == shareIconStyle) AppResources.Drawable2.social_reblog else AppResources.Drawable2.social_retweet
    }

    fun getSocialFlipIcon(): Int {
        return AppResources.Drawable2.social_flip
    }

    @JvmStatic
    fun openDetailView(context: Context, url: String?, navFrom: String?) {
        // The URL travels as the "detail_open_url" extra on the intent built by IntentLauncher
        // rather than as an argument to it.
        val intent = IntentLauncher.createDetailIntent(context, null, navFrom, true, null)
        intent.putExtra("detail_open_url", url)
        context.startActivity(intent)
    }

    fun openDetailViewForResult(activity: Activity, url: String?) {
        val intent = IntentLauncher.createDetailIntent(activity, null, null, true, null)
        intent.putExtra("detail_open_url", url)
        intent.putExtra("use_wide_viewport", false)
        // The result comes back to this activity's onActivityResult under request code 101, with
        // wide viewport turned off for the opened page.
        activity.startActivityForResult(intent, 101)
    }

    fun shouldShowComposeClearWarning(): Boolean {
        val expectedEnglishMessage = "All text and attachments will be removed."
        val localizedMessage = FlipboardManager.instance.appContext.getString(AppResources.StringRes.compose_clear_msg)
        // True when the device language is English, or when the localized string differs from the
        // English text, meaning a translation exists; it is false only for a non-English locale
        // still showing the untranslated English message.
        return Locale.getDefault().getLanguage() == "en" || localizedMessage != expectedEnglishMessage
    }

    @JvmStatic
    fun isRtlLayout(): Boolean {
        // Tablets never use the right-to-left layout, even with an Arabic locale.
        return isArabicLocale() && !FlipboardManager.instance.isTablet
    }

    fun isRtlLayoutForUser(): Boolean {
        // Computes exactly the same condition as isRtlLayout.
        return isArabicLocale() && !FlipboardManager.instance.isTablet
    }

    private fun isArabicLocale(): Boolean {
        val language = Locale.getDefault().getLanguage()
        // Matches any language code beginning with "ar", so regional variants count too.
        return language.startsWith("ar")
    }

    @JvmStatic
    fun getTextDirection(language: String?): Int {
        // Returns 1 for languages starting with "ar" or "fa" and 0 for everything else, null
        // included.
        var direction = 0
        if (language != null && (language.startsWith("ar") || language.startsWith("fa"))) {
            direction = 1
        }
        return direction
    }

    @JvmStatic
    fun broadcastUserSync(user: User?, tuuid: String?, serviceName: String?, logout: Boolean) {
        var userId: String? = null
        if (user != null) {
            userId = user.uid
        }
        val accessToken = FlipboardManager.instance.accessToken
        val refreshToken = FlipboardManager.instance.refreshToken

        // Broadcasts when both tokens are present, or on logout even with no tokens; action id 0
        // marks a logout and 1 a login or update.
        if (accessToken != null && refreshToken != null || logout) {
            val actionId = if (logout) 0 else 1

            val intent = Intent("flipboard.app.broadcast.SYNC_USER_CHANGE")
            intent.putExtra("uid", userId)
            intent.putExtra("tuuid", tuuid)
            intent.putExtra("service_name", serviceName)
            intent.putExtra("sstream.api.action.id", actionId)
            // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in packages that have never been
            // launched still get the broadcast.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.putExtra("sstream.api.access.token", accessToken)
            intent.putExtra("sstream.api.refresh.token", refreshToken)

            // The same intent is re-targeted with setPackage for each entry, so every package gets
            // its own explicit broadcast; receivers must hold the
            // "sstream.app.broadcast.SYNC_USER" permission.
            for (pkgName in apiLibPackages) {
                intent.setPackage(pkgName)
                FlipboardManager.instance.appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER")
                // Tokens are passed through Log.redact before logging rather than written in full.
                Log.log(Log.Level.DEBUG, "Broadcast sync intent to api lib package %s [userid: %s]  [service: %s]  [logout: %s] [accessToken: %s]  [refreshToken: %s]", pkgName, userId, serviceName, logout, Log.redact(6, accessToken), Log.redact(6, refreshToken))
            }
        } else if (userId != null && userId != "0") {
            Log.log(Log.Level.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", userId)
            // The cast cannot fail here because userId is non-null only when user was non-null;
            // the callbacks just log, and no broadcast is sent from this path.
            FlipboardManager.instance.requestApiToken(user as User, object : Flap.Callback<Any> {

                override fun onSuccess(obj: Any?) {
                    Log.log(Log.Level.DEBUG, "Successfully fetched api accesstoken from flap")
                }

                override fun onError(message: String?) {
                    Log.log(Log.Level.ERROR, "Failed to fetch api accesstoken from flap: %s", message)
                }
            })
        }
    }

    fun isBoxerInstalled(): Boolean {
        try {
            // Compares every installed package against each name in boxerPackages and returns on
            // the first match; any exception while listing packages reports false.
            val pi = FlipboardManager.instance.appContext.packageManager.getInstalledPackages(0)
            for (i in pi) {
                for (pkgName in boxerPackages) {
                    if (i.packageName.equals(pkgName)) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            return false
        }

        return false
    }

    fun trackMagazineView(magazine: Magazine, navFrom: String?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
        val magazineId = magazine.getAuthStrippedRemoteId()
        // magazine_type is set only for default magazines, as "default_" followed by the title;
        // other magazines submit the event without it.
        val magazineType: String
        if (magazine.magazineIsDefault) {
            magazineType = DisplayUtil.concat("default_", magazine.title)
            usageEvent.set(UsageEvent.CommonEventData.magazine_type, magazineType)
        }
        usageEvent.set(UsageEvent.CommonEventData.magazine_id, magazineId)
            .set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory)
            .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
            .set(UsageEvent.CommonEventData.type, if (magazine.isMagazineVisible) UsageEvent.EventDataType.public_mag else UsageEvent.EventDataType.private_mag)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /**
     * Broadcast targets for broadcastUserSync; the last three entries also appear in
     * boxerPackages.
     */
    private val apiLibPackages = arrayOf("sstream.app",
        "com.sec.android.magazinewidget",
        "com.samsung.android.internal.headlines",
        "com.samsung.android.app.headlines",
        "com.samsung.android.internal.providers.news",
        "flipboard.boxer.debug", "flipboard.boxer.internal", "flipboard.boxer.app")

    private val boxerPackages = arrayOf("flipboard.boxer.app", "flipboard.boxer.internal", "flipboard.boxer.debug")

    /**
     * Scales an image to try to limit the number of pixels to the requested count.
     * @param imagePath The path to the file to be scaled.
     * @param maxPixels The maximum number of pixels to try to save in the output image.
     * *
     * @return The file path to an image that should be shared.
     */
    @Throws(IOException::class)
    fun scaleImageForShare(context: Context, imagePath: String, maxPixels: Int): String {
        // check image size, reduce if necessary
        var imagePath = imagePath
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds only the dimensions are read into options, so no pixel memory is
        // allocated for this first pass.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        // The ratio is taken in floating point, so partial multiples count. For example,
        // 4000x3000 = 12,000,000 pixels with maxPixels 3,000,000 gives 4.0, and 5,000,000 pixels
        // gives about 1.67.
        val reductionFactor = options.outWidth.toDouble() * options.outHeight / maxPixels
        // Each side is divided by the square root of the factor so the pixel count shrinks by the
        // whole factor: 4000x3000 with a factor of 4.0 becomes 2000x1500, which is 3,000,000
        // pixels; images at or under maxPixels are returned as the original path.
        if (reductionFactor > 1) {
            // need to scale down
            val bmp = BitmapFactory.decodeFile(imagePath)
            // EXIF is read from the original file before the new copy is written, since the scaled
            // Bitmap carries no metadata of its own.
            val oldExif = ExifInterface(imagePath)
            val sqrtReductionFactor = Math.sqrt(reductionFactor)
            val scaledBitmap = Bitmap.createScaledBitmap(bmp, (options.outWidth / sqrtReductionFactor).toInt(), (options.outHeight / sqrtReductionFactor).toInt(), true)
            // The full-size bitmap is recycled as soon as the scaled copy exists, to free its
            // memory before the JPEG is encoded.
            bmp.recycle()
            imagePath = saveShareBitmap(context, scaledBitmap, oldExif)
        }

        return imagePath
    }

    /**
     * Given a Uri to data from somewhere, attempt to find the file on the local file system.
     * @param uri A <code>Uri</code> referencing somewhere that we should share with.
     * *
     * @param activity The activity that is trying to do the share.
     * *
     * @return A <code>String</code> that references where the image is located locally on disk so that it can be shared somewhere.
     */
    fun getImagePathFromUri(uri: Uri?, activity: Activity): String? {
        if (null == uri) {
            return null
        }

        var imagePath: String? = null
        try {
            var uriToReplace: Uri = uri
            // Uris from the "com.android.gallery3d.provider" authority are rewritten to
            // "com.google.android.gallery3d" before they are queried.
            if (uriToReplace.toString().startsWith("content://com.android.gallery3d.provider")) {
                uriToReplace = Uri.parse(uriToReplace.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
            }

            // managedQuery ties the cursor's lifecycle to the activity, so it is not closed here.
            val cursor = activity.managedQuery(uriToReplace, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            if (cursor != null) {
                val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()

                // An empty result set returns null at once rather than falling back to decoding
                // the stream.
                if (cursor.count == 0) {
                    return null
                }
                imagePath = cursor.getString(column_index)
            } else {
                // With no cursor, the Uri's own path is used as the file path, which suits file
                // Uris.
                imagePath = uriToReplace.path
            }

            // When no path could be found, the content is decoded straight from the resolver's
            // stream and written to the shared cache file, so the caller still gets a local path.
            if (imagePath == null) {
                try {
                    val bitmap = activity.contentResolver.openInputStream(uriToReplace)?.use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) {
                        imagePath = ShareHelper.saveShareBitmap(activity, bitmap, null)
                    }
                } catch (e: IOException) {
                    Log.main.warning("Error sharing image to somewhere else, %s", e)
                }

            }
        } catch (e: Exception) {
            // Any other failure is only printed, and the method returns whatever path it had found
            // before the error, possibly null.
            e.printStackTrace()
        }

        return imagePath
    }

    /**
     * Saves a bitmap to the cache directory with a standard naming convention and copies EXIF data from the old file if possible.
     * @param context The context of the calling scope.
     * *
     * @param bitmap The <code>Bitmap</code> to save.
     * *
     * @param oldExif The EXIF data of the original file.
     * *
     * @return The file path to an image that can be shared.
     */
    @SuppressLint("InlinedApi")
    private fun saveShareBitmap(context: Context, bitmap: Bitmap, oldExif: ExifInterface?): String {
        val cacheDir = context.cacheDir
        val imagePath = StringBuilder(cacheDir.getAbsolutePath())
        // Appends a separator only when the cache path does not already end with one, so the file
        // name is joined correctly in both cases.
        if (imagePath[imagePath.length - 1] != '/') {
            imagePath.append("/")
        }
        imagePath.append("share_image.jpg")
        val file = File(imagePath.toString())
        // The name is fixed, so each call replaces the file from the previous share; a path
        // returned earlier then points at the newest image.
        file.delete()
        file.createNewFile()
        ShareHelper.saveBitmapAsJpeg(bitmap, file)
        // The bitmap is recycled here, so callers must not use it after passing it in.
        bitmap.recycle()
        // EXIF is copied only when the caller supplies it; images decoded from a stream in
        // getImagePathFromUri are saved without metadata.
        if (oldExif != null) {
            // Migrate EXIF data into file
            val newExif = ExifInterface(file.absolutePath)

            val attrsToMigrate = ArrayList<String>()
            attrsToMigrate.add("FNumber")
            attrsToMigrate.add("ExposureTime")
            attrsToMigrate.add("ISOSpeedRatings")
            attrsToMigrate.add("GPSAltitude")
            attrsToMigrate.add("GPSAltitudeRef")
            attrsToMigrate.add("DateTime")
            attrsToMigrate.add("Flash")
            attrsToMigrate.add("FocalLength")
            attrsToMigrate.add("GPSDateStamp")
            attrsToMigrate.add("GPSLatitude")
            attrsToMigrate.add("GPSLatitudeRef")
            attrsToMigrate.add("GPSLongitude")
            attrsToMigrate.add("GPSLongitudeRef")
            attrsToMigrate.add("GPSProcessingMethod")
            attrsToMigrate.add("GPSTimeStamp")

            attrsToMigrate.add("Make")
            attrsToMigrate.add("Model")

            // Orientation is carried over so a rotated photo still displays the right way up after
            // rescaling.
            attrsToMigrate.add("Orientation")
            attrsToMigrate.add("WhiteBalance")

            copyExifAttributes(oldExif, newExif, attrsToMigrate)
        }

        return file.getAbsolutePath()
    }

    private fun copyExifAttributes(src: ExifInterface, target: ExifInterface, attrsToMigrate: MutableList<String>) {
        // Tags missing from the source are skipped rather than written as null.
        for (attr in attrsToMigrate) {
            val value = src.getAttribute(attr)
            if (value != null) {
                target.setAttribute(attr, value)
            }
        }

        // The tags are all set on target before it is saved. The save throws IOException when the
        // target is not a JPEG file that can be rewritten.
        target.saveAttributes()
    }

    fun resetCaches() {
        // Clears the image disk cache and then the HTTP download cache.
        ImageManager.clearDiskCache()
        HttpDownloader.clearDownloadCache()
    }

    @JvmStatic
    fun assertOnUiThread(typeTag: String?) {
        // A failed thread check is reported to ErrorReporter rather than thrown, so execution
        // continues on the wrong thread.
        if (!DisplayUtil.checkUiThread(typeTag)) {
            ErrorReporter.report(RuntimeException("checkUIThread failed"), null)
        }
    }

    fun getMagazineTarget2(section: Section, item: FeedItem?): String? {
        // Falls back in order: the item's own target, the section metadata, the user's magazine
        // matching the section's TOC remote id, then the first item that referred to this one;
        // returns null when all are empty.
        var sourceURL : String? = item?.magazineTarget
        if (sourceURL == null) {
            sourceURL = section.meta.magazineTarget
        }
        if (sourceURL == null) {
            val m = FlipboardManager.instance.user.getMagazineByRemoteId(section.tocSection.remoteid)
            if (m != null) {
                sourceURL = m.magazineTarget
            }
        }
        if (sourceURL == null) {
            if (item != null && item.hasReferredByItems()) {
                // Only the first referring item is consulted, and hasReferredByItems guards
                // against an empty list.
                val refItem : FeedItem = item.referredByItems[0] as FeedItem
                sourceURL = refItem.magazineTarget
            }
        }
        return sourceURL
    }

    fun saveBitmapAsJpeg(bitmapToSave: Bitmap, file: File) {
        try {
            val bufferedOutputStream = FileOutputStream(file)
            try {
                // Encodes at JPEG quality 80; the stream is closed in finally even when compress
                // throws.
                bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream)
            } finally {
                bufferedOutputStream.close()
            }
        } catch (e: IOException) {
            // IO errors are logged and swallowed, so callers such as saveShareBitmap go on with a
            // file that may be empty.
            Log.main.error(e)
        }
    }

    @JvmStatic
    fun buildUserAgent(commonName: String?): String {
        return with(Format.format("%s Flipboard/%s", commonName, FlipboardManager.instance.appVersion)) {
            // ", Android" is appended only when the formatted string does not already contain
            // "Android", so a common name that includes it is not repeated.
            if (contains("Android")) this else "$this, Android"
        }
    }

    fun showSnackbar(view: View, context: Context, messageId: Int) {
        makeSnackbar(view, context, messageId, Snackbar.LENGTH_SHORT).show()
    }

    fun showSnackbarWithDuration(view: View, context: Context, messageId: Int, duration: Int) {
        makeSnackbar(view, context, messageId, duration).show()
    }

    fun showSnackbarWithAction(view: View, context: Context, messageId: Int, actionId: Int, listener: View.OnClickListener) {
        // Snackbars with an action use a fixed duration of 5000 milliseconds instead of one of the
        // LENGTH constants.
        val snackbar = makeSnackbar(view, context, messageId, 5000)
        snackbar.setAction(actionId, listener)
        snackbar.show()
    }

    private fun makeSnackbar(view: View, context: Context, messageId: Int, duration: Int) : Snackbar {
        val snackbar = Snackbar.make(view, context.getString(messageId), duration)
        val snackbarLayout = snackbar.view
        // Every snackbar built here gets the brand red background, bold message text and white_70
        // action text, looked up through the design library's own view ids.
        snackbarLayout.setBackgroundColor(ContextCompat.getColor(context, AppResources.ColorRes.brand_red))

        val textView = snackbarLayout.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        textView.typeface = FlipboardManager.instance.bold

        val actionView = snackbarLayout.findViewById<Button>(android.support.design.R.id.snackbar_action)
        actionView.setTextColor(ContextCompat.getColor(context, AppResources.ColorRes.white_70))

        return snackbar
    }
}
