/*
 * Binds activity_sos, a FrameLayout root holding a ProgressBar, sos_progress, and a custom
 * WaterRipple, spreadView. inflate creates the tree, and bind resolves both children in a fixed
 * order before building the object. If either child is absent, bind throws a NullPointerException
 * naming the first missing id.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;
import com.telvanex.commonservice.ui.view.WaterRipple;

public final class ActivitySosBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar sosProgress;

  /**
   * Typed as the app's own WaterRipple view, so the layout must declare that class for this id.
   */
  @NonNull
  public final WaterRipple spreadView;

  private ActivitySosBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar sosProgress,
      @NonNull WaterRipple spreadView) {
    this.rootView = rootView;
    this.sosProgress = sosProgress;
    this.spreadView = spreadView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters; attaching happens below, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_sos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySosBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.sos_progress;
      ProgressBar sosProgress = ViewBindings.findChildViewById(rootView, id);
      if (sosProgress == null) {
        break missingId;
      }

      // id is reassigned before each lookup so the error path can report exactly which child was
      // missing; if sos_progress is absent, spreadView is never searched.
      id = R.id.spreadView;
      WaterRipple spreadView = ViewBindings.findChildViewById(rootView, id);
      if (spreadView == null) {
        break missingId;
      }

      return new ActivitySosBinding((FrameLayout) rootView, sosProgress, spreadView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
