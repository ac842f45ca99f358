/*
 * Inflates the fragment_ota_check_success layout and binds its LinearLayout root to the buttonSure
 * button and the version text view. Both inflate overloads finish in bind, which looks up the two
 * children in order and constructs the holder only when both are present.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentOtaCheckSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSure;

  @NonNull
  public final TextView version;

  /**
   * Private; instances come only from bind once both children are verified.
   */
  private FragmentOtaCheckSuccessBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonSure, @NonNull TextView version) {
    this.rootView = rootView;
    this.buttonSure = buttonSure;
    this.version = version;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOtaCheckSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so no layout params come from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtaCheckSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The next step attaches only when attachToParent is true, and it then requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_ota_check_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOtaCheckSuccessBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run button_sure then version. If button_sure is missing, version is not searched and
    // the message names button_sure; if only version is missing, it names version.
    missingId: {
      id = R.id.button_sure;
      Button buttonSure = ViewBindings.findChildViewById(rootView, id);
      if (buttonSure == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type throws ClassCastException here.
      return new FragmentOtaCheckSuccessBinding((LinearLayout) rootView, buttonSure, version);
    }
    // id holds the failing lookup's id at this point, since every path here comes through a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
