/*
 * Inflates the fragment_diagnostic_share layout and binds its ConstraintLayout root together with
 * the btnLater and btnNow buttons, the checkSummary and title text views and the icLog image.
 * Callers use inflate, or bind on an already inflated view, and then read the public final fields.
 * Those fields are filled only after bind has confirmed that every required child is present. If
 * any child is missing, no binding is returned.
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

public final class FragmentDiagnosticShareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnLater;

  @NonNull
  public final Button btnNow;

  @NonNull
  public final TextView checkSummary;

  @NonNull
  public final ImageView icLog;

  @NonNull
  public final TextView title;

  /**
   * Private, so an instance exists only after bind has checked all five children are non-null,
   * which the NonNull field annotations rely on.
   */
  private FragmentDiagnosticShareBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnLater, @NonNull Button btnNow, @NonNull TextView checkSummary,
      @NonNull ImageView icLog, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnLater = btnLater;
    this.btnNow = btnNow;
    this.checkSummary = checkSummary;
    this.icLog = icLog;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflate with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the root is added as the parent's last child. A null parent in
    // that case throws from addView.
    View root = inflater.inflate(R.layout.fragment_diagnostic_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticShareBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The five lookups run btn_later, btn_now, check_summary, ic_log, title. If btn_now and ic_log
    // were both absent, the exception would name only btn_now, because the block is left at the
    // first failure.
    missingId: {
      id = R.id.btn_later;
      Button btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      id = R.id.btn_now;
      Button btnNow = ViewBindings.findChildViewById(rootView, id);
      if (btnNow == null) {
        break missingId;
      }

      id = R.id.check_summary;
      TextView checkSummary = ViewBindings.findChildViewById(rootView, id);
      if (checkSummary == null) {
        break missingId;
      }

      id = R.id.ic_log;
      ImageView icLog = ViewBindings.findChildViewById(rootView, id);
      if (icLog == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Casting to ConstraintLayout requires the layout's root element to be of that type;
      // otherwise ClassCastException is thrown after all lookups have succeeded.
      return new FragmentDiagnosticShareBinding((ConstraintLayout) rootView, btnLater, btnNow,
          checkSummary, icLog, title);
    }
    // The resource name is resolved from rootView's resources, so the message reads like
    // "package:id/btn_now" rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
