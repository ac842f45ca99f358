/*
 * Warns about roaming and offers two buttons: Cancel closes the alert, and Settings opens the
 * data-roaming screen of a separate settings app and then closes the alert.
 */
package com.telvanex.commonservice.ui.activity

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.telvanex.commonservice.R

class RoamingAlertActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_roaming_alert)

        findViewById<Button>(R.id.btn_cancel)!!.setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_settings)!!.setOnClickListener {
            val i = Intent()
            // This is an explicit component in another package. If that activity is not installed,
            // startActivity throws ActivityNotFoundException and finish is never reached.
            val componentName = ComponentName("com.telvanex.xpsettings",
                "com.telvanex.xpsettings.Activity.DataRoamingActivity")
            i.setComponent(componentName)
            startActivity(i)
            finish()
        }

    }
}
