/*
 * Shows the OTA low-battery notice from a fixed layout, and its OK button finishes the hosting
 * activity.
 */
package com.telvanex.commonservice.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.telvanex.commonservice.R

class OtaCheckLowBatteryFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ota_check_low_battery, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The listener is attached in onStart, once the view exists; activity is null-checked
        // because the fragment may already be detached.
        requireView().findViewById<Button>(R.id.button_ok)!!.setOnClickListener {
            activity?.finish()
        }

    }

    companion object {
        @JvmStatic
        fun newInstance() = OtaCheckLowBatteryFragment()
    }
}
