/*
 * Offers the choice to install a ready update now or overnight. Install now hands off to
 * OtaManager.install(). Install later schedules the OTA alarm, opens the overnight-install screen
 * and closes the current activity.
 */
package com.telvanex.commonservice.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.telvanex.commonservice.R
import com.telvanex.commonservice.modules.OtaManager
import com.telvanex.commonservice.modules.XPAlarmManager
import com.telvanex.commonservice.ui.activity.OtaInstallOverNightActivity

class OtaReadyToInstallFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without view binding, so onStart finds the buttons by id.
        return inflater.inflate(R.layout.fragment_ota_ready_to_install, container, false)
    }

    override fun onStart() {
        super.onStart()
        val installNow = requireView().findViewById<FrameLayout>(R.id.btn_install_now)!!
        val installLater = requireView().findViewById<FrameLayout>(R.id.btn_install_later)!!

        installNow.setOnClickListener {
            OtaManager.install()
        }
        installLater.setOnClickListener {
            // The alarm is scheduled before the overnight screen opens, so the install is already
            // planned by the time that screen appears.
            XPAlarmManager.setOtaAlarm()
            val intent = Intent(requireActivity(), OtaInstallOverNightActivity::class.java)
            activity?.startActivity(intent)
            // Finishing after startActivity removes this choice screen, so back from the overnight
            // screen does not return here.
            activity?.finish()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): OtaReadyToInstallFragment {
            return OtaReadyToInstallFragment()
        }
    }
}
