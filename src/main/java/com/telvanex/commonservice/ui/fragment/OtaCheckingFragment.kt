/*
 * Shows a spinning image while an OTA check runs. The animation is loaded and started in each
 * onStart and cleared in onStop.
 */
package com.telvanex.commonservice.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.telvanex.commonservice.R

class OtaCheckingFragment : Fragment() {
    private lateinit var routeAnimator: Animation
    private var checkingImage: ImageView? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_checking, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The animation is reloaded on each start, so the object cleared in onStop is the one that
        // was started.
        routeAnimator = AnimationUtils.loadAnimation(activity, R.drawable.rotate_anim)
        checkingImage = requireView().findViewById<ImageView>(R.id.img_checking)!!
        checkingImage?.startAnimation(routeAnimator)
    }

    override fun onStop() {
        super.onStop()
        // checkingImage is still null if onStart never ran, and clearAnimation is called only when
        // the animation has actually started.
        checkingImage?.let {
            if (routeAnimator.hasStarted()) {
                it.clearAnimation()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = OtaCheckingFragment()
    }
}
