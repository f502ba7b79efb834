/*
 * Receives content shared into the app and opens a FlipComposer for it in a transparent bottom
 * sheet. onCreate turns the intent's text and stream extras into either a share URL or a local
 * image path. A stream is resolved to a path, copied into the cache, or read as text for
 * text/plain files, and files inside the app's own data directory are refused. If account details
 * are pending, a login runs first and shareItem is called only when it succeeds. shareItem builds
 * a FeedItem and wires the composer and sheet listeners before posting the sheet's display.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import flipboard.gui.FlipComposer
import flipboard.model.FeedItem
import flipboard.resources.AppResources
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getMimeType
import flipboard.usage.UsageTracker
import flipboard.util.AccountHelper
import flipboard.util.ShareHelper
import okio.Okio
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

class ShareActivity : FlipboardActivity() {

    override fun getScreenName(): String = "share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }

        val intent = intent
        val extras = intent.extras ?: return
        var imagePath: String? = null
        var shareUrl: String? = null

        enableBottomSheet()
        // A blank view is the content, so only the bottom sheet shows over the transparent
        // background.
        setContentView(View(this))
        bottomSheet.setBackgroundColor(Color.TRANSPARENT)
        bottomSheet.setDefaultViewTransformer(null)

        val section: Section? = if (extras.containsKey("extra_section_id"))
            manager.user.findSection(extras.getString("extra_section_id"))
        else
            null

        val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
        var text = extras.getString(Intent.EXTRA_TEXT)
        val streamUri = extras.get(Intent.EXTRA_STREAM) as? Uri
        activityLog.debug("User wants to share this text: " + text)
        activityLog.debug("and these are the extras %s", extras)
        if (streamUri != null) {
            activityLog.debug("User wants to share this URI: %s", streamUri)
            imagePath = ShareHelper.getImagePathFromUri(streamUri, this)
            if (imagePath == null) {
                val streamPath = streamUri.path
                if ("file" == streamUri.scheme && streamPath != null && isInPrivateStorage(File(streamPath))) {
                    messageView.show(getString(AppResources.StringRes.flip_error_generic))
                    finish()
                    return
                }
                try {
                    val fileDescriptor = contentResolver.openFileDescriptor(streamUri, "r")!!
                    // The copy always goes to the same cache file and overwrites any earlier
                    // share. If the copy throws, imagePath stays null, and the share then depends
                    // on the text holding a URL.
                    val file = File(cacheDir, "temp_file")
                    Okio.buffer(Okio.source(ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor))).use { source ->
                        Okio.buffer(Okio.sink(file)).use { sink -> sink.writeAll(source) }
                    }

                    imagePath = file.absolutePath
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (!imagePath.startsWith("http://") && !imagePath.startsWith("https://")) {
                val file = File(imagePath)
                if (isInPrivateStorage(file)) {
                    messageView.show(getString(AppResources.StringRes.flip_error_generic))
                    finish()
                    return
                }
                val contentType = getMimeType(file)
                if (contentType != null && contentType.contains("text/plain")) {
                    // if we received a text/plain file then read contents into the post
                    activityLog.debug("User wants to share a text file, trying to read it: %s", imagePath)
                    // At most 10000 chars are read. If read fills the buffer, the last char
                    // becomes an ellipsis to show truncation. An empty file returns -1, which
                    // maxOf turns into a count of 0 and so an empty text.
                    val buf = CharArray(10000)
                    var count = 0
                    try {
                        val `in` = BufferedReader(FileReader(file))
                        `in`.use { input ->
                            val `val` = input.read(buf, 0, 10000)
                            count = maxOf(`val`, 0)
                            // if string is long enough to get in, then crop it and add ...
                            if (`val` == 10000) {
                                buf[9999] = '\u2026'
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    text = String(buf, 0, count)
                    imagePath = null
                } else {
                    activityLog.debug("User wants to share this image: %s", imagePath)
                }
            } else {
                // An http(s) path is handled as text, so the URL extraction below picks it up as
                // the share URL.
                text = imagePath
                imagePath = null
            }
        }
        text?.let {
            val urls = DisplayUtil.getUrlsFromText(it)
            // Only the first URL found in the text is shared, and any other text is not used.
            shareUrl = urls.firstOrNull()
        }

        if (shareUrl == null) {
            if (imagePath == null) {
                messageView.show(getString(AppResources.StringRes.flip_error_generic))
                finish()
                return
            }
            val imageUri = Uri.parse(imagePath)
            if (!imageUri.isRelative) {
                messageView.show(getString(AppResources.StringRes.flip_error_generic))
                finish()
                return
            }
        }

        val finalImagePath = imagePath
        // These vals fix the values that the login callback shares with once it completes.
        val finalShareUrl = shareUrl
        if (AccountHelper.hasPendingAccountDetails()) {
            AccountLoginActivity.launchForBriefingResult(this, "flip_compose", LoginCallback(null)) { didLogin ->
                if (didLogin) {
                    shareItem(section, finalImagePath, finalShareUrl, navFrom)
                } else {
                    finish()
                }
            }
        } else {
            shareItem(section, imagePath, shareUrl, navFrom)
        }
    }

    private fun isInPrivateStorage(file: File): Boolean {
        return try {
            // The trailing separator stops a sibling directory such as a data dir path plus "2"
            // from matching. Canonical paths resolve ".." and symlinks first. An IOException
            // counts as private, so a path that cannot be resolved is refused.
            val dataDir = File(applicationInfo.dataDir).canonicalPath + File.separator
            file.canonicalPath.startsWith(dataDir)
        } catch (e: IOException) {
            true
        }
    }

    private fun shareItem(section: Section?, imagePath: String?, shareUrl: String?, navFrom: String) {
        val feedItem = FeedItem()
        // A URL takes precedence. Only a share made from the image path is marked with type
        // "image".
        if (shareUrl != null) {
            feedItem.sourceURL = shareUrl
        } else {
            feedItem.sourceURL = imagePath
            feedItem.type = "image"
        }

        if (feedItem.sourceURL == null) {
            messageView.show(getString(AppResources.StringRes.flip_error_generic))
            return
        }

        UsageTracker.forSection(section?.tocSection?.feedType, navFrom).submit()
        val flipComposer = FlipComposer(this, section, feedItem, navFrom, SheetHideListener(this))
        flipComposer.setListener(SheetDismissListener(this))
        bottomSheet.addOnSheetDismissedListener(BottomSheetListener(this))
        // Showing the sheet is posted to run after onCreate returns, not done inline.
        bottomSheet.post(SheetShowRunnable(this, flipComposer))
    }

    private class SheetDismissListener(internal var activity: ShareActivity) : FlipComposer.FocusListener {
        override fun onClicked() {
            activity.bottomSheet.a()
        }
    }

    private class SheetHideListener(internal var activity: ShareActivity) : FlipComposer.FlipCallback {
        override fun onFlipDone() {
            activity.bottomSheet.c()
        }
    }

    internal class SheetShowRunnable(internal var activity: ShareActivity, internal var composer: FlipComposer) : Runnable {
        override fun run() {
            // Sets the peek translation to 0 and registers the state listener before handing the
            // composer's view to the sheet.
            activity.bottomSheet.setPeekSheetTranslation(0f)
            activity.bottomSheet.addOnSheetStateChangeListener(BottomSheetStateListener(this))
            activity.bottomSheet.a(composer.view)
        }
    }
}
