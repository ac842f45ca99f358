/*
 * Asks the user to accept a forced update. The layout is inflated through view binding, and
 * onStart attaches click listeners to the OK and cancel buttons. OK starts the download through
 * OtaManager.beginDownload(). Cancel finishes the host activity.
 */
package com.telvanex.commonservice.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.telvanex.commonservice.R
import com.telvanex.commonservice.databinding.FragmentOtaForceUpdateNotifyBinding
import com.telvanex.commonservice.modules.OtaManager

class OtaForceUpdateNotifyFragment : Fragment() {
    //force update notify
    private lateinit var viewBinding: FragmentOtaForceUpdateNotifyBinding;
    private var checked: Boolean = true

    private fun gotoDownload(){
        OtaManager.beginDownload()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewBinding = FragmentOtaForceUpdateNotifyBinding.inflate(layoutInflater)
        return viewBinding.root
    }

    override fun onStart() {
        super.onStart()
        // requireView() throws if no view exists, which cannot happen in onStart after
        // onCreateView has returned a view.
        requireView().findViewById<TextView>(R.id.button_ok)!!.setOnClickListener{
            gotoDownload()
        }
        // Listeners are set again on every start; each call replaces the previous listener, so
        // none pile up.
        requireView().findViewById<TextView>(R.id.button_cancel)!!.setOnClickListener{
            checked = false
            // If the fragment is no longer attached, activity is null and nothing happens.
            activity?.finish()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            OtaForceUpdateNotifyFragment()
    }
}
