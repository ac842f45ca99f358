/*
 * Inflates the fragment_diagnostic_switch layout, whose root is a RelativeLayout, and binds six
 * children. These are the platform Switch btnSwitch, the diagnosticTips and title text views, the
 * divider1 and divider2 images and the linerSwitch container. The inflate overloads delegate to
 * bind, which either returns a fully populated binding or throws naming the first missing id.
 * Unlike most sibling bindings, getRoot here returns a RelativeLayout, so code that depends on the
 * root type must match.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

/**
 * Holds references only. Any listeners or state, such as a checked position on btnSwitch, belong
 * to the views themselves and to whoever configures them.
 */
public final class FragmentDiagnosticSwitchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Switch btnSwitch;

  @NonNull
  public final TextView diagnosticTips;

  @NonNull
  public final ImageView divider1;

  @NonNull
  public final ImageView divider2;

  @NonNull
  public final LinearLayout linerSwitch;

  @NonNull
  public final TextView title;

  /**
   * Takes the root already cast to RelativeLayout, so type checking of the root happens once in
   * bind.
   */
  private FragmentDiagnosticSwitchBinding(@NonNull RelativeLayout rootView,
      @NonNull Switch btnSwitch, @NonNull TextView diagnosticTips, @NonNull ImageView divider1,
      @NonNull ImageView divider2, @NonNull LinearLayout linerSwitch, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnSwitch = btnSwitch;
    this.diagnosticTips = diagnosticTips;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.linerSwitch = linerSwitch;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, leaving layout params and attaching to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the separate addView step below decides attachment,
    // and it needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_diagnostic_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticSwitchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Six lookups run in a fixed order: btn_switch, diagnostic_tips, divider1, divider2,
    // liner_switch, title. A break at any one skips the rest, so when divider1 is missing,
    // liner_switch and title are not checked and the message names divider1.
    missingId: {
      id = R.id.btn_switch;
      Switch btnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitch == null) {
        break missingId;
      }

      id = R.id.diagnostic_tips;
      TextView diagnosticTips = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticTips == null) {
        break missingId;
      }

      id = R.id.divider1;
      ImageView divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      ImageView divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.liner_switch;
      // linerSwitch is bound as a plain LinearLayout, so callers reach views inside it through
      // that container, not through fields here.
      LinearLayout linerSwitch = ViewBindings.findChildViewById(rootView, id);
      if (linerSwitch == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a RelativeLayout; any other type throws
      // ClassCastException even though every child was found.
      return new FragmentDiagnosticSwitchBinding((RelativeLayout) rootView, btnSwitch,
          diagnosticTips, divider1, divider2, linerSwitch, title);
    }
    // id still holds the value assigned just before the failing lookup, which is what the message
    // reports.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
