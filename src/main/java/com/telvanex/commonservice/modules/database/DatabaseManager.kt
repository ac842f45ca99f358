/*
 * Reads and writes the watch's chat, contact, weather, music, step, alarm, silent-alarm, content
 * and APN records through content-provider URIs. Each public method picks a table URI, and some
 * append a row id or key to it, before handing off to one of four private helpers. On writes,
 * entities become Gson JSON trees and then ContentValues. On reads, cursor rows are gathered into
 * a map and Gson turns it back into the entity class. Contact sync and step counting also keep
 * state outside the row: downloaded profile files and the last system step count in shared
 * preferences.
 */
package com.telvanex.commonservice.modules.database

import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.icu.util.Calendar
import android.net.Uri
import android.util.ArrayMap

import com.google.gson.Gson
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.ApnData
import com.telvanex.commonservice.model.ApnIds
import com.telvanex.commonservice.model.database.AlarmDbEntity
import com.telvanex.commonservice.model.database.BaseDbEntity
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.model.database.ContactDbEntity
import com.telvanex.commonservice.model.database.GoplayContentDbEntity
import com.telvanex.commonservice.model.database.MusicDbEntity
import com.telvanex.commonservice.model.database.SilentDbEntity
import com.telvanex.commonservice.model.database.StepDbEntity
import com.telvanex.commonservice.model.database.WeatherDbEntity
import com.telvanex.commonservice.model.http.GetContactListRepo
import com.telvanex.commonservice.modules.callbacks.ProgressListener
import com.telvanex.commonservice.modules.http.FileDownloader
import com.telvanex.commonservice.utils.ContentValuesConverter
import com.telvanex.commonservice.utils.FileUtil
import com.telvanex.commonservice.utils.SharedPreferencesUtil

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * this is the end point enter the database
 *
 */
object DatabaseManager {
    private const val CHAT_URI = "content://com.telvanex.WatchChatProvider"
    private const val CHAT_TABLE_QUERY_BY_MSGID = "$CHAT_URI/chat_msgid_query"
    private const val CHAT_TABLE_DELETE = "$CHAT_URI/chat_msgid"
    private const val COMMON_URI = "content://com.telvanex.WatchCommonProvider"
    private const val CONTACT_URI = "content://com.telvanex.WatchContactProvider"

    /**
     * Plain contact rows; single-row updates append the row id to this URI.
     */
    private val CONTACT_TABLE: Uri = Uri.parse("$CONTACT_URI/contact")
    /**
     * Receives the batched contact sync as one update call, and never reads.
     */
    private val CONTACT_TABLE_MULTI: Uri = Uri.parse("$CONTACT_URI/contact_multi")
    /**
     * Public so callers can build a row URI for queryChatMsg.
     */
    val CHAT_TABLE: Uri = Uri.parse("$CHAT_URI/chat")
    private val CHAT_USER_TABLE: Uri = Uri.parse("$CHAT_URI/chat_msg")

    private val WEATHER_TABLE: Uri = Uri.parse("$COMMON_URI/weather")
    private val MUSIC_TABLE: Uri = Uri.parse("$COMMON_URI/music")
    private val STEP_TABLE: Uri = Uri.parse("$COMMON_URI/step")
    private val ALARM_TABLE: Uri = Uri.parse("$COMMON_URI/alarm")
    private val SILENT_TABLE: Uri = Uri.parse("$COMMON_URI/silent")
    /**
     * Public so callers can build a row URI for queryContent.
     */
    val GOPLAY_CONTENT_TABLE: Uri = Uri.parse("$COMMON_URI/ringtones")
    private val GOPLAY_CONTENT_TYPE_TABLE: Uri = Uri.parse("$COMMON_URI/content")

    private val APN_TABLE: Uri = Uri.parse("$COMMON_URI/apn")
    /**
     * The system telephony carriers table, used only by insertSysApn.
     */
    private val SYS_APN_TABLE: Uri = Uri.parse("content://telephony/carriers")


