/*
 * Shows a non-cancelable dialog about ringtones whose stored status is NEW, using one view that
 * holds two layouts: liner1 for the announcement and liner2 for a warning before leaving. The left
 * buttons switch between the two layouts by resetting the dialog type and calling show() again.
 * Accepting marks the NEW ringtones AGREED in the database, cancels the ringtone notification and
 * opens a ringtone activity in the settings package. Both right-hand buttons dismiss the dialog
 * and finish the host activity aty.
 */
package com.telvanex.commonservice.ui.dialog

import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R
import com.telvanex.commonservice.modules.NotificationManager
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.modules.goplay.BaseContentManager
import com.telvanex.commonservice.modules.goplay.GoplayContentManager

/**
 * Shared dialog that announces new ringtones (TYPE_NEW) and asks for confirmation before leaving
 * without opening them (TYPE_CONFIRM).
 */
object RingtoneDialog : BaseContentDialog() {
    /**
     * Both branches set the layout visibility, icon, title and texts, so calling show() again
     * after a type change fully repaints the shared view.
     */
    override fun show() {
        when (type) {
            // New content type
            TYPE_NEW -> {
                title.text = aty.getString(R.string.new_ringtone)
                mIconImage.background = aty.getDrawable(R.drawable.ic_ringtone_dialog)

                // The list is read from the database each time TYPE_NEW is shown, so titles that
                // startRingtoneActivity already marked AGREED drop out.
                val ringtoneList = DatabaseManager.queryContentsByType(GoplayContentManager.ContentType.TYPE_RINGTONE.ordinal)
                val listStr = StringBuilder()
                var newCount = 0
                var listedCount = 0
                liner1.visibility = View.VISIBLE
                liner2.visibility = View.GONE
                // newCount counts every NEW ringtone and listedCount the titles listed. A title is
                // added only while fewer than two are listed and the text stays within 32 characters, so
                // a long title may be skipped while a later, shorter one is listed. A null title
                // throws.
                for (ringtone in ringtoneList) {
                    // Statuses are stored as the string form of the enum ordinal, so the check
                    // compares against NEW.ordinal.toString().
                    if (ringtone.status == BaseContentManager.STATUS.NEW.ordinal.toString()) {
                        newCount++
                        if (listStr.length + ringtone.title!!.length <= 32 && listedCount < 2) {
                            listStr.append(ringtone.title).append(", ")
                            listedCount++
                        }
                    }
                }
                // Example: with three NEW titles "Bell" and "Chime" are listed, giving "Bell,
                // Chime, ", and the third is skipped because listedCount is already 2, so "1 " and
                // the more string are appended; with no NEW ringtones the text stays empty.
                if (newCount > listedCount) {
                    listStr.append(newCount - listedCount).append(" ").append(aty.getString(R.string.more))
                }
                mContentText.text = listStr
                mContentText.visibility = View.VISIBLE
                mContentHintText.text = aty.getString(R.string.download_check)
                //go to the warning view
                mBtnLeft1.setOnClickListener {
                    // Switches to the warning layout by changing the type and rerunning show();
                    // the dialog stays open throughout.
                    setDialogType(TYPE_CONFIRM)
                    show()
                }
                //Jump to Ringtone Activity
                mBtnRight1.setOnClickListener {
                    // Statuses are cleared and the other app is launched before the dialog is
                    // dismissed and aty finished.
                    startRingtoneActivity()
                    dialog.dismiss()
                    aty.finish()
                }
            }

            TYPE_CONFIRM -> {
                liner1.visibility = View.GONE
                liner2.visibility = View.VISIBLE
                mIconImage.background = aty.getDrawable(R.drawable.ic_tips)
                title.text = aty.getString(R.string.warning_message)
                mContentText.text = aty.getString(R.string.download_sure)
                mContentHintText.text = aty.getString(R.string.download_check_summary)
                mBtnLeft2.setOnClickListener {
                    setDialogType(TYPE_NEW)
                    show()
                }
                mBtnRight2.setOnClickListener {
                    dialog.dismiss()
                    aty.finish()
                }

            }
        }
        dialog.setContentView(view)
        // Back presses and outside taps cannot close the dialog, so the buttons are the only way
        // out.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Marks every NEW ringtone AGREED and saves each one, cancels the ringtone notification, then
     * opens the settings app's ringtone activity by explicit component.
     */
    private fun startRingtoneActivity() {
        //Clear Ringtone NEW status, change to AGREED
        val ringtoneList = DatabaseManager.queryContentsByType(GoplayContentManager.ContentType.TYPE_RINGTONE.ordinal)
        for (ringtone in ringtoneList) {
            if (ringtone.status == BaseContentManager.STATUS.NEW.ordinal.toString()) {
                ringtone.status = BaseContentManager.STATUS.AGREED.ordinal.toString()
                DatabaseManager.updateContent(ringtone)
            }
        }
        NotificationManager.cancelRingtoneNotification()

        val i = Intent()
        val componentName = ComponentName("com.telvanex.xpsettings", "com.telvanex.xpsettings.Activity.RingToneActivity")
        i.component = componentName
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        BaseApplication.globalContext.startActivity(i)
    }
}
