/*
 * Inflates the fragment_diagnostic_running layout and exposes its ConstraintLayout root plus the
 * imgChecking image and the textChecking and title text views. Inflation and binding are split:
 * inflate builds the view tree, and bind checks that all three children exist before constructing
 * the immutable holder. A missing child stops binding with an exception rather than producing a
 * partly filled binding.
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

public final class FragmentDiagnosticRunningBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgChecking;

  @NonNull
  public final TextView textChecking;

  @NonNull
  public final TextView title;

  private FragmentDiagnosticRunningBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgChecking, @NonNull TextView textChecking, @NonNull TextView title) {
    this.rootView = rootView;
    this.imgChecking = imgChecking;
    this.textChecking = textChecking;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the exact view bind received, so attaching it to a hierarchy shows the same children
    // these fields reference.
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticRunningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticRunningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView separately means bind always
    // receives the layout's own root, not the parent container.
    View root = inflater.inflate(R.layout.fragment_diagnostic_running, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticRunningBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order img_checking, text_checking, title, and the first null breaks out.
    // If text_checking and title were both absent, only text_checking would be reported.
    missingId: {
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a ConstraintLayout. A root of another type
      // would throw ClassCastException here even with every child found.
      return new FragmentDiagnosticRunningBinding((ConstraintLayout) rootView, imgChecking,
          textChecking, title);
    }
    // This is reached only through a break, so id always holds the id whose lookup just returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
