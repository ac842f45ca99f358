/*
 * Shows the diagnostic done screen and, once it has stayed started for five seconds, resets the
 * shared DiagnosticViewModel with resetStatus(false). It then asks the hosting
 * DiagnosticToolActivity to call refreshFragment(false). The wait lives in a coroutine tied to
 * onStart and onStop, so the reset and refresh happen only if the screen remains visible for the
 * full delay.
 */
package com.telvanex.commonservice.ui.fragment.diagnostic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telvanex.commonservice.databinding.FragmentDiagnosticDoneBinding
import com.telvanex.commonservice.model.vm.DiagnosticViewModel
import com.telvanex.commonservice.model.vm.shareViewModels
import com.telvanex.commonservice.ui.activity.DiagnosticToolActivity
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticDoneFragment : Fragment() {
    private lateinit var viewBinding: FragmentDiagnosticDoneBinding
    private val viewModel: DiagnosticViewModel by shareViewModels("diagnostic")
    // The five-second wait of onStart; onStop cancels it, and the next onStart waits anew.
    private var doneJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = FragmentDiagnosticDoneBinding.inflate(layoutInflater)
        return viewBinding.root
    }

    override fun onStart() {
        super.onStart()
        // The coroutine waits off the main thread for 5 * 1000 ms, which is 5 s. It then switches
        // to Dispatchers.Main, so the view model and activity calls run on the main thread.
        doneJob = GlobalScope.launch {
            delay(5 * 1000)
            withContext(Dispatchers.Main) {
                // The cast requires the fragment to still be attached to a DiagnosticToolActivity
                // when the delay ends.
                viewModel.resetStatus(false)
                (activity as DiagnosticToolActivity).refreshFragment(false)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        doneJob?.cancel()
    }

    companion object {
        @JvmStatic
        fun newInstance(): DiagnosticDoneFragment {
            return DiagnosticDoneFragment()
        }
    }
}
