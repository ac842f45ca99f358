/*
 * Tells the user that an OTA download needs Wi‑Fi and opens the settings app's Wi‑Fi screen for a
 * result. When that screen returns, with any result code, the launcher callback calls
 * OtaManager.resumeDownload().
 */
package com.telvanex.commonservice.ui.fragment

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.telvanex.commonservice.R
import com.telvanex.commonservice.modules.OtaManager

class OtaCheckNeedWifiFragment : Fragment() {
    private lateinit var launcher:ActivityResultLauncher<Intent>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // A result launcher must be registered before the fragment is started, which onCreateView
        // satisfies; the callback ignores the result code.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
            OtaManager.resumeDownload()
        }
        return inflater.inflate(R.layout.fragment_ota_check_need_wifi, container, false)
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<Button>(R.id.button_goto_wifi)!!.setOnClickListener {
            val i = Intent()
            val componentName = ComponentName(
                    "com.telvanex.xpsettings",
                    "com.telvanex.xpsettings.Activity.WiFiActivity"
            )
            i.component = componentName
            // The needResult extra is set to true, and launching through launcher rather than
            // startActivity is what routes the return into resumeDownload.
            i.putExtra("needResult", true);
            launcher.launch(i);
        }

    }

    companion object {
        @JvmStatic
        fun newInstance() = OtaCheckNeedWifiFragment()
    }
}
