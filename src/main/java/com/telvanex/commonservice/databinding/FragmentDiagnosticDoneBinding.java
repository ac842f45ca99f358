/*
 * Inflates the fragment_diagnostic_done layout and keeps typed references to its ConstraintLayout
 * root, the imgDone image and the textChecking and title text views. Both inflate overloads end in
 * bind, which finds every required child by id and builds the instance through the private
 * constructor, or throws naming the first id it could not find. Each field is final and set once,
 * so a binding always points at the views it was built with.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentDiagnosticDoneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgDone;

  @NonNull
  public final TextView textChecking;

  @NonNull
  public final TextView title;

  private FragmentDiagnosticDoneBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgDone, @NonNull TextView textChecking, @NonNull TextView title) {
    this.rootView = rootView;
    this.imgDone = imgDone;
    this.textChecking = textChecking;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticDoneBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is not attached, so
    // the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticDoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are resolved against it, and attaching
    // is left to the next step. A true attachToParent with a null parent therefore fails inside
    // addView.
    View root = inflater.inflate(R.layout.fragment_diagnostic_done, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticDoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its id before the null check, so breaking out of this block leaves id
    // naming the first missing view. For example, if img_done exists but text_checking does not,
    // the message names text_checking and title is never searched.
    missingId: {
      id = R.id.img_done;
      ImageView imgDone = ViewBindings.findChildViewById(rootView, id);
      if (imgDone == null) {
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

      return new FragmentDiagnosticDoneBinding((ConstraintLayout) rootView, imgDone, textChecking,
          title);
    }
    // getResourceName gives the full "package:id/name" form, so the exception message identifies
    // the exact layout id that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
