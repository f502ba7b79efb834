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
import android.support.e.a_2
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
     * Items whose remoteid has no section, or whose section is neither followed nor authored, are
     * kept. The result is a new list, and the input is left unchanged.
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

    /**
     * A null style falls back to thumbsUp. An unknown style returns 0, meaning no icon, unlike
     * getSocialLikeIcon, which falls back to the star.
     */
    fun getLikeIcon(service: ConfigService, active: Boolean): Int {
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

    /**
     * A null style falls back to retweet. Any other unknown style returns 0.
     */
    fun getShareIcon(service: ConfigService): Int {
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
        return if ("twitter" == service.id) AppResources.Drawable2.actionbar_reply else AppResources.Drawable2.actionbar_comment
    }

    fun getSocialLikeIcon(service: ConfigService): Int {
        var likeIconStyle = service.likeIconStyle
        if (likeIconStyle == null) {
            likeIconStyle = "thumbsUp"
        }
        return when (likeIconStyle) {
            "heart" -> AppResources.Drawable2.ic_like_filled
            "thumbsUp" -> AppResources.Drawable2.social_like
            "plusOne" -> AppResources.Drawable2.social_plus
            else -> AppResources.Drawable2.social_star
        }
    }

    // Generifies handling of normal and checked styling for Drawable Buttons
    fun initChameleonButton(chameleonImageView: FLChameleonImageView, checkIsWhite: Boolean, checkStateWhenDone: Boolean) {
        val FALSE_COLOR_ID = if (checkIsWhite) AppResources.ColorRes.white else AppResources.ColorRes.black
        val TRUE_COLOR_ID = AppResources.ColorRes.brand_red

        val context = chameleonImageView.context
        val falseColor = ViewUtils.getColor(context, FALSE_COLOR_ID)
        val trueColor = ViewUtils.getColor(context, TRUE_COLOR_ID)

        chameleonImageView.defaultColor = falseColor
        chameleonImageView.defaultColorSet = true
        chameleonImageView.checkedColor = trueColor
        chameleonImageView.pressedColorSet = false
        chameleonImageView.checkedPressedColorSet = false
        chameleonImageView.applyColors()
        chameleonImageView.isChecked = checkStateWhenDone
    }

    fun getSocialCommentIcon(service: ConfigService): Int {
        return if ("twitter" == service.id) AppResources.Drawable2.social_reply else AppResources.Drawable2.social_comment
    }

    /**
     * Any style other than "reblog" gets the retweet icon, including unknown ones.
     */
    fun getSocialShareIcon(service: ConfigService): Int {
        var shareIconStyle = service.shareIconStyle
        if (shareIconStyle == null) {
            shareIconStyle = "retweet"
        }
        return if ("reblog" == shareIconStyle) AppResources.Drawable2.social_reblog else AppResources.Drawable2.social_retweet
    }

    fun getSocialFlipIcon(): Int {
        return AppResources.Drawable2.social_flip
    }

    fun openDetailView(context: Context, url: String?, navFrom: String?) {
        val intent = IntentLauncher.createDetailIntent(context, null, navFrom, true, null)
        intent.putExtra("detail_open_url", url)
        context.startActivity(intent)
    }

    fun openDetailViewForResult(activity: Activity, url: String?) {
        val intent = IntentLauncher.createDetailIntent(activity, null, null, true, null)
        intent.putExtra("detail_open_url", url)
        intent.putExtra("use_wide_viewport", false)
        // The result comes back to the activity with request code 101.
        activity.startActivityForResult(intent, 101)
    }

    fun shouldShowComposeClearWarning(): Boolean {
        val expectedEnglishMessage = "All text and attachments will be removed."
        val localizedMessage = FlipboardManager.instance.appContext.getString(AppResources.StringRes.compose_clear_msg)
        // This is true for English locales, or when the message has been translated. It is false
        // only when a non-English locale still shows the English text.
        return Locale.getDefault().getLanguage() == "en" || localizedMessage != expectedEnglishMessage
    }

    fun isRtlLayout(): Boolean {
        // Tablets never get RTL layout, even when the locale is Arabic.
        return isArabicLocale() && !FlipboardManager.instance.isTablet2
    }

    fun isRtlLayoutForUser(): Boolean {
        return isArabicLocale() && !FlipboardManager.instance.isTablet2
    }

    private fun isArabicLocale(): Boolean {
        val language = Locale.getDefault().getLanguage()
        return language.startsWith("ar")
    }

    fun getTextDirection(language: String?): Int {
        var direction = 0
        // Language codes starting with "ar" or "fa" give 1, and everything else gives 0, including
        // null.
        if (language != null && (language.startsWith("ar") || language.startsWith("fa"))) {
            direction = 1
        }
        return direction
    }

    fun broadcastUserSync(user: User?, tuuid: String?, serviceName: String?, logout: Boolean) {
        var userId: String? = null
        if (user != null) {
            userId = user.uid
        }
        val accessToken = FlipboardManager.instance.accessToken
        val refreshToken = FlipboardManager.instance.refreshToken

        // The broadcast goes out when both tokens exist, or on logout even if they are null, in
        // which case the token extras are null. Without tokens, and for a uid other than "0", a
        // token request is made instead and nothing is broadcast now.
        if (accessToken != null && refreshToken != null || logout) {
            val actionId = if (logout) 0 else 1

            val intent = Intent("flipboard.app.broadcast.SYNC_USER_CHANGE")
            intent.putExtra("uid", userId)
            intent.putExtra("tuuid", tuuid)
            intent.putExtra("service_name", serviceName)
            intent.putExtra("sstream.api.action.id", actionId)
            // This flag lets packages that have never been launched still receive the broadcast.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.putExtra("sstream.api.access.token", accessToken)
            intent.putExtra("sstream.api.refresh.token", refreshToken)

            for (pkgName in apiLibPackages) {
                // The same Intent is retargeted on each pass, so every broadcast is explicit to
                // one package. Receivers must hold the SYNC_USER permission.
                intent.setPackage(pkgName)
                FlipboardManager.instance.appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER")
                // Tokens are cut to 6 characters before they are logged.
                Log.print(Log.Level.DEBUG, "Broadcast sync intent to api lib package %s [userid: %s]  [service: %s]  [logout: %s] [accessToken: %s]  [refreshToken: %s]", pkgName, userId, serviceName, logout, Log.abbreviate(6, accessToken), Log.abbreviate(6, refreshToken))
            }
        } else if (userId != null && userId != "0") {
            Log.print(Log.Level.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", userId)
            // The cast holds because userId is only non-null when user is non-null.
            FlipboardManager.instance.requestApiToken(user as User, object : Flap.Callback<Any> {

                override fun onSuccess(obj: Any?) {
                    Log.print(Log.Level.DEBUG, "Successfully fetched api accesstoken from flap")
                }

                override fun onError(message: String?) {
                    Log.print(Log.Level.ERROR, "Failed to fetch api accesstoken from flap: %s", message)
                }
            })
        }
    }

    fun isBoxerInstalled(): Boolean {
        try {
            // Any exception while listing packages is treated as not installed.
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
        val magazineType: String
        // magazine_type is sent only for default magazines, as "default_" followed by the title.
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
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        // The ratio is taken with integer division before it becomes a Double, so only whole
        // multiples count. For example, 4000x3000 = 12,000,000 pixels with maxPixels 3,000,000
        // gives 4.0, but 5,000,000 pixels gives 1, so no scaling happens. A maxPixels of zero
        // throws ArithmeticException.
        val reductionFactor = (options.outWidth * options.outHeight / maxPixels).toDouble()
        if (reductionFactor > 1) {
            // need to scale down
            val bmp = BitmapFactory.decodeFile(imagePath)
            // The EXIF data is read from the source before the scaled copy is written, so its tags
            // can still be carried over to the new file.
            val oldExif = a_2(imagePath)
            // The ratio applies to area, so each side is divided by its square root. With a ratio
            // of 4.0 each side is halved, and 4000x3000 becomes 2000x1500.
            val sqrtReductionFactor = Math.sqrt(reductionFactor)
            val scaledBitmap = Bitmap.createScaledBitmap(bmp, (options.outWidth / sqrtReductionFactor).toInt(), (options.outHeight / sqrtReductionFactor).toInt(), true)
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
        // A null uri gives null without querying.
        if (null == uri) {
            return null
        }

        var imagePath: String? = null
        try {
            var uriToReplace: Uri = uri
            if (uriToReplace.toString().startsWith("content://com.android.gallery3d.provider")) {
                uriToReplace = Uri.parse(uriToReplace.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
            }

            val cursor = activity.managedQuery(uriToReplace, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            if (cursor != null) {
                val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()

                // An empty cursor returns null right away, without trying the stream fallback
                // below.
                if (cursor.count == 0) {
                    return null
                }
                imagePath = cursor.getString(column_index)
            } else {
                // Without a cursor, the uri's own path is used as the file path.
                imagePath = uriToReplace.path
            }

            // When no path is known, the image is decoded from the stream and saved to the shared
            // cache file without EXIF data.
            if (imagePath == null) {
                try {
                    val bitmap = BitmapFactory.decodeStream(activity.contentResolver.openInputStream(uriToReplace))
                    if (bitmap != null) {
                        imagePath = ShareHelper.saveShareBitmap(activity, bitmap, null)
                    }
                } catch (e: IOException) {
                    Log.main.warning("Error sharing image to somewhere else, %s", e)
                }

            }
        } catch (e: Exception) {
            // Any other failure is printed, and whatever path was found so far is returned,
            // possibly null.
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
    private fun saveShareBitmap(context: Context, bitmap: Bitmap, oldExif: a_2?): String {
        val cacheDir = context.cacheDir
        val imagePath = StringBuilder(cacheDir.getAbsolutePath())
        // This adds a separator only when the cache path lacks a trailing slash.
        if (imagePath[imagePath.length - 1] != '/') {
            imagePath.append("/")
        }
        imagePath.append("share_image.jpg")
        val file = File(imagePath.toString())
        // Every save goes to the same fixed name, share_image.jpg. Each call replaces the previous
        // image, so a path returned earlier now points at the newest one.
        file.delete()
        file.createNewFile()
        ShareHelper.saveBitmapAsJpeg(bitmap, file)
        // The bitmap passed in is recycled here, so callers must not use it after this call.
        bitmap.recycle()
        if (oldExif != null) {
            // Migrate EXIF data into file
            val newExif = a_2(file.absolutePath)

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
            attrsToMigrate.add("ImageLength")
            attrsToMigrate.add("ImageWidth")

            attrsToMigrate.add("Make")
            attrsToMigrate.add("Model")

            attrsToMigrate.add("Orientation")
            attrsToMigrate.add("WhiteBalance")

            // This call also rewrites the file on disk. It throws IOException when the target
            // can't be saved, and that exception propagates to the caller.
            copyExifAttributes(oldExif, newExif, attrsToMigrate)
        }

        return file.getAbsolutePath()
    }

    private fun copyExifAttributes(src: a_2, target: a_2, attrsToMigrate: MutableList<String>) {
        for (attr in attrsToMigrate) {
            var value = src.a(attr)
            var tag = attr

            if (value != null) {
                // Only the tag name changes. The value was already read from src under the old
                // name, and the new name is used for all lookups and writes below.
                if ("ISOSpeedRatings" == tag) {
                    tag = "PhotographicSensitivity"
                }

                if (value != null && a_2.i.contains(tag)) {
                    // For this tag, the three matched groups become whole numbers over 1. Groups
                    // 12, 05 and 30 give "12/1,5/1,30/1", with leading zeros dropped by toInt.
                    if (tag == "GPSTimeStamp") {
                        val m = a_2.s.matcher(value)
                        if (!m.find()) {
                            android.util.Log.w("ExifInterface", "Invalid value for " + tag + " : " + value)
                            continue
                        }

                        value = m.group(1).toInt().toString() + // hour
                                "/1," + m.group(2).toInt() + // minute
                                "/1," + m.group(3).toInt() + "/1"
                    } else {
                        // Other listed tags must parse as a number and are rewritten through
                        // a_2.e. A non-numeric value skips the tag, so nothing is written for it.
                        try {
                            val backupSrc = value.toDouble()
                            value = a_2.e(backupSrc, 0.toByte()).toString()
                        } catch (e: NumberFormatException) {
                            android.util.Log.w("ExifInterface", "Invalid value for " + tag + " : " + value)
                            continue
                        }

                    }
                }

                for (i in 0..a_2.g.size - 1) {
                    // Index 4 is written only when target.o is true. Every other index is tried
                    // for each tag.
                    if (i == 4 && !target.o) {
                        continue
                    }

                    val tagInfo = a_2.h[i][tag]
                    if (tagInfo != null) {
                        if (value == null) {
                            target.m[i].remove(tag)
                            continue
                        }

                        val guessDataFormat = a_2.c(value)
                        var dataFormat: Int
                        // The format is chosen in this order: the tag's first format, then its
                        // second one (-1 means none), then formats 1, 7 or 2 taken as is.
                        // Otherwise the tag is skipped with a warning.
                        if (tagInfo.c == guessDataFormat.first as Int || tagInfo.c == guessDataFormat.second as Int) {
                            dataFormat = tagInfo.c
                        } else if (tagInfo.d != -1 && (tagInfo.d == guessDataFormat.first as Int || tagInfo.d == guessDataFormat.second as Int)) {
                            dataFormat = tagInfo.d
                        } else if (tagInfo.c == 1 || tagInfo.c == 7 || tagInfo.c == 2) {
                            dataFormat = tagInfo.c
                        } else {
                            android.util.Log.w("ExifInterface", "Given tag (" + tag +
                                    ") value didn't match with one of expected " +
                                    "formats: " + a_2.e[tagInfo.c] + (if (tagInfo.d == -1) "" else ", " + a_2.e[tagInfo.d]) +
                                    " (guess: " + a_2.e[guessDataFormat.first as Int] + (if (guessDataFormat.second as Int == -1) "" else ", " + a_2.e[guessDataFormat.second as Int]) + ")")
                            continue
                        }

                        when (dataFormat) {
                            1 -> {
                                // A single '0' or '1' is stored as one byte holding 0 or 1. Any
                                // other string is stored as its bytes in the a_2.b() charset.
                                if (value.length == 1 && value[0] >= '0' && value[0] <= '1') {
                                    val byteVal = byteArrayOf((value[0] - '0').toByte())
                                    target.m[i].put(tag, a_2.c(1, byteVal.size, byteVal))
                                } else {
                                    val ascii = value.toByteArray(a_2.b())
                                    target.m[i].put(tag, a_2.c(1, ascii.size, ascii))
                                }
                            }
                            2, 7 -> target.m[i].put(tag,
                                    a_2.c.a(value))
                            3 -> {
                                // Values are comma-separated lists, and trailing empty parts are
                                // dropped, so "1,2," gives [1, 2]. A part that is not a number
                                // throws NumberFormatException, which is not caught here and ends
                                // the whole copy.
                                val values = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val intArray = IntArray(values.size)
                                for (j in values.indices) {
                                    intArray[j] = values[j].toInt()
                                }

                                target.m[i].put(tag,
                                        a_2.c.a(intArray, target.n))
                            }
                            4 -> {
                                val values2 = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val longArray = LongArray(values2.size)
                                for (j in values2.indices) {
                                    longArray[j] = values2[j].toLong()
                                }

                                target.m[i].put(tag,
                                        a_2.c.a(longArray, target.n))
                            }
                            5 -> {
                                val values3 = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val rationalArray = Array<a_2.e>(
                                        values3.size, { i ->
                                    val numbers = values3[i].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    // Each part is "numerator/denominator", and both sides are
                                    // truncated to Long, so "28/10" gives 28 and 10 and "2.5/1"
                                    // gives 2 and 1. A part without "/" throws an index error.
                                    a_2.e(numbers[0].toDouble().toLong(),
                                            numbers[1].toDouble().toLong(), 0.toByte())
                                })

                                target.m[i].put(tag,
                                        a_2.c.a(rationalArray,
                                                target.n))
                            }
                            9 -> {
                                val values4 = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val intArray2 = IntArray(values4.size)
                                for (j in values4.indices) {
                                    intArray2[j] = values4[j].toInt()
                                }

                                target.m[i].put(tag,
                                        a_2.c.b(intArray2,
                                                target.n))
                            }
                            10 -> {
                                val values5 = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val rationalArray2 = Array<a_2.e>(
                                        values5.size, { i ->
                                    val numbers = values5[i].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    a_2.e(numbers[0].toDouble().toLong(),
                                            numbers[1].toDouble().toLong(), 0.toByte())
                                })

                                target.m[i].put(tag,
                                        a_2.c.b(rationalArray2,
                                                target.n))
                            }
                            12 -> {
                                val values6 = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val doubles = DoubleArray(values6.size)
                                for (j in values6.indices) {
                                    doubles[j] = java.lang.Double.parseDouble(values6[j])
                                }

                                target.m[i].put(tag,
                                        a_2.c.a(doubles,
                                                target.n))
                            }
                            else -> android.util.Log.w("ExifInterface",
                                    "Data format isn't one of expected formats: " + dataFormat)
                        }
                    }
                }
            }
        }

        // These checks run only after all tags have been put on target. A failure here still
        // throws, so no partial save is attempted.
        if (!target.r || target.l != 4) {
            throw IOException("ExifInterface only supports saving attributes on JPEG formats.")
        }
        val filename = target.k ?: throw IOException("ExifInterface does not support saving attributes for the current input.")

        // Keep the thumbnail in memory
        target.p = null
        // p holds the result of target.a() only while q is 6 or 7, and it is cleared again after
        // writing.
        if (target.q == 6 || target.q == 7) {
            target.p = target.a()
        }

        val intputFile = File("$filename.tmp")
        // Rename the original file to a temporary file.
        if (!File(filename).renameTo(intputFile)) {
            throw IOException("Could not rename to " + intputFile.absolutePath)
        }

        var `in`: FileInputStream? = null
        var out: FileOutputStream? = null
        try {
            `in` = FileInputStream(intputFile)
            out = FileOutputStream(filename)
            target.a(`in`, out)
        } finally {
            a_2.a(`in`)
            a_2.a(out)
            intputFile.delete()
        }

        target.p = null
    }

    fun resetCaches() {
        ImageManager.clearDiskCache()
        HttpDownloader.clearDownloadCache()
    }

    fun assertOnUiThread(typeTag: String?) {
        // A failed check is reported and execution continues, with no exception thrown to the
        // caller.
        if (!DisplayUtil.checkUiThread(typeTag)) {
            ErrorReporter.report(RuntimeException("checkUIThread failed"), null)
        }
    }

    fun getMagazineTarget2(section: Section, item: FeedItem?): String? {
        // Sources are tried in this order: the item, the section meta, the user's magazine
        // matching the TOC remoteid, then the first referring item. The result is null when none
        // has a target.
        var sourceURL : String? = item?.magazineTarget
        if (sourceURL == null) {
            sourceURL = section.meta2.magazineTarget
        }
        if (sourceURL == null) {
            val m = FlipboardManager.instance.user.getMagazineByRemoteId(section.tocSection.remoteid)
            if (m != null) {
                sourceURL = m.magazineTarget
            }
        }
        if (sourceURL == null) {
            if (item != null && item.hasReferredByItems()) {
                // Only the first referring item is consulted.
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
                // The JPEG is written at quality 80, and the stream is closed even if compress
                // throws. An IOException is logged and not rethrown, so the file may be left
                // empty.
                bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream)
            } finally {
                bufferedOutputStream.close()
            }
        } catch (e: IOException) {
            Log.main.error(e)
        }
    }

    fun buildUserAgent(commonName: String?): String {
        return with(Format.a("%s Flipboard/%s", commonName, FlipboardManager.instance.appVersion2)) {
            // ", Android" is appended only when the formatted string does not already contain
            // "Android".
            if (contains("Android")) this else "$this, Android"
        }
    }

    fun showSnackbar(view: View, context: Context, messageId: Int) {
        makeSnackbar(view, context, messageId, Snackbar.LENGTH_SHORT).b()
    }

    fun showSnackbarWithDuration(view: View, context: Context, messageId: Int, duration: Int) {
        makeSnackbar(view, context, messageId, duration).b()
    }

    fun showSnackbarWithAction(view: View, context: Context, messageId: Int, actionId: Int, listener: View.OnClickListener) {
        // Snackbars with an action stay up for 5000 ms, so the action can be reached.
        val snackbar = makeSnackbar(view, context, messageId, 5000)
        snackbar.setAction(actionId, listener)
        snackbar.b()
    }

    private fun makeSnackbar(view: View, context: Context, messageId: Int, duration: Int) : Snackbar {
        val snackbar = Snackbar.make(view, context.getString(messageId), duration)
        val snackbarLayout = snackbar.d
        snackbarLayout.setBackgroundColor(ContextCompat.getColor(context, AppResources.ColorRes.brand_red))

        // The support library's own text and action views are looked up by their ids and restyled.
        val textView = snackbarLayout.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        textView.typeface = FlipboardManager.instance.bold2

        val actionView = snackbarLayout.findViewById<Button>(android.support.design.R.id.snackbar_action)
        actionView.setTextColor(ContextCompat.getColor(context, AppResources.ColorRes.white_70))

        return snackbar
    }
}