    /**
     * Diffs the server list against stored contacts by id and sends every change in one call. The
     * ContentValues keys are each entity's JSON and the values are "update", "delete" or "insert".
     * Profile downloads start only after that call, so they run on rows that already exist. Each
     * server entry and each stored row must have a non-null id, and a server entry with a non-null
     * profile.
     */
    fun updateContact(newContacts: GetContactListRepo) {
        val newContactsMap = hashMapOf<String, ContactDbEntity>()
        newContacts.data.forEach {
            val entity = ContactDbEntity().from(it)
            newContactsMap[entity.id!!] = entity
        }

        val resolver = BaseApplication.globalContext.contentResolver
        val oldContacts = hashMapOf<String, ContactDbEntity>()

        queryContact().forEach {
            oldContacts[it.id!!] = it
        }

        val needDownloadProfile = arrayListOf<ContactDbEntity>()
        val changes = ContentValues()

        // Ids present on both sides are updates. They keep the stored row id, downloaded file
        // path, rate and unread count, because the server data has none of these.
        oldContacts.keys.intersect(newContactsMap.keys)
            .forEach { key ->
                newContactsMap[key]!!.apply {
                    _id = oldContacts[key]!!._id
                    profilePath = oldContacts[key]!!.profilePath
                    rate = oldContacts[key]!!.rate
                    unRead = oldContacts[key]!!.unRead
                    changes.put(Gson().toJson(this), "update")
                    // A non-empty profile that differs from the stored one, or has no stored
                    // value, is downloaded again.
                    if(this.profile!!.isNotEmpty() && (oldContacts[key]!!.profile == null || this.profile != oldContacts[key]!!.profile)){
                        needDownloadProfile.add(this)
                    }
                }
            }
        // Ids only stored locally are sent as deletes.
        oldContacts.keys
            .minus(newContactsMap.keys).forEach {
                oldContacts[it]!!.apply {
                    _id = oldContacts[it]!!._id
                    changes.put(Gson().toJson(this), "delete")
                }
            }

        // Ids only from the server are inserts. Their row id is not set here, so the later profile
        // update finds them by id instead.
        newContactsMap.keys
            .minus(oldContacts.keys).forEach {
                val newEntity = newContactsMap[it]!!
                changes.put(Gson().toJson(newEntity), "insert")
                if(newEntity.profile!!.isNotEmpty()){
                    needDownloadProfile.add(newEntity)
                }
            }

        resolver.update(CONTACT_TABLE_MULTI, changes, null, null)
        needDownloadProfile.forEach {
            downloadContactProfile(it)
        }
    }

    /**
     * With a row id, the update goes straight to that row. Without one, every stored contact with
     * the same id gets only the new profilePath written.
     */
    fun updateContact(entity: ContactDbEntity) {
        entity._id?.let {
            val uri = ContentUris.withAppendedId(CONTACT_TABLE, it)
            update(entity, uri)
        } ?: queryContact().forEach {
            if (it.id == entity.id) {
                it.profilePath = entity.profilePath
                update(it, ContentUris.withAppendedId(CONTACT_TABLE, it._id!!))
            }
        }

    }

    fun queryContact(): ArrayList<ContactDbEntity> {
        return query(CONTACT_TABLE)
    }

    /**
     * Downloads the profile into FileUtil.profilePath on GlobalScope, named after the last "/"
     * segment of its URL. For example, ".../img/a.png" is saved as a.png. The call returns before
     * the download ends.
     */
    private fun downloadContactProfile(entity: ContactDbEntity){
        if (entity.profile!!.isEmpty()){
            return
        }
        GlobalScope.launch {
            val withProfile = async {
                FileDownloader.execute(entity.profile!!, entity.profile!!.split("/").last(), FileUtil.profilePath, object : ProgressListener(){
                    override fun onProgress(progress: Int) {
                        // download progress is not tracked
                    }
                })?.let {
                    // If the download gives no file, profilePath becomes "0" and the row is still
                    // updated.
                    entity.apply { profilePath = it.absolutePath }
                } ?: entity.apply { profilePath = "0" }
            }
            updateContact(withProfile.await())
        }
    }

    fun updateWeather(entity: WeatherDbEntity){
        insert(entity, WEATHER_TABLE)
    }

    fun insertChatMsg(entity: ChatDbEntity): Long {
        return insert(entity, CHAT_TABLE)
    }

    fun updateChatMsg(entity: ChatDbEntity) {
        update(entity, ContentUris.withAppendedId(CHAT_TABLE, entity._id!!))
    }

    fun deleteChatMsg(entity: ChatDbEntity) {
        delete(ContentUris.withAppendedId(CHAT_TABLE, entity._id!!))
    }

    fun deleteChatMsgByPush(msgId: String) {
        delete(Uri.parse("$CHAT_TABLE_DELETE/$msgId"))
    }

