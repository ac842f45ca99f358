/*
 * Holds typed references to the views of the layout_shutdown layout: its FrameLayout root and a
 * single image view. inflate builds the layout and passes the root to bind, and bind can also wrap
 * a view inflated elsewhere. bind fails with a NullPointerException naming iv_shutdown if that
 * child is absent, so a built instance never holds null.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class LayoutShutdownBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivShutdown;

  private LayoutShutdownBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivShutdown) {
    this.rootView = rootView;
    this.ivShutdown = ivShutdown;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutShutdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutShutdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the call returns the FrameLayout root; attachToParent is
    // handled by addView below and then requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_shutdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutShutdownBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only one lookup, so a break here always means iv_shutdown was not found.
    missingId: {
      id = R.id.iv_shutdown;
      ImageView ivShutdown = ViewBindings.findChildViewById(rootView, id);
      if (ivShutdown == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout, otherwise it throws ClassCastException.
      return new LayoutShutdownBinding((FrameLayout) rootView, ivShutdown);
    }
    // Converts the stored ID into its resource name so the message reads as id/iv_shutdown rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
