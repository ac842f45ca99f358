/*
 * Wraps the root of the layout_empty_activity layout as a LinearLayout. It exposes no child views,
 * so bind does no lookups. inflate builds the layout and passes its root to bind, and bind can
 * also be called on an existing view.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telvanex.commonservice.R;

public final class LayoutEmptyActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutEmptyActivityBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEmptyActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEmptyActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not told to attach, so it returns the layout root itself; the addView below
    // does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_empty_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEmptyActivityBinding bind(@NonNull View rootView) {
    // Only a null root is rejected here; a root that is not a LinearLayout fails the cast below
    // with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutEmptyActivityBinding((LinearLayout) rootView);
  }
}