    /**
     * Returns the first row the given URI yields, or null when none do.
     */
    fun queryChatMsg(uri: Uri): ChatDbEntity? {
        val rows = query<ChatDbEntity>(uri)
        return if (rows.size == 0) null else rows[0]
    }

    fun queryChatMsgByMsgId(msgId: String):ChatDbEntity?{
        val rows = query<ChatDbEntity>(Uri.parse("$CHAT_TABLE_QUERY_BY_MSGID/$msgId"))
        return if (rows.isNotEmpty()) rows.first() else null
    }

    /**
     * Returns the first row, in provider order, whose sender is the given user. Rows from other
     * senders under that user's URI are skipped.
     */
    fun queryLastChatMsg(userId: String): ChatDbEntity? {
        val uri = Uri.parse(CHAT_USER_TABLE.toString() + "/" + userId)
        val rows = query<ChatDbEntity>(uri)
        if (rows.size == 0) return null
        for (i in rows.indices) {
            if (rows[i].senderUserId == userId) return rows[i]
        }
        return null
    }

    fun insertMusic(entity: MusicDbEntity){
        // Keeps the new row id on the entity, so deleteMusic can later address the same row.
        entity.musicId = insert(entity, MUSIC_TABLE).toInt()
    }

    fun queryMusic(): ArrayList<MusicDbEntity>{
        return query(MUSIC_TABLE)
    }

    fun deleteMusic(entity: MusicDbEntity){
        delete(ContentUris.withAppendedId(MUSIC_TABLE, entity.musicId!!.toLong()))
    }

    /**
     * The system counter is cumulative, so only the gain since the stored count is added. For
     * example, 1000 stored and 1250 new adds 250.
     */
    fun updateStep(newSysStep: Int){
        val lastSysStep = SharedPreferencesUtil.getLastSysStep()
        val actualStep = newSysStep - lastSysStep

        // The new count is stored before the check, so a counter that went down, such as 1250 then
        // 40, only sets a new base and adds nothing.
        SharedPreferencesUtil.setLastSysStep(newSysStep)
        if(actualStep <= 0){
            return
        }

        // The table holds at most one meaningful row. Only the first is read, and a new entity is
        // made when none exists.
        var entity: StepDbEntity? = null
        val rows = query<StepDbEntity>(STEP_TABLE)
        if(rows.size == 0){
            entity = StepDbEntity()
        }else{
            entity = rows[0]
        }

        entity.today = (entity.today.toInt() + actualStep).toString()
        entity.day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR).toString()


