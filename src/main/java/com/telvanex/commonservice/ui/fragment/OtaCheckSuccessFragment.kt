/*
 * Offers an available firmware update, read from a view model that shareViewModels shares under
 * the key "otaInfo". In onStart the fragment checks that the model's value is an
 * RsFwUpdatePackage. If it is, the fragment shows that package's version, and the update button
 * calls OtaManager.beginDownload().
 */
package com.telvanex.commonservice.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quatelix.ota.main.RsFwUpdatePackage
import com.telvanex.commonservice.R
import com.telvanex.commonservice.model.vm.OtaCheckResultViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.modules.OtaManager

class OtaCheckSuccessFragment : Fragment() {
    private val viewModel by shareViewModels<OtaCheckResultViewModel>("otaInfo")

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ota_check_success, container, false)
    }

    override fun onStart() {
        super.onStart()
        val version = requireView().findViewById<TextView>(R.id.version)!!
        val updateNow = requireView().findViewById<Button>(R.id.button_sure)!!
        // Any other value, null included, leaves nothing to offer, so the host activity is
        // finished and no listener is set.
        if (viewModel.arg.value !is RsFwUpdatePackage) {
            activity?.finish()
            return
        }

        updateNow.setOnClickListener {
            OtaManager.beginDownload()
        }
        // The version string resource is used as a format pattern and filled with the package's
        // version.
        version.text =
                getString(R.string.version).format((viewModel.arg.value as RsFwUpdatePackage).version)
    }

    companion object {
        @JvmStatic
        fun newInstance() = OtaCheckSuccessFragment()
    }
}
