/*
 * Binds fragment_checking, a FrameLayout root with an ImageView, img_checking, and a TextView,
 * text_checking. bind looks up both children, image first, and builds the binding only when both
 * exist. Otherwise it throws, naming the missing one.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentCheckingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imgChecking;

  @NonNull
  public final TextView textChecking;

  private FragmentCheckingBinding(@NonNull FrameLayout rootView, @NonNull ImageView imgChecking,
      @NonNull TextView textChecking) {
    this.rootView = rootView;
    this.imgChecking = imgChecking;
    this.textChecking = textChecking;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCheckingBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the root gets no layout parameters from a container and is
    // never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCheckingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_checking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCheckingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Example: if img_checking is found but text_checking is not, id holds text_checking's id
      // when the block is left, so the message names text_checking.
      id = R.id.img_checking;
      ImageView imgChecking = ViewBindings.findChildViewById(rootView, id);
      if (imgChecking == null) {
        break missingId;
      }

      id = R.id.text_checking;
      TextView textChecking = ViewBindings.findChildViewById(rootView, id);
      if (textChecking == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a FrameLayout.
      return new FragmentCheckingBinding((FrameLayout) rootView, imgChecking, textChecking);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
