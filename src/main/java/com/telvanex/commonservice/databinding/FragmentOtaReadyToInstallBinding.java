/*
 * Inflates the fragment_ota_ready_to_install layout and binds its LinearLayout root to
 * btnInstallLater, btnInstallNow and the version text view. The two install controls are typed
 * FrameLayout, so callers get container views rather than Button instances and attach click
 * handling to those containers. The inflate overloads finish in bind, which returns a holder only
 * when all three ids resolve.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentOtaReadyToInstallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout btnInstallLater;

  @NonNull
  public final FrameLayout btnInstallNow;

  @NonNull
  public final TextView version;

  /**
   * Private; bind is the single entry point and calls this only with non-null children.
   */
  private FragmentOtaReadyToInstallBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout btnInstallLater, @NonNull FrameLayout btnInstallNow,
      @NonNull TextView version) {
    this.rootView = rootView;
    this.btnInstallLater = btnInstallLater;
    this.btnInstallNow = btnInstallNow;
    this.version = version;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOtaReadyToInstallBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the caller must attach getRoot() and its layout params are not
    // derived from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtaReadyToInstallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches. The addView below does, and it requires a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_ota_ready_to_install, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOtaReadyToInstallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run btn_install_later, btn_install_now, version, stopping at the first null. For
    // example, with btn_install_later present but btn_install_now absent, the message names
    // btn_install_now and version is never searched.
    missingId: {
      id = R.id.btn_install_later;
      FrameLayout btnInstallLater = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallLater == null) {
        break missingId;
      }

      id = R.id.btn_install_now;
      FrameLayout btnInstallNow = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallNow == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException even with all three children found.
      return new FragmentOtaReadyToInstallBinding((LinearLayout) rootView, btnInstallLater,
          btnInstallNow, version);
    }
    // Builds the "package:id/name" string for whichever lookup failed, so the exception pinpoints
    // the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
