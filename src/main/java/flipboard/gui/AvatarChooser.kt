/*
 * Tapping the image view opens a system chooser for any image type, and a picked content address
 * is read fully into memory, wrapped as one multipart form part and sent through the content
 * client's avatar upload. The reading and upload run on an IO thread; the result is handled on the
 * main thread and is bound to the activity's lifecycle.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.squareup.picasso.Picasso
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Lets the user pick a profile picture by tapping imageView: the chosen image is uploaded and
 * shown, and avatarUrl becomes its address. It starts as the user's current picture, if any.
 * onAvatarChosen runs after each successful upload.
 */
class AvatarChooser(private val activity: FlipboardActivity, private val imageView: ImageView, private val onAvatarChosen: (() -> Unit)? = null) {
    /**
     * Null when the user has no "flipboard" account or it has no profile image; then the image
     * view is left as it is.
     */
    var avatarUrl: String? = FlipboardManager.instance.user.getAccount("flipboard")?.userService?.profileImageUrl
        private set

    init {
        avatarUrl?.let { Picasso.with(activity).load(it).into(imageView) }
        imageView.setOnClickListener { pickImage() }
    }

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // A cancelled pick or a result without a data address starts no upload.
        activity.startActivityWithCallback(Intent.createChooser(intent, null), REQUEST_PICK_AVATAR) { resultCode, data ->
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                upload(uri)
            }
        }
    }

    private fun upload(uri: android.net.Uri) {
        val resolver = activity.contentResolver
        Observable.fromCallable {
            // The callable runs inside the Rx chain, so a null stream or a read error goes to the
            // error handler and shows the failure toast.
            val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
            // The part's type falls back to image/jpeg when the resolver reports none.
            val type = resolver.getType(uri) ?: "image/jpeg"
            MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("image", "avatar", RequestBody.create(MediaType.parse(type), bytes))
                    .build()
        }
                .flatMap { body -> FlipboardManager.instance.flapClient.client.uploadAvatarImage(body) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.bindToLifecycle())
                .subscribe({ result ->
                    if (result.success && result.result != null) {
                        // avatarUrl takes the server's address, while the view below shows the
                        // local picked image, so nothing is downloaded again.
                        avatarUrl = result.result
                        Picasso.with(activity).load(uri).into(imageView)
                        onAvatarChosen?.invoke()
                    } else {
                        // An unsuccessful answer and a thrown error both end here with the same
                        // toast, and avatarUrl keeps its old value.
                        ProgressToast.showFailureToast(activity, activity.getString(R.string.please_try_again_later))
                    }
                }, { ProgressToast.showFailureToast(activity, activity.getString(R.string.please_try_again_later)) })
    }

    companion object {
        private const val REQUEST_PICK_AVATAR = 7301
    }
}
