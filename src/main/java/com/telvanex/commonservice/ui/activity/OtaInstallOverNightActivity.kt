/*
 * Shows the overnight-install notice from its layout, and tapping OK closes the screen without
 * doing anything else.
 */
package com.telvanex.commonservice.ui.activity

import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.telvanex.commonservice.R

class OtaInstallOverNightActivity : FragmentActivity() {
    companion object {
        private const val TAG = "OtaInstallOverNightActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_install_overnight)
        // The !! throws at startup if the layout has no button_ok.
        val btnOk = findViewById<Button>(R.id.button_ok)!!

        btnOk.setOnClickListener {
            finish()
        }
    }
}
