/*
 * Inflates the fragment_ota_force_update_notify layout and binds its FrameLayout root to the
 * buttonCancel and buttonOk buttons and the countdownSummary text view. The inflate overloads pass
 * the tree to bind, which looks up the three children in a fixed order and throws naming the first
 * one missing. Whatever updates the countdown text or handles the buttons does so through these
 * fields.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentOtaForceUpdateNotifyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonOk;

  @NonNull
  public final TextView countdownSummary;

  /**
   * Private, so every instance has passed bind's three lookups.
   */
  private FragmentOtaForceUpdateNotifyBinding(@NonNull FrameLayout rootView,
      @NonNull Button buttonCancel, @NonNull Button buttonOk,
      @NonNull TextView countdownSummary) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonOk = buttonOk;
    this.countdownSummary = countdownSummary;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOtaForceUpdateNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtaForceUpdateNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent affects only layout params; attaching is done separately below and needs a
    // non-null parent when requested.
    View root = inflater.inflate(R.layout.fragment_ota_force_update_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOtaForceUpdateNotifyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Order is button_cancel, button_ok, countdown_summary. If button_ok and countdown_summary are
    // both absent, the message names only button_ok, because the block exits at the first null.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_ok;
      Button buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.countdown_summary;
      TextView countdownSummary = ViewBindings.findChildViewById(rootView, id);
      if (countdownSummary == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; a different root type throws ClassCastException
      // after all lookups succeed.
      return new FragmentOtaForceUpdateNotifyBinding((FrameLayout) rootView, buttonCancel,
          buttonOk, countdownSummary);
    }
    // Reached only via a break, so id is the id of the view that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
