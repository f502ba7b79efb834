/*
 * Downloads a feed item's image into the public Downloads folder, adds it to the media store and
 * posts a notification that opens or shares the saved file. saveImageWithPermission asks for
 * write-storage permission and runs saveImage only when it is granted. saveImage submits a usage
 * event, may show a non-cancelable loading dialog tagged "saving_image", then fetches the image as
 * an Rx stream. The file is written in a map step, and the notification and success message follow
 * on the main thread. Any error reaches SaveImageCallback, and both paths close the dialog through
 * dismissSavingDialog, which looks it up by the same tag.
 */
package flipboard.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources.ColorRes
import flipboard.core.AppResources.Drawable2
import flipboard.core.AppResources.StringRes
import flipboard.gui.dialog.LoadingIndicator
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.FeedItem
import flipboard.notifications.BaseNotification
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ViewUtils
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import okhttp3.HttpUrl
import okhttp3.ResponseBody
import okio.Okio
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import rx.android.schedulers.AndroidSchedulers
import java.io.File
import java.io.IOException

object ImageSaver {
    val log : Log = Log.getLog(Log.defaultEnabled, "imageSave")

    @SuppressLint("MissingPermission")
    @JvmStatic
    fun saveImage(act : FlipboardActivity, feedItem : FeedItem, section : Section?) {
        // Returns before any usage event or dialog, so on this path there is nothing to dismiss
        // later.
        if (!feedItem.isImageSaveAllowed()) {
            ErrorReporter.report(IllegalStateException("Trying to save invalid image"), null)
            return
        }

        // UsageEvents
        val event = UsageEvent.create(UsageEvent.EventAction.save_image,
                UsageEvent.EventCategory.general)

        // The section is optional, so the event carries a section id only when one is passed.
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
        }
        event.set(UsageEvent.CommonEventData.item_id, feedItem.idString)
                .set(UsageEvent.CommonEventData.item_type, feedItem.type)
                .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                .set(UsageEvent.CommonEventData.display_style, UsageHelper.getDisplayStyle(feedItem))
                .submit()

        // This one URL is both fetched and parsed below to name the saved file.
        val imageUrl = feedItem.largestUrl!!

        // Only show the loading indicator if the activity is still present
        if (act.isResumed) {
            // The tag given to show below is the one dismissSavingDialog searches for, so the two
            // must stay equal.
            val indicator = LoadingIndicator()
            indicator.setMessage(StringRes.save_image_loading)
            indicator.setIndeterminateProgress()
            indicator.setNotCancelable()
            indicator.show(act.supportFragmentManager, "saving_image")
        }