        // The row is written back through insert, whether it was new or read from the table.
        insert(entity, STEP_TABLE)
    }

    /**
     * Runs once the stored day-of-year differs from the current one. It pushes the day's total to
     * the front of history and restarts today at 0.
     */
    fun resetStep(){
        val rows = query<StepDbEntity>(STEP_TABLE)
        if(rows.size == 0){
            return
        }
        val now = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        if(rows[0].day == now.toString()){
            return
        }
        // history ends with a comma, so the empty piece after it is not a day.
        var historyList = (rows[0].today + "," + rows[0].history.toString()).split(",").dropLastWhile { it.isEmpty() }
        // Only the 15 newest days are kept. The oldest ones, at the end, are dropped.
        if(historyList.size > 15){
            historyList = historyList.subList(0, 15)
        }
        var history = ""
        historyList.forEach {
            history += "$it,"
        }
        rows[0].today = 0.toString()
        rows[0].history = history
        rows[0].day = now.toString()
        insert(rows[0], STEP_TABLE)
    }

    /**
     * Reports 0 from 23:58 to 00:02 inclusive, and when no row exists. Otherwise it returns
     * today's stored total.
     */
    fun queryCurrentStep(): Int{
        val rows = query<StepDbEntity>(STEP_TABLE)
        val c: Calendar = Calendar.getInstance()
        c.setTimeInMillis(System.currentTimeMillis())
        val hour: Int = c.get(Calendar.HOUR_OF_DAY)
        val min: Int = c.get(Calendar.MINUTE)
        val outTime = (hour== 23 && min >= 58) || (hour== 0 && min <= 2)
        return if(rows.size == 0 || outTime) 0 else rows[0].today.toInt()
    }

    fun insertAlarms(entity: AlarmDbEntity): Long{
        return insert(entity, ALARM_TABLE)
    }

    fun updateAlarms(entity: AlarmDbEntity){
        // Alarm rows are addressed by the entity's alarmId used as the row id.
        update(entity, ContentUris.withAppendedId(ALARM_TABLE, entity.alarmId.toLong()))
    }

    fun queryAlarms(): ArrayList<AlarmDbEntity>{
        return query(ALARM_TABLE)
    }

    fun deleteAlarms(entity: AlarmDbEntity){
        delete(ContentUris.withAppendedId(ALARM_TABLE, entity.alarmId.toLong()))
    }

    fun insertSilentAlarms(entity: SilentDbEntity): Long{
        return insert(entity, SILENT_TABLE)
    }

    fun updateSilentAlarms(entity: SilentDbEntity){
        // Silent alarms are also addressed by alarmId.
        update(entity, ContentUris.withAppendedId(SILENT_TABLE, entity.alarmId.toLong()))
    }

    fun querySilentAlarms(): ArrayList<SilentDbEntity>{
        return query(SILENT_TABLE)
    }

    fun deleteSilentAlarms(entity: SilentDbEntity){
        delete(ContentUris.withAppendedId(SILENT_TABLE, entity.alarmId.toLong()))
    }

    fun insertContent(entity: GoplayContentDbEntity): Long{
        return insert(entity, GOPLAY_CONTENT_TABLE)
    }

    fun updateContent(entity: GoplayContentDbEntity){
        update(entity, ContentUris.withAppendedId(GOPLAY_CONTENT_TABLE, entity._id))
    }

    fun queryContents(): ArrayList<GoplayContentDbEntity>{
        return query(GOPLAY_CONTENT_TABLE)
    }

    fun queryContentsByType(type: Int): ArrayList<GoplayContentDbEntity>{
        // The type number is appended as a path id to the content URI, not to the ringtones table.
        return query(ContentUris.withAppendedId(GOPLAY_CONTENT_TYPE_TABLE, type.toLong()))
    }

    fun queryContent(uri: Uri): GoplayContentDbEntity?{
        val rows = query<GoplayContentDbEntity>(uri)
        return if (rows.size == 0) null else rows[0]
    }

    fun deleteContent(entity: GoplayContentDbEntity){
        delete(ContentUris.withAppendedId(GOPLAY_CONTENT_TABLE, entity._id))
    }

    fun insertAPN(entity: ApnIds): Long{
        return insert(entity, APN_TABLE)
    }

    fun insertSysApn(entity: ApnData): Long{
        return insert(entity, SYS_APN_TABLE)
    }
    /**
     * Returns the id parsed from the URI the provider gives back. A null result from the provider
     * throws here.
     */
    private fun <T : BaseDbEntity> insert(dbEntity: T, uri: Uri): Long {
        return ContentUris.parseId(BaseApplication.globalContext.contentResolver.insert(
            uri,
            ContentValuesConverter.toContentValues(Gson().toJsonTree(dbEntity).asJsonObject)
        )!!)
    }

    /**
     * All of the entity's serialized fields are written, and no selection is passed, so the URI
     * alone picks the rows.
     */
    private fun <T : BaseDbEntity> update(dbEntity: T, uri: Uri) {
        BaseApplication.globalContext.contentResolver.update(uri, ContentValuesConverter.toContentValues(Gson().toJsonTree(dbEntity).asJsonObject), null, null)
    }

    /**
     * The map is reused for each row; each row writes the same column names, so each earlier value
     * is replaced. A null cursor or zero rows give an empty list.
     */
    private inline fun <reified T : BaseDbEntity> query(uri: Uri): ArrayList<T> {
        val map = ArrayMap<String, Any>()
        val rows = ArrayList<T>()
        val cursor: Cursor? = BaseApplication.globalContext.contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    // the first column is the numeric row id, the rest are read as strings
                    map[cursor.getColumnName(0)] = cursor.getLong(0)
                    for (i in 1 until cursor.columnCount) {
                        map[cursor.getColumnName(i)] = cursor.getString(i)
                    }
                    // Going through JSON lets Gson map column names onto entity fields and turn
                    // the string values into the field types.
                    rows.add(Gson().fromJson(Gson().toJson(map), T::class.java))
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return rows
    }

    /**
     * The URI alone picks the rows to delete; no selection is passed.
     */
    private fun delete(uri: Uri) {
        BaseApplication.globalContext.contentResolver.delete(uri, null, null)
    }


}
