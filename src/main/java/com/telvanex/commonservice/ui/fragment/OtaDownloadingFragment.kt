/*
 * Shows OTA download progress from a shared view model and disables the status bar while the
 * screen is started. The binding is inflated in onCreateView, then onStart subscribes to the view
 * model's arg values and updates the progress bar and percentage text. Updates are applied only
 * while stageFlow is DOWNLOADING. onStop re-enables the status bar, so the disabled state lasts
 * exactly from start to stop.
 */
package com.telvanex.commonservice.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.telvanex.commonservice.R
import com.telvanex.commonservice.databinding.FragmentDownloadingBinding
import com.telvanex.commonservice.model.vm.OtaCheckResultViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.modules.OtaStatus
import com.telvanex.commonservice.utils.Logger
import com.telvanex.commonservice.utils.StatusBarUtil

class OtaDownloadingFragment : Fragment() {
    private lateinit var viewBinding: FragmentDownloadingBinding
    /**
     * Delegated to shareViewModels with the key "otaInfo"; both arg and stageFlow are read from
     * it.
     */
    private val viewModel by shareViewModels<OtaCheckResultViewModel>("otaInfo")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewBinding = FragmentDownloadingBinding.inflate(layoutInflater)
        return viewBinding.root
    }

    override fun onStart() {
        super.onStart()
        StatusBarUtil.setStatusBarDisable(true)
        // The observer of the last start is dropped first, so each progress value is shown once.
        viewModel.arg.removeObservers(this)
        viewModel.arg.observe(this) {
            Logger.d("OtaDownloadingFragment", "$it")
            // Values that arrive in any other stage are only logged, so the bar keeps its last
            // value.
            if (viewModel.stageFlow.value == OtaStatus.DOWNLOADING) {
                when (it) {
                    is Int -> {
                        if (viewBinding.downingProgress.visibility != View.VISIBLE) {
                            viewBinding.downingProgress.visibility = View.VISIBLE
                        }
                        // A value of 42 sets the bar to 42 and fills the R.string.progress format
                        // with "42".
                        viewBinding.downingProgress.progress = it.toInt()
                        viewBinding.tvProgress.text =String.format(getString(R.string.progress), it.toString())
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Undoes the disable from onStart, so leaving this screen always frees the status bar.
        StatusBarUtil.setStatusBarDisable(false)
    }

    companion object {
        @JvmStatic
        fun newInstance(): OtaDownloadingFragment {
            return OtaDownloadingFragment()
        }
    }
}
