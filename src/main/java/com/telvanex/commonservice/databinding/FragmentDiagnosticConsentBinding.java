/*
 * Binds fragment_diagnostic_consent, a ConstraintLayout root with cancel and consent buttons, a
 * TextView check_summary and an ImageView ic_log. inflate creates the view tree, and bind verifies
 * the four children in declaration order before constructing the binding, so every public field is
 * non-null on any instance.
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

public final class FragmentDiagnosticConsentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConsent;

  @NonNull
  public final TextView checkSummary;

  @NonNull
  public final ImageView icLog;

  private FragmentDiagnosticConsentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnConsent, @NonNull TextView checkSummary,
      @NonNull ImageView icLog) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConsent = btnConsent;
    this.checkSummary = checkSummary;
    this.icLog = icLog;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the root separately gives the same layout
    // parameters whether or not the caller asks to attach.
    View root = inflater.inflate(R.layout.fragment_diagnostic_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticConsentBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block to the shared throw below, leaving id at
    // the view that was missing.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_consent;
      Button btnConsent = ViewBindings.findChildViewById(rootView, id);
      if (btnConsent == null) {
        break missingId;
      }

      id = R.id.check_summary;
      TextView checkSummary = ViewBindings.findChildViewById(rootView, id);
      if (checkSummary == null) {
        break missingId;
      }

      // Example: with btn_cancel, btn_consent and check_summary present but no ic_log, the block
      // is left here and the message names ic_log's resource.
      id = R.id.ic_log;
      ImageView icLog = ViewBindings.findChildViewById(rootView, id);
      if (icLog == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root.
      return new FragmentDiagnosticConsentBinding((ConstraintLayout) rootView, btnCancel,
          btnConsent, checkSummary, icLog);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
