/*
 * Binds fragment_diagnostic_connect_wifi, a ConstraintLayout root with an upload Button, an
 * ImageView and two TextViews. bind checks btn_upload, img_no_wifi, text_checking and title in
 * that order and throws a NullPointerException for the first one missing. Otherwise it builds the
 * binding around the cast root.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentDiagnosticConnectWifiBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnUpload;

  @NonNull
  public final ImageView imgNoWifi;

  @NonNull
  public final TextView textChecking;

  @NonNull
  public final TextView title;

  private FragmentDiagnosticConnectWifiBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnUpload, @NonNull ImageView imgNoWifi, @NonNull TextView textChecking,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnUpload = btnUpload;
    this.imgNoWifi = imgNoWifi;
    this.textChecking = textChecking;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticConnectWifiBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false; the result is detached and has no container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticConnectWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_diagnostic_connect_wifi, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticConnectWifiBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A layout that declares these ids on other view types passes the null check but fails with
      // a ClassCastException at the typed assignment.
      id = R.id.btn_upload;
      Button btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.img_no_wifi;
      ImageView imgNoWifi = ViewBindings.findChildViewById(rootView, id);
      if (imgNoWifi == null) {
        break missingId;
      }

      id = R.id.text_checking;
      TextView textChecking = ViewBindings.findChildViewById(rootView, id);
      if (textChecking == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentDiagnosticConnectWifiBinding((ConstraintLayout) rootView, btnUpload,
          imgNoWifi, textChecking, title);
    }
    // Reached only by a break, with id left at the lookup that failed, for example img_no_wifi's
    // id when only btn_upload was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
