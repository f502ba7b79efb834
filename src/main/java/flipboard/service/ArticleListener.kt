/*
 * Builds a multi-choice dialog from the given sections. The checked array is updated as each box
 * is toggled and is read when OK is pressed, so only ticked sections reach OfflineSyncTask.
 */
package flipboard.service

import android.app.Activity
import android.app.AlertDialog

/**
 * A dialog listing the user's sections; the ones picked are synced for offline reading.
 */
class ArticleListener(private val activity: Activity, private val sections: List<Section>) {

    fun show() {
        // A section with neither a display title nor a remote id shows as an empty row.
        val titles = sections.map { it.getDisplayTitle() ?: it.remoteId ?: "" }.toTypedArray()
        val checked = BooleanArray(sections.size)
        AlertDialog.Builder(activity)
                .setMultiChoiceItems(titles, checked) { _, which, isChecked -> checked[which] = isChecked }
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val picked = sections.filterIndexed { index, _ -> checked[index] }
                    // Pressing OK with nothing ticked starts no task.
                    if (picked.isNotEmpty()) {
                        OfflineSyncTask(activity, picked).execute()
                    }
                }
                .show()
    }
}
