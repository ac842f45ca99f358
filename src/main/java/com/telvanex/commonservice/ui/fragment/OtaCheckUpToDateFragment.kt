/*
 * Shows the OTA "up to date" layout, with no listeners or state.
 */
package com.telvanex.commonservice.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telvanex.commonservice.R

class OtaCheckUpToDateFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ota_check_up_to_date, container, false)
    }

    companion object {
        /**
         * A factory with no arguments, since the fragment needs no Bundle.
         */
        @JvmStatic
        fun newInstance() =
                OtaCheckUpToDateFragment()
    }
}
