/*
 * Binds fragment_diagnostic_attention, a ConstraintLayout root with four buttons, an image and
 * three text views. bind resolves the eight children one by one in alphabetical id order and stops
 * at the first one that is absent, throwing a NullPointerException with that id's resource name.
 * Only when all eight are present does it call the private constructor. Both inflate overloads
 * funnel into bind, so every instance holds non-null references in all its fields.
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

public final class FragmentDiagnosticAttentionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final Button btnUpload;

  @NonNull
  public final ImageView imgAttention;

  @NonNull
  public final TextView textAttention;

  @NonNull
  public final TextView textChecking;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind, which has already checked every argument.
   */
  private FragmentDiagnosticAttentionBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnDelete, @NonNull Button btnOk,
      @NonNull Button btnUpload, @NonNull ImageView imgAttention, @NonNull TextView textAttention,
      @NonNull TextView textChecking, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDelete = btnDelete;
    this.btnOk = btnOk;
    this.btnUpload = btnUpload;
    this.imgAttention = imgAttention;
    this.textAttention = textAttention;
    this.textChecking = textChecking;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticAttentionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticAttentionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; parent, if given, only shapes the layout parameters,
    // and attaching is done explicitly below.
    View root = inflater.inflate(R.layout.fragment_diagnostic_attention, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticAttentionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup reassigns id first, and that value is what the error path reports after a
      // break.
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      Button btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btn_upload;
      Button btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.img_attention;
      ImageView imgAttention = ViewBindings.findChildViewById(rootView, id);
      if (imgAttention == null) {
        break missingId;
      }

      id = R.id.text_attention;
      TextView textAttention = ViewBindings.findChildViewById(rootView, id);
      if (textAttention == null) {
        break missingId;
      }

      id = R.id.text_checking;
      TextView textChecking = ViewBindings.findChildViewById(rootView, id);
      if (textChecking == null) {
        break missingId;
      }

      // Last required child; reaching the constructor below means all eight lookups succeeded.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentDiagnosticAttentionBinding((ConstraintLayout) rootView, btnCancel,
          btnDelete, btnOk, btnUpload, imgAttention, textAttention, textChecking, title);
    }
    // Example: a layout lacking btn_ok passes the btn_cancel and btn_delete checks, breaks with id
    // set to btn_ok, and never looks up the remaining five children.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
