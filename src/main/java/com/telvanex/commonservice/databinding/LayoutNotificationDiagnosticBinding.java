/*
 * Holds typed references to the views of the layout_notification_diagnostic layout: two images,
 * three text views and the root LinearLayout, which is also exposed as notification. inflate
 * builds the layout and calls bind, and bind can also wrap an existing tree. bind searches the
 * children by ID in order and stops at the first one missing, throwing a NullPointerException that
 * names it. No field of a built instance is null.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class LayoutNotificationDiagnosticBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView divider;

  @NonNull
  public final ImageView icon;

  /**
   * The same object as the root: bind assigns it from rootView, not from a child search.
   */
  @NonNull
  public final LinearLayout notification;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  private LayoutNotificationDiagnosticBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView divider, @NonNull ImageView icon, @NonNull LinearLayout notification,
      @NonNull TextView status, @NonNull TextView summary, @NonNull TextView title) {
    this.rootView = rootView;
    this.divider = divider;
    this.icon = icon;
    this.notification = notification;
    this.status = status;
    this.summary = summary;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNotificationDiagnosticBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNotificationDiagnosticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that the inflater returns it rather than the parent; it
    // is attached afterwards only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_notification_diagnostic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNotificationDiagnosticBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search so that a break leaves it naming the missing child.
    missingId: {
      id = R.id.divider;
      ImageView divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The root itself is the notification view, so it is cast directly from rootView with no
      // search and no change to id. A root that is not a LinearLayout throws ClassCastException
      // here, before status, summary and title are checked.
      LinearLayout notification = (LinearLayout) rootView;

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new LayoutNotificationDiagnosticBinding((LinearLayout) rootView, divider, icon,
          notification, status, summary, title);
    }
    // For example, if divider and icon are present but summary is missing, id was last set to the
    // summary ID, so the message names summary.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
