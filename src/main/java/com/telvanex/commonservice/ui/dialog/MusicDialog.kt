/*
 * Runs a two-step download prompt for a music item on the shared dialog. TYPE_NEW asks whether to
 * download; its left button switches to TYPE_CONFIRM and re-renders the same dialog, whose left
 * button switches back. The right buttons either start MusicDownloadService for the entity or
 * finish the activity.
 */
package com.telvanex.commonservice.ui.dialog

import android.view.View
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.NetworkType
import com.telvanex.commonservice.model.database.ChatDbEntity
import com.telvanex.commonservice.modules.service.MusicDownloadService
import com.telvanex.commonservice.utils.NetworkUtil

object MusicDialog : BaseContentDialog() {
    /**
     * The type must already be set through setDialogView or setDialogType; the branch decides
     * which button row is visible and which listeners are attached.
     */
    fun show(entity: ChatDbEntity) {
        when (type) {
            TYPE_NEW -> {
                title.text = aty.getString(R.string.new_music)
                mIconImage.background = aty.getDrawable(R.drawable.ic_ringtone_dialog)
                liner1.visibility = View.VISIBLE
                liner2.visibility = View.GONE
                mContentText.visibility = View.GONE
                mContentHintText.text = aty.getString(R.string.download_check)
                // Listeners are reattached on every render, so each one always captures the entity
                // passed to the latest call.
                mBtnLeft1.setOnClickListener {
                    setDialogType(TYPE_CONFIRM)
                    show(entity)

                }
                mBtnRight1.setOnClickListener {
                    dialog.dismiss()
                    MusicDownloadService.startWork(entity)
                    // The activity finishes only when the network type is Wi-Fi; otherwise it
                    // stays open after the download is started.
                    if (isWifiAvailable()) {
                        aty.finish()
                    }
                }

            }
            TYPE_CONFIRM -> {
                liner1.visibility = View.GONE
                liner2.visibility = View.VISIBLE
                mIconImage.background = aty.getDrawable(R.drawable.ic_tips)
                title.text = aty.getString(R.string.warning_message)
                mContentText.text = aty.getString(R.string.download_sure)
                mContentText.visibility = View.VISIBLE
                mContentHintText.text = aty.getString(R.string.download_check_summary_music)
                mBtnLeft2.setOnClickListener {
                    setDialogType(TYPE_NEW)
                    show(entity)
                }
                mBtnRight2.setOnClickListener {
                    dialog.dismiss()
                    aty.finish()
                }
            }
        }
        // Setting the content again on each render lets a step switch reuse the already shown
        // dialog.
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun isWifiAvailable() = NetworkUtil.getNetworkType() == NetworkType.NETWORK_WIFI
}
