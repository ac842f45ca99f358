/*
 * Inflates the fragment_downloading layout and binds its FrameLayout root to the downingProgress
 * CircleProgressBar and the tvProgress text view. The inflate overloads produce the view tree and
 * hand it to bind, which verifies that both children exist before building the holder. Whatever
 * updates progress does so through these two fields.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;
import com.telvanex.commonservice.ui.view.CircleProgressBar;

public final class FragmentDownloadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircleProgressBar downingProgress;

  @NonNull
  public final TextView tvProgress;

  /**
   * Reachable only from bind, after both children are confirmed non-null.
   */
  private FragmentDownloadingBinding(@NonNull FrameLayout rootView,
      @NonNull CircleProgressBar downingProgress, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.downingProgress = downingProgress;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent and does not attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false, and attaching happens by addView below, so bind always
    // receives the FrameLayout root.
    View root = inflater.inflate(R.layout.fragment_downloading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // downing_progress is looked up first. If it is missing the method throws without looking for
    // tv_progress, and the message names downing_progress.
    missingId: {
      id = R.id.downing_progress;
      CircleProgressBar downingProgress = ViewBindings.findChildViewById(rootView, id);
      if (downingProgress == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a FrameLayout.
      return new FragmentDownloadingBinding((FrameLayout) rootView, downingProgress, tvProgress);
    }
    // Turns the failing id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
