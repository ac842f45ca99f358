/*
 * Inflates the fragment_ota_check_need_wifi layout and binds its LinearLayout root to one
 * buttonGotoWifi button. inflate creates the tree and bind checks for the button before returning
 * an immutable holder.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentOtaCheckNeedWifiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonGotoWifi;

  /**
   * Only bind calls this, after confirming button_goto_wifi exists.
   */
  private FragmentOtaCheckNeedWifiBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonGotoWifi) {
    this.rootView = rootView;
    this.buttonGotoWifi = buttonGotoWifi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOtaCheckNeedWifiBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtaCheckNeedWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, and attaching is done by addView below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_ota_check_need_wifi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOtaCheckNeedWifiBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // button_goto_wifi is the only lookup, so a break here always means that id was absent beneath
    // rootView.
    missingId: {
      id = R.id.button_goto_wifi;
      Button buttonGotoWifi = ViewBindings.findChildViewById(rootView, id);
      if (buttonGotoWifi == null) {
        break missingId;
      }

      // Casting to LinearLayout requires the layout's root element to be of that type, or
      // ClassCastException follows.
      return new FragmentOtaCheckNeedWifiBinding((LinearLayout) rootView, buttonGotoWifi);
    }
    // Converts the missing id to its resource name so the exception points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
