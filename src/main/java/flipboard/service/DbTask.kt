package flipboard.service

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * One unit of work on a table of the app database. FlipboardManager.runDatabaseTask sets the
 * database and the table and then calls [run]; the cursor of the last [query] is closed after.
 */
abstract class DbTask : LocalStore {
    lateinit var db: SQLiteDatabase
        private set
    lateinit var table: String
        private set
    lateinit var cursor: Cursor
        private set
    private var hasCursor = false

    abstract fun run()

    internal fun execute(database: SQLiteDatabase, tableName: String) {
        db = database
        table = tableName
        try {
            run()
        } finally {
            if (hasCursor) {
                cursor.close()
                hasCursor = false
            }
        }
    }

    fun query(sql: String, vararg args: String?) {
        if (hasCursor) {
            cursor.close()
        }
        @Suppress("UNCHECKED_CAST")
        cursor = db.rawQuery(sql, args as Array<String>)
        hasCursor = true
    }

    /** Returns the new row id, or -1 when the insert failed. */
    fun insert(values: ContentValues): Long = db.insert(table, null, values)

    /** True when at least one row was changed. */
    fun update(values: ContentValues, where: String, args: Array<out String?>): Boolean {
        @Suppress("UNCHECKED_CAST")
        return db.update(table, values, where, args as Array<String>) > 0
    }

    fun delete(where: String, args: Array<out String?>): Int {
        @Suppress("UNCHECKED_CAST")
        return db.delete(table, where, args as Array<String>)
    }

    fun deleteWhere(where: String, args: Array<out String?>): Int = delete(where, args)

    fun tableExists(name: String): Boolean {
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(name)).use {
            return it.moveToNext()
        }
    }

    private fun column(name: String): Int = cursor.getColumnIndex(name)

    override fun getBlob(name: String): ByteArray? {
        val index = column(name)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getBlob(index)
    }

    override fun getBytes(name: String): ByteArray? = getBlob(name)

    override fun getString(name: String): String? {
        val index = column(name)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getString(index)
    }

    override fun getInt(name: String): Int {
        val index = column(name)
        return if (index < 0) 0 else cursor.getInt(index)
    }

    override fun getLong(name: String): Long {
        val index = column(name)
        return if (index < 0) 0L else cursor.getLong(index)
    }
}

/**
 * The app database: the user's state, accounts, magazines and sections. The legacy columns of
 * "accounts" and "sections" stay so that old rows can still be read.
 */
internal class FlipboardDatabase(context: Context) : SQLiteOpenHelper(context, "flipboard.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE userstate (uid TEXT PRIMARY KEY, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB, service TEXT, serviceId TEXT, name TEXT, " +
                "screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB)")
        db.execSQL("CREATE TABLE magazines (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, contributor INTEGER, descriptor BLOB)")
        db.execSQL("CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, pos INTEGER, descriptor BLOB, sectionId TEXT, title TEXT, " +
                "service TEXT, image TEXT, tocItem BLOB, remoteId TEXT, private INTEGER, unreadRemoteId TEXT, metaData BLOB, items BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
