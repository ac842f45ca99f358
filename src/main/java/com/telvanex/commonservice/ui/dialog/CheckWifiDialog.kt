/*
 * Fills the shared dialog with a prompt to connect to Wi-Fi, offering to close or to open a Wi-Fi
 * settings screen in another app. Either button dismisses the dialog and finishes the owning
 * activity.
 */
package com.telvanex.commonservice.ui.dialog

import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.R

object CheckWifiDialog : BaseContentDialog() {
    override fun show() {
        title.text = aty.getString(R.string.connect_wifi)
        mIconImage.background = aty.getDrawable(R.drawable.ic_wifi_dialog)
        liner1.visibility = View.VISIBLE
        liner2.visibility = View.GONE
        mContentText.visibility = View.GONE
        mContentHintText.text = aty.getString(R.string.check_wifi_summary)
        mBtnLeft1.setOnClickListener {
            dialog.dismiss()
            aty.finish()
        }
        mBtnRight1.setOnClickListener {
            val i = Intent()
            val componentName = ComponentName(
                "com.telvanex.xpsettings",
                "com.telvanex.xpsettings.Activity.WiFiActivity"
            )
            i.component = componentName
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra("needResult", true)
            BaseApplication.globalContext.startActivity(i)
            dialog.dismiss()
            aty.finish()
        }
        dialog.setContentView(view)
        // Not cancelable, so only the two buttons can close the dialog.
        dialog.setCancelable(false)
        dialog.show()
    }
}