        ImageManager.with(act)
            .withUrl(imageUrl)
            .fetchResponse()
            .map(Func1<ResponseBody, File> {
                try {
                    val externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    externalStoragePublicDirectory.mkdirs()

                    // The last path segment becomes the file name, so a URL ending in
                    // "/img/photo.jpg" saves "photo.jpg". A URL that can't be parsed throws,
                    // ending the stream in the error handler.
                    val url = HttpUrl.parse(Uri.decode(imageUrl)) ?: throw RuntimeException("Url to download was invalid: $imageUrl")
                    val fileName = url.pathSegments()[url.pathSize() - 1]

                    // fileInDirectory throws for names that would resolve outside Downloads, and
                    // the RuntimeException goes to the error path.
                    var target = fileInDirectory(externalStoragePublicDirectory, fileName)
                    if (target.exists()) {
                        // If file exists, generate a new name
                        val lastDotIndex = fileName.lastIndexOf('.')
                        val newName: String
                        // An existing "photo.jpg" becomes "photo-12345.jpg", with the millisecond
                        // time before the extension. A name with no dot, or whose only dot is its
                        // first character, gets the time appended at the end.
                        if (lastDotIndex > 0) {
                            val rawName = fileName.substring(0, lastDotIndex)
                            val time = System.currentTimeMillis()
                            val extension = fileName.substring(lastDotIndex)
                            newName = rawName + "-" + time + extension
                        } else
                            newName = fileName + "-" + System.currentTimeMillis()
                        // The renamed file goes through the same directory check as the first
                        // name.
                        target = fileInDirectory(externalStoragePublicDirectory, newName)
                    }

                    target.createNewFile()
                    // The whole response body is copied into the file, and use closes the sink
                    // even if copying throws.
                    Okio.sink(target).use({ fileSink ->
                        it.source().readAll(fileSink)
                    })

                    // The row describes the new file so it can be indexed as an image, and it
                    // reuses the cover title for both the title and the display name.
                    val values = ContentValues()
                    values.put(MediaStore.Images.ImageColumns.TITLE, SectionCoverHelper.getCoverTitle(feedItem))
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, SectionCoverHelper.getCoverTitle(feedItem))
                    values.put(MediaStore.Images.ImageColumns.DESCRIPTION, feedItem.description)
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, it.contentType().toString())
                    val parent = target.parentFile
                    val path = parent.absolutePath.toLowerCase()
                    val name = parent.name.toLowerCase()
                    // The bucket id is the hash of the lowercased parent path, and the bucket name
                    // is the lowercased folder name.
                    values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode())
                    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name)
                    values.put(MediaStore.Images.ImageColumns.SIZE, target.length())
                    values.put(MediaStore.Images.ImageColumns.DATA, target.absolutePath)
                    val cr = FlipboardManager.requireInstance().appContext.contentResolver
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

                    log.info("Image saved to %s", target.absoluteFile)
                    // As the last expression of the try, the file becomes the value the map emits
                    // to the doOnNext steps.
                    target
                } catch (e: IOException) {
                    Log.main.error(e)
                    throw RuntimeException(e)
                } finally {
                    // The response body is closed on success and on failure. A failure to close is
                    // only logged, so it never replaces the saved file or the original error.
                    try {
                        it.close()
                    } catch (e: Exception) {
                        Log.main.error(e)
                    }
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(Action1<Any> {
                // The step is typed Action1<Any>, so the emitted value is cast back to the File
                // the map produced.
                val file = it as File
                val notification = SaveImageNotification()
                notification.file = file
                // The channel id matches the one the notification builder uses.
                notification.show(act, "general_flipboard")
            })
            .doOnNext(Action1<Any> {
                // Runs after the notification step for the same file. It closes the dialog and
                // shows the success message.
                dismissSavingDialog(act)
                act.messageView.showMessage(act.getString(StringRes.save_image_success))
            })
            .doOnError(SaveImageCallback(act, feedItem, section))

            .subscribe(ErrorSubscriber())
    }

    /**
     * Checks isResumed for the same reason the dialog was shown only then. The safe call covers a
     * dialog that was never shown or is already gone.
     */
    private fun dismissSavingDialog(act: FlipboardActivity) {
        if (act.isResumed) {
            val dialog = act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
            dialog?.dismiss()
        }
    }

    // Resolve the file name inside the directory, rejecting names that point elsewhere
    private fun fileInDirectory(directory: File, fileName: String): File {
        val file = File(directory, fileName)
        // Comparing canonical paths rejects names like "../x.jpg" or "a/b.jpg", whose parent is
        // not the Downloads folder itself.
        if (file.canonicalFile.parentFile != directory.canonicalFile) {
            throw RuntimeException("Invalid file name for download: $fileName")
        }
        return file
    }

    @JvmStatic
    fun saveImageWithPermission(act : FlipboardActivity, feedItem : FeedItem, section : Section?) {
        act.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe(SaveImagePermissionSubscriber(act, feedItem, section))
    }

    private class SaveImagePermissionSubscriber internal constructor(
            private val act: FlipboardActivity,
            private val item: FeedItem,
            private val section: Section?) : FlipboardSubscriber<Boolean>(act) {

        /**
         * When permission is denied, the denial message is shown only if the activity isn't
         * finishing.
         */
        override fun onNext(granted: Boolean?) {
            if (granted!!) {
                saveImage(act, item, section)
            } else if (!act.isFinishing) {
                act.messageView.showMessage(act.getString(StringRes.permission_denied))
            }
        }
    }

    /**
     * file must be set before show is called. Without it, buildNotification emits null instead of
     * a notification.
     */
    class SaveImageNotification : BaseNotification(5) {
        internal var file : File? = null
        override fun buildNotification(context: Context, channelId: String): Observable<Notification> {
            val imageFile = file ?: return Observable.just(null)
            val uri = FileProvider.getUriForFile(context,
                    context.resources.getString(StringRes.share_file_provider_authorities),
                    imageFile)
            // Intent for opening the file
            val viewIntent = Intent(Intent.ACTION_VIEW)
            // The read-grant flag lets the app opening the intent read the FileProvider content
            // URI.
            viewIntent.setDataAndType(uri, "image/*")
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val contentIntentView = PendingIntent.getActivity(context, 0 /* Request code */, viewIntent, 0 /* Flags */)
            // Intent for actually sharing the file
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            val contentIntentShare = PendingIntent.getActivity(context, 0 /* Request code */, shareIntent, 0 /* Flags */)
            // The decoded bitmap is used twice: cropped by cropSquare as the large icon, and whole
            // as the big picture.
            val sourceBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            val nb = NotificationCompat.Builder(context, "general_flipboard")
                    .setContentIntent(contentIntentView)
                    .setAutoCancel(true)
                        .setContentTitle(context.getString(StringRes.save_image_success))
                        .addAction(Drawable2.material_share_white_24dp, context.getString(StringRes.share_button),
                                contentIntentShare)
                    .setSmallIcon(Drawable2.flipboard_status_bar)
                    .setColor(ViewUtils.getColor(context, ColorRes.brand_red))
                    .setStyle(NotificationCompat.BigPictureStyle()
                        .bigLargeIcon(cropSquare(sourceBitmap))
                        .bigPicture(sourceBitmap))
            return Observable.just(nb.build())

        }
    }

    // Crop the bitmap into a square, scale it so the side is no more than 512 pixels, and return it
    @JvmStatic
    fun cropSquare(sourceBitmap: Bitmap): Bitmap {
        // For 1200x800 the side is 800 with x = 200 and y = 0, and the scale is 512/800 = 0.64, so
        // the result is 512x512. For 300x400 the side is 300 with y = 50, and with no matrix the
        // crop stays 300x300.
        var sideLength: Int
        val width = sourceBitmap.width
        val height = sourceBitmap.height

        var x = 0
        var y = 0
        if (width > height) {
            // The image is wider. Center it horizontally
            sideLength = height
            x = (width - height) / 2
        } else {
            sideLength = width
            y = (height - width) / 2
        }

        // Downsample the image if it's too large
        val maxWidth = 512
        var matrix: Matrix? = null
        // Scaling happens only above 512. A null matrix makes createBitmap copy the square region
        // unscaled.
        if (sideLength > maxWidth) {
            val scale = maxWidth.toFloat() / sideLength
            matrix = Matrix()
            matrix!!.setScale(scale, scale)
        }
        // The filter flag smooths the result when the matrix scales it down.
        return Bitmap.createBitmap(sourceBitmap, x, y, sideLength, sideLength, matrix, true /* filter */)
    }

    /**
     * Passed to doOnError, so it receives the stream's Throwable as Any. It submits a
     * save_image_cancel event with the same item fields as the save event, then closes the dialog
     * and shows the cancel message.
     */
    private class SaveImageCallback internal constructor(
            private val act: FlipboardActivity,
            private val item: FeedItem,
            private val section: Section?) : Action1<Any> {

        override fun call(o: Any) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.save_image_cancel)
            if (section != null) {
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            }
            usageEvent.set(UsageEvent.CommonEventData.item_id, item.idString)
                    .set(UsageEvent.CommonEventData.item_type, item.type)
                    .set(UsageEvent.CommonEventData.url, item.sourceURL)
                    .set(UsageEvent.CommonEventData.display_style, UsageHelper.getDisplayStyle(item)).submit()

            dismissSavingDialog(act)
            act.messageView.showMessage(act.getString(StringRes.save_image_cancel))
        }
    }
}
