/*
 * Shows the diagnostic consent screen and forwards its two button presses to a
 * DiagnosticViewModel. Cancel goes to onCancel and consent goes to prepareUpload. The fragment
 * holds no state beyond the inflated view binding.
 */
package com.telvanex.commonservice.ui.fragment.diagnostic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telvanex.commonservice.databinding.FragmentDiagnosticConsentBinding
import com.telvanex.commonservice.model.vm.DiagnosticViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import kotlin.jvm.JvmStatic

class DiagnosticConsentFragment : Fragment() {
    /**
     * Obtained through shareViewModels with the key "diagnostic", the same key that all four
     * diagnostic fragments pass.
     */
    private val viewModel: DiagnosticViewModel by shareViewModels("diagnostic")
    private lateinit var viewBinding: FragmentDiagnosticConsentBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = FragmentDiagnosticConsentBinding.inflate(layoutInflater)
        return viewBinding.root
    }

    /**
     * Listeners are set on every start after onCreateView has filled viewBinding, so a freshly
     * inflated view always gets them.
     */
    override fun onStart() {
        super.onStart()
        viewBinding.btnCancel.setOnClickListener {
            viewModel.onCancel()
        }
        viewBinding.btnConsent.setOnClickListener {
            viewModel.prepareUpload()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): DiagnosticConsentFragment {
            return DiagnosticConsentFragment()
        }
    }
}
