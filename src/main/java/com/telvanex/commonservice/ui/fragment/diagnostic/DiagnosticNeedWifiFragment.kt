/*
 * Shows a prompt to connect to Wi-Fi. Its button opens an activity in another package for a
 * result, and when that activity returns, the fragment asks the hosting DiagnosticToolActivity to
 * call refreshFragment(true). The result launcher is registered while the view is created and is
 * used only from the button listener set in onStart.
 */
package com.telvanex.commonservice.ui.fragment.diagnostic

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.telvanex.commonservice.databinding.FragmentDiagnosticConnectWifiBinding
import com.telvanex.commonservice.model.vm.DiagnosticViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.ui.activity.DiagnosticToolActivity
import kotlin.jvm.JvmStatic

class DiagnosticNeedWifiFragment : Fragment() {
    private lateinit var viewBinding: FragmentDiagnosticConnectWifiBinding
    private lateinit var launcher: ActivityResultLauncher<Intent>
    private val viewModel: DiagnosticViewModel by shareViewModels("diagnostic")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The callback ignores the result code and data, so any return from the Wi-Fi screen,
        // including a cancel, triggers the refresh. The cast needs a DiagnosticToolActivity host.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            (activity as DiagnosticToolActivity).refreshFragment(true)
        }

        viewBinding = FragmentDiagnosticConnectWifiBinding.inflate(layoutInflater)
        return viewBinding.root
    }

    override fun onStart() {
        super.onStart()
        viewBinding.btnUpload.setOnClickListener {
            var intent = Intent()
            // The explicit component names one exact activity in another package. The needResult
            // extra is sent as true for that activity to read.
            intent.component = ComponentName("com.telvanex.xpsettings", "com.telvanex.xpsettings.Activity.WiFiActivity")
            intent.putExtra("needResult", true)
            launcher.launch(intent)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): DiagnosticNeedWifiFragment {
            return DiagnosticNeedWifiFragment()
        }
    }
}
