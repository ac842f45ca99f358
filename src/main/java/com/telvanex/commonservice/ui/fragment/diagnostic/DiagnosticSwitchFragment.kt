/*
 * Shows an on/off switch for diagnostic logging that mirrors the shared view model's status and
 * sends user toggles back to it. In onStart, status updates set the switch and its tip text and
 * then raise the initialized flag. The switch listener forwards changes to onSwitchChecked only
 * once that flag is set, so the first status applied to the switch is not sent back to the view
 * model.
 */
package com.telvanex.commonservice.ui.fragment.diagnostic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telvanex.commonservice.R
import com.telvanex.commonservice.databinding.FragmentDiagnosticSwitchBinding
import com.telvanex.commonservice.model.vm.DiagnosticViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.modules.service.diagnostic.DiagnosticRunningStatus
import kotlin.jvm.JvmStatic

class DiagnosticSwitchFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(): DiagnosticSwitchFragment {
            return DiagnosticSwitchFragment()
        }
    }

    private lateinit var viewBinding: FragmentDiagnosticSwitchBinding
    /**
     * Stays false until the first status arrives, and until then the switch listener ignores
     * changes.
     */
    private var initialized = false

    // View model shared with the other fragments of the "diagnostic" scope
    private val viewModel by shareViewModels<DiagnosticViewModel>("diagnostic")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        viewBinding = FragmentDiagnosticSwitchBinding.inflate(layoutInflater)
        return viewBinding.root
    }

    override fun onStart() {
        super.onStart()
        // The observer is tied to this fragment's lifecycle, so updates arrive only while it is at
        // least started.
        viewModel.status.observe(this) {
            viewBinding.btnSwitch.isChecked = it.loggingStatus == DiagnosticRunningStatus.LOGGING
            // The tip follows the state just set on the switch: for example, LOGGING makes the
            // switch checked and shows diagnostic_tips_2, and any other status shows
            // diagnostic_tips.
            viewBinding.diagnosticTips.text = if (viewBinding.btnSwitch.isChecked) {
                getString(R.string.diagnostic_tips_2)
            } else {
                getString(R.string.diagnostic_tips)
            }
            initialized = true
        }

        // Changes made by the status observer after initialization also reach this listener.
        viewBinding.btnSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (initialized) {
                viewModel.onSwitchChecked(isChecked)
            }
        }
    }
}
