/*
 * Binds activity_ota_install_overnight, whose LinearLayout root must contain a Button with id
 * button_ok. inflate builds the tree, optionally adds it to a parent, and passes it to bind.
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

public final class ActivityOtaInstallOvernightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonOk;

  private ActivityOtaInstallOvernightBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonOk) {
    this.rootView = rootView;
    this.buttonOk = buttonOk;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOtaInstallOvernightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOtaInstallOvernightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ota_install_overnight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOtaInstallOvernightBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button_ok;
      // The lookup is generic, so a view with id button_ok that is not a Button fails here with a
      // ClassCastException rather than with the missing-view error.
      Button buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      return new ActivityOtaInstallOvernightBinding((LinearLayout) rootView, buttonOk);
    }
    // For example, when the layout has no button_ok, the message ends with that id's resource name
    // in the form package:id/button_ok.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
