/*
 * Shows a non-cancelable dialog about watch faces whose stored status is NEW, switching on one
 * shared view between an announcement layout (liner1) and a warning layout (liner2). The left
 * buttons flip the dialog type and call show() again. Accepting marks the NEW watch faces AGREED,
 * cancels the watch face notification and opens the launcher's face selection activity. Both
 * right-hand buttons then dismiss the dialog and finish aty.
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

object WatchfaceDialog : BaseContentDialog() {
    override fun show() {
        when (type) {
            // New content type
            TYPE_NEW -> {
                title.text = aty.getString(R.string.new_watchface)
                mIconImage.background = aty.getDrawable(R.drawable.ic_watchface_dialog)

                // The list is re-read on each TYPE_NEW display, so faces already set to AGREED are
                // not counted.
                val watchfaceList = DatabaseManager.queryContentsByType(GoplayContentManager.ContentType.TYPE_WATCHFACE.ordinal)
                val listStr = StringBuilder()
                var listedCount = 0
                var moreCount = 0
                liner1.visibility = View.VISIBLE
                liner2.visibility = View.GONE
                for (watchface in watchfaceList) {
                    if (watchface.status == BaseContentManager.STATUS.NEW.ordinal.toString()) {
                        // The first two NEW titles are listed whatever their length, because
                        // listedCount < 2 alone passes. After that a title is listed only while
                        // the text plus the title stays within 32 characters, and every other NEW
                        // face adds to moreCount. A null title throws.
                        if (listStr.length + watchface.title!!.length <= 32 || listedCount < 2) {
                            listStr.append(watchface.title).append(", ")
                            listedCount++
                        } else {
                            moreCount++
                        }
                    }
                }
                // Example: NEW titles "Analog", "Digital" and a 30-character third give "Analog,
                // Digital, " (17 characters); 17 + 30 > 32 and listedCount is 2, so moreCount
                // becomes 1 and "1 " plus the more string is appended.
                if (moreCount > 0) {
                    listStr.append(moreCount).append(" ").append(aty.getString(R.string.more))
                }
                mContentText.text = listStr
                mContentText.visibility = View.VISIBLE
                mContentHintText.text = aty.getString(R.string.download_check)
                //go to the warning view
                mBtnLeft1.setOnClickListener {
                    // Rerunning show() after the type change repaints the same view in the warning
                    // layout.
                    setDialogType(TYPE_CONFIRM)
                    show()
                }
                //Jump to Watch Face Activity
                mBtnRight1.setOnClickListener {
                    startWatchfaceActivity()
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
        // Back presses and outside taps cannot close the dialog; only the buttons leave it.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Marks every NEW watch face AGREED and saves it, cancels the watch face notification, then
     * opens the launcher's face selection activity.
     */
    private fun startWatchfaceActivity() {
        //Clear Watch Face NEW status, change to AGREED
        val watchfaceList = DatabaseManager.queryContentsByType(GoplayContentManager.ContentType.TYPE_WATCHFACE.ordinal)
        for (watchface in watchfaceList) {
            if (watchface.status == BaseContentManager.STATUS.NEW.ordinal.toString()) {
                watchface.status = BaseContentManager.STATUS.AGREED.ordinal.toString()
                DatabaseManager.updateContent(watchface)
            }
        }
        NotificationManager.cancelWatchfaceNotification()

        val i = Intent()
        val componentName = ComponentName("com.telvanex.xplauncher", "com.telvanex.xplauncher.activity.FaceSelectActivity")
        i.component = componentName
        // NEW_TASK is needed because the start comes from the application context; the intent also
        // carries intent_from set to 0.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.putExtra("intent_from", 0)
        BaseApplication.globalContext.startActivity(i)
    }

}
