package flipboard.util

/** A local image to upload for a flip: the target the upload was granted for and the file. */
class ImageUploadRequest(val target: String?, val filePath: String?)

