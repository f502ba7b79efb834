/*
 * Exposes the signed-in user's identity to other apps through a query that returns a one-row
 * cursor. The row holds the account names, avatar, magazine count, ids, tokens and device
 * identifiers. onCreate initializes the core first, so query can read FlipboardManager state.
 * Writes change nothing: delete and update report zero rows, and insert echoes the URI back.
 */
package flipboard.remoteservice

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.service.User

class UserContentProvider : ContentProvider() {

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // The row added below must list its values in this same column order.
        val columns = arrayOf("username", "displayName", "avatar", "numberOfMagazine", "uid", "accessToken", "refreshToken", "uid-long", "udid", "tuuid")
        val cursor = MatrixCursor(columns)

        val user = FlipboardManager.instance.user
        // Without a uid, a "flipboard" account, a udid or a tuuid, the cursor is returned with
        // columns but no rows, never null.
        if (user.hasUid()) {
            val account = user.getAccount("flipboard")
            val udid = FlipboardManager.instance.udid
            val tuuid = FlipboardManager.instance.tuuid

            if (account != null && udid != null && tuuid != null) {
                // The uid appears twice: "uid" holds the clamped value from getSafeUid, which may
                // be "0", and "uid-long" holds the full value.
                cursor.addRow(arrayOf(account.screenName, account.name, account.profileImageUrl, user.allMagazines.size.toString(), getSafeUid(user), account.meta.accessToken, account.meta.refreshToken, user.uid.toString(), udid, tuuid))
            }
        }

        return cursor
    }

    override fun onCreate(): Boolean {
        // `context!!` throws if the provider has no context when it is created.
        CoreInitializer.initialize(context!!)
        return true
    }


    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = "user"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = uri

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0


    companion object {
        /** Returns the uid if it is below Int.MAX_VALUE, otherwise "0". */
        private fun getSafeUid(user: User): String {
            val uid = user.uid.toString()
            try {
                // The comparison is strict, so 42 returns "42", while 2147483647 or 3000000000
                // return "0". A parse failure also falls through to "0".
                if (uid.toLong() < Integer.MAX_VALUE)
                    return uid
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return "0"
        }
    }
}
