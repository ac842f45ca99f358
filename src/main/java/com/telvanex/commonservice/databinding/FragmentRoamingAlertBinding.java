/*
 * Holds typed references to the views of the fragment_roaming_alert layout, whose root is a
 * ConstraintLayout: two buttons, one image, one linear layout and two text views. inflate builds
 * the layout and hands its root to bind, and bind can also wrap a tree inflated elsewhere. bind
 * finds each child by ID in declaration order and fails on the first one that is missing.
 * Instances come only from bind, so no field is ever null.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentRoamingAlertBinding implements ViewBinding {
  /**
   * The layout root; bind casts the view it is given to ConstraintLayout, so binding a root of
   * another type throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final ImageView imgAttention;

  @NonNull
  public final LinearLayout liner;

  @NonNull
  public final TextView textChecking;

  @NonNull
  public final TextView title;

  private FragmentRoamingAlertBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnSettings, @NonNull ImageView imgAttention,
      @NonNull LinearLayout liner, @NonNull TextView textChecking, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSettings = btnSettings;
    this.imgAttention = imgAttention;
    this.liner = liner;
    this.textChecking = textChecking;
    this.title = title;
  }

  /**
   * Returns the root with its concrete ConstraintLayout type instead of plain View.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoamingAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoamingAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater, which would then return the parent instead of
    // the layout root; attaching happens by hand below, and a null parent with attachToParent true
    // fails in addView.
    View root = inflater.inflate(R.layout.fragment_roaming_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoamingAlertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each search, so it always names the lookup that broke out; for
    // example, a missing text_checking is reported even when title is also absent, because title
    // is never reached.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.img_attention;
      ImageView imgAttention = ViewBindings.findChildViewById(rootView, id);
      if (imgAttention == null) {
        break missingId;
      }

      id = R.id.liner;
      LinearLayout liner = ViewBindings.findChildViewById(rootView, id);
      if (liner == null) {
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

      return new FragmentRoamingAlertBinding((ConstraintLayout) rootView, btnCancel, btnSettings,
          imgAttention, liner, textChecking, title);
    }
    // Reached only through a break; the message carries the resource name of the missing ID, not
    // its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
