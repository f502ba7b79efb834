package flipboard.io

import android.util.Log
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.CompressionUtil
import flipboard.toolbox.ErrorSubscriber
import flipboard.toolbox.Utils
import rx.Observable
import rx.schedulers.Schedulers
import java.io.File
import java.io.IOException

/**
 * Keeps the items of sections in files, one JSON file per section, so that a section shows its
 * items at once on the next start.
 */
object ItemStorage {
    private val directory: File by lazy {
        File(FlipboardManager.instance.appContext.filesDir, "section-items").apply { mkdirs() }
    }

    private fun fileOf(section: Section): File = File(directory, CompressionUtil.urlEncode(section.remoteId))

    /**
     * Writes the section's items now.
     */
    @JvmStatic
    fun save(section: Section) {
        val items = synchronized(section) { ArrayList(section.items) }
        try {
            JsonUtil.writeFile(items, fileOf(section))
        } catch (e: IOException) {
            Log.w("ItemStorage", "could not save the items of ${section.remoteId}", e)
        }
    }

    /**
     * The items saved for the section, or null when none are.
     */
    @JvmStatic
    fun load(section: Section): List<FeedItem>? {
        val file = fileOf(section)
        if (!file.exists()) {
            return null
        }
        return try {
            JsonUtil.fromFile(file, Array<FeedItem>::class.java)?.toList()
        } catch (e: IOException) {
            Log.w("ItemStorage", "could not load the items of ${section.remoteId}", e)
            null
        }
    }

    /**
     * Saves the section's items, on a background thread when [async] is true.
     */
    @JvmStatic
    fun saveItems(section: Section, async: Boolean) {
        if (async) {
            Observable.fromCallable { save(section) }.subscribeOn(Schedulers.io()).subscribe(ErrorSubscriber())
        } else {
            save(section)
        }
    }

    @JvmStatic
    fun onSectionAdded(section: Section, async: Boolean) = saveItems(section, async)

    @JvmStatic
    fun onSectionRemoved(section: Section) {
        fileOf(section).delete()
    }

    // The same, under the name some callers use.
    @JvmStatic
    fun remove(section: Section) = onSectionRemoved(section)

    @JvmStatic
    fun clear() {
        Utils.deleteContents(directory)
    }
}

// ItemStorage, under the names some callers use.
typealias ItemCache = ItemStorage
typealias SectionCache = ItemStorage
