/*
 * Holds typed references to the views of the fragment_ringtone_new layout: four buttons, two
 * linear layouts, three text views and one image view. Callers get an instance from inflate, which
 * inflates the layout and passes its root to bind, or by calling bind on a tree that is already
 * inflated. bind looks up each required child by ID in a fixed order and stops at the first one it
 * cannot find, throwing a NullPointerException that names that ID. The constructor is private, so
 * every instance has passed that check and all of its fields are set.
 */
package com.telvanex.commonservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvanex.commonservice.R;

public final class FragmentRingtoneNewBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and exposed only through getRoot; bind casts it to
   * RelativeLayout, so a root of another type throws ClassCastException once all children are
   * found.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnLeft1;

  @NonNull
  public final Button btnLeft2;

  @NonNull
  public final Button btnRight1;

  @NonNull
  public final Button btnRight2;

  @NonNull
  public final LinearLayout liner1;

  @NonNull
  public final LinearLayout liner2;

  @NonNull
  public final TextView mContentHintText;

  @NonNull
  public final TextView mContentText;

  @NonNull
  public final ImageView mIconImage;

  @NonNull
  public final TextView title;

  private FragmentRingtoneNewBinding(@NonNull RelativeLayout rootView, @NonNull Button btnLeft1,
      @NonNull Button btnLeft2, @NonNull Button btnRight1, @NonNull Button btnRight2,
      @NonNull LinearLayout liner1, @NonNull LinearLayout liner2, @NonNull TextView mContentHintText,
      @NonNull TextView mContentText, @NonNull ImageView mIconImage, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnLeft1 = btnLeft1;
    this.btnLeft2 = btnLeft2;
    this.btnRight1 = btnRight1;
    this.btnRight2 = btnRight2;
    this.liner1 = liner1;
    this.liner2 = liner2;
    this.mContentHintText = mContentHintText;
    this.mContentText = mContentText;
    this.mIconImage = mIconImage;
    this.title = title;
  }

  /**
   * Returns the root as RelativeLayout, a narrower type than the View declared by ViewBinding, so
   * callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no LayoutParams generated from its layout attributes and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentRingtoneNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRingtoneNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root rather than the
    // parent, which bind needs. Passing parent still builds the root's LayoutParams for it. With
    // attachToParent true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.fragment_ringtone_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRingtoneNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so when a break leaves the block, id holds
    // the ID of the child that was missing; only a full pass reaches the return.
    missingId: {
      id = R.id.btn_left1;
      Button btnLeft1 = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft1 == null) {
        break missingId;
      }

      id = R.id.btn_left2;
      Button btnLeft2 = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft2 == null) {
        break missingId;
      }

      id = R.id.btn_right1;
      Button btnRight1 = ViewBindings.findChildViewById(rootView, id);
      if (btnRight1 == null) {
        break missingId;
      }

      id = R.id.btn_right2;
      Button btnRight2 = ViewBindings.findChildViewById(rootView, id);
      if (btnRight2 == null) {
        break missingId;
      }

      id = R.id.liner1;
      LinearLayout liner1 = ViewBindings.findChildViewById(rootView, id);
      if (liner1 == null) {
        break missingId;
      }

      id = R.id.liner2;
      LinearLayout liner2 = ViewBindings.findChildViewById(rootView, id);
      if (liner2 == null) {
        break missingId;
      }

      id = R.id.mContentHintText;
      TextView mContentHintText = ViewBindings.findChildViewById(rootView, id);
      if (mContentHintText == null) {
        break missingId;
      }

      id = R.id.mContentText;
      TextView mContentText = ViewBindings.findChildViewById(rootView, id);
      if (mContentText == null) {
        break missingId;
      }

      id = R.id.mIconImage;
      ImageView mIconImage = ViewBindings.findChildViewById(rootView, id);
      if (mIconImage == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Every child is known to be non-null here, which keeps the constructor's non-null contract.
      return new FragmentRingtoneNewBinding((RelativeLayout) rootView, btnLeft1, btnLeft2,
          btnRight1, btnRight2, liner1, liner2, mContentHintText, mContentText, mIconImage, title);
    }
    // Turns the numeric ID into its resource name for the message. For example, if btn_left1 and
    // btn_left2 are both absent, the first check breaks out and only btn_left1 is reported, as a
    // name ending in id/btn_left1.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
