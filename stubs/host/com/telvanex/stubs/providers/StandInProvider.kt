// Stand-in for the content providers of the watch's ROM apps: the shared SQLite part of WatchChatProvider, WatchContactProvider, WatchCommonProvider and the telephony carriers provider.
package com.telvanex.stubs.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * In-memory SQLite provider. [tables] maps each table (the uri's first path segment) to its columns:
 * the first is the row id (INTEGER PRIMARY KEY AUTOINCREMENT, read back as column 0), the others are
 * TEXT; any column a ContentValues brings that the table lacks is added as TEXT.
 * Paths: `<table>` (insert, query/update/delete all) and `<table>/<id>` (one row); subclasses add
 * theirs in [target]. Each changed row is notified as `content://<authority>/<table>/<id>`.
 */
abstract class StandInProvider(
    private val authority: String,
    private val tables: Map<String, List<String>>
) : ContentProvider() {

    /** The rows a uri names: table, WHERE clause with its ? args, order, and whether it may only be read. */
    protected class Target(
        val table: String,
        val where: String?,
        val args: Array<String>,
        val order: String? = null,
        val queryOnly: Boolean = false
    )

    private lateinit var db: SQLiteDatabase
    private val columns = tables.mapValues { it.value.toMutableList() }

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(d: SQLiteDatabase) {
                tables.forEach { (table, cols) ->
                    val rest = cols.drop(1).joinToString("") { ", ${q(it)} TEXT" }
                    d.execSQL("CREATE TABLE $table (${q(cols[0])} INTEGER PRIMARY KEY AUTOINCREMENT$rest)")
                }
            }

            override fun onUpgrade(d: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    protected open fun target(uri: Uri): Target? {
        val seg = uri.pathSegments
        val cols = tables[seg.firstOrNull()] ?: return null
        return when (seg.size) {
            1 -> Target(seg[0], null, emptyArray())
            2 -> Target(seg[0], "${q(cols[0])} = ?", arrayOf(seg[1]))
            else -> null
        }
    }

    private fun targetOf(uri: Uri, write: Boolean): Target {
        val t = target(uri) ?: throw IllegalArgumentException("Unknown uri $uri")
        if (write && t.queryOnly) throw IllegalArgumentException("Uri $uri can only be queried")
        return t
    }

    private fun whereOf(t: Target, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>> =
        Pair(listOfNotNull(t.where, selection).joinToString(" AND ") { "($it)" }.ifEmpty { null },
            t.args + (selectionArgs ?: emptyArray()))

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val t = targetOf(uri, false)
        val (where, args) = whereOf(t, selection, selectionArgs)
        // Columns are named, not "*": a cached "SELECT *" would keep the column list it had before an ALTER TABLE.
        val cols = projection ?: columns.getValue(t.table).map { q(it) }.toTypedArray()
        return db.query(t.table, cols, where, args, null, null, sortOrder ?: t.order)
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = targetOf(uri, true)
        require(t.where == null) { "Insert needs a table uri: $uri" }
        return notify(t.table, insertRow(t.table, values ?: ContentValues()))
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val t = targetOf(uri, true)
        val (where, args) = whereOf(t, selection, selectionArgs)
        return updateRows(t.table, values ?: ContentValues(), where, args)
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val t = targetOf(uri, true)
        val (where, args) = whereOf(t, selection, selectionArgs)
        return deleteRows(t.table, where, args)
    }

    override fun getType(uri: Uri): String? = null

    /** Tables whose rows are keyed from 0: there an id of 0 names row 0 instead of asking for a new one. */
    protected open val keyedFromZero: Set<String> = emptySet()

    /** An id > 0 in [values] (>= 0 in [keyedFromZero]) writes (or replaces) that row, so such an insert is an upsert; otherwise a new id is given. */
    protected fun insertRow(table: String, values: ContentValues): Long {
        val idCol = tables.getValue(table)[0]
        val cv = ContentValues(values)
        val id = cv.getAsString(idCol)?.toLongOrNull()?.takeIf { it > 0 || it == 0L && table in keyedFromZero }
        cv.remove(idCol)
        ensureColumns(table, cv.keySet())
        val cols = cv.keySet().toList()
        val names = if (id != null) listOf(idCol) + cols else cols
        val args = (if (id != null) listOf(id.toString()) else emptyList()) + cols.map { cv.getAsString(it) }
        val sql = if (names.isEmpty()) "INSERT INTO $table DEFAULT VALUES"
            else "INSERT OR REPLACE INTO $table (${names.joinToString { q(it) }}) VALUES (${names.joinToString { "?" }})"
        return statement(sql, args).use { it.executeInsert() }
    }

    /** Sets [values] (the id column excepted) on each matching row and notifies it. */
    protected fun updateRows(table: String, values: ContentValues, where: String?, args: Array<String>): Int {
        val idCol = tables.getValue(table)[0]
        val cv = ContentValues(values).apply { remove(idCol) }
        val ids = ids(table, where, args)
        if (cv.size() == 0) return 0
        ensureColumns(table, cv.keySet())
        val cols = cv.keySet().toList()
        val sql = "UPDATE $table SET ${cols.joinToString { "${q(it)} = ?" }} WHERE ${q(idCol)} = ?"
        ids.forEach { id ->
            statement(sql, cols.map { cv.getAsString(it) } + id.toString()).use { it.executeUpdateDelete() }
            notify(table, id)
        }
        return ids.size
    }

    protected fun deleteRows(table: String, where: String?, args: Array<String>): Int {
        val idCol = tables.getValue(table)[0]
        val ids = ids(table, where, args)
        ids.forEach { id ->
            db.delete(table, "${q(idCol)} = ?", arrayOf(id.toString()))
            notify(table, id)
        }
        return ids.size
    }

    protected fun notify(table: String, id: Long): Uri {
        val row = ContentUris.withAppendedId(Uri.parse("content://$authority/$table"), id)
        context!!.contentResolver.notifyChange(row, null)
        return row
    }

    private fun ids(table: String, where: String?, args: Array<String>): List<Long> =
        db.query(table, arrayOf(q(tables.getValue(table)[0])), where, args, null, null, null).use { c ->
            List(c.count) { c.moveToPosition(it); c.getLong(0) }
        }

    private fun ensureColumns(table: String, names: Set<String>) {
        val have = columns.getValue(table)
        names.filter { n -> have.none { it.equals(n, ignoreCase = true) } }.forEach {
            db.execSQL("ALTER TABLE $table ADD COLUMN ${q(it)} TEXT")
            have += it
        }
    }

    private fun statement(sql: String, args: List<String?>) = db.compileStatement(sql).apply {
        args.forEachIndexed { i, a -> if (a == null) bindNull(i + 1) else bindString(i + 1, a) }
    }

    /** Quotes a column name: the entities use SQL keywords such as "create" and "update". */
    protected fun q(name: String) = "\"" + name.replace("\"", "\"\"") + "\""
}
