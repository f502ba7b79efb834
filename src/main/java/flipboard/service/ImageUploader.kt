/*
 * Checks that an image file decodes and, if so, uploads it through the FlapNetwork client with its
 * pixel size, target and MIME type, returning the upload Observable.
 */
package flipboard.service

import android.graphics.BitmapFactory
import flipboard.toolbox.CompressionUtil
import flipboard.util.ImageUploadRequest
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import flipboard.model.FlapObjectResult
import rx.Observable
import rx.functions.Func1

class ImageUploader(private val flapRequests: FlapServiceRequests) : Func1<ImageUploadRequest, Observable<FlapObjectResult<String>>> {

    override fun call(topicRequest: ImageUploadRequest): Observable<FlapObjectResult<String>> {
        val file = File(topicRequest.filePath)

        val path = file.absolutePath
        val option = BitmapFactory.Options()
        // Decoding bounds only reads the size without loading pixels; for a missing or undecodable
        // file Android leaves outWidth and outHeight at -1.
        option.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, option)
        val width = option.outWidth
        val height = option.outHeight
        if (file.exists() && width > 0 && height > 0) {
            val mimeType = CompressionUtil.getMimeType(file)
            // Falls back to image/jpeg when CompressionUtil finds no MIME type.
            val fileBody = RequestBody.create(MediaType.parse(mimeType ?: "image/jpeg"), file)
            return flapRequests.client.uploadImage(width, height, topicRequest.target, fileBody)
        } else {
            // Thrown synchronously from call; inside an Rx flatMap this reaches subscribers as
            // onError.
            throw IllegalArgumentException("Image file was invalid: exists=" + file.exists() + ", size = " + width + " x " + height)
        }
    }
}
