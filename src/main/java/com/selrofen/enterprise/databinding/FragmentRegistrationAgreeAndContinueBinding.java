/*
 * Gives typed field access to the views of the agree-and-continue registration layout, so callers
 * use fields instead of id lookups. Both inflate overloads build the view tree and hand its root
 * to bind, which resolves seven child views by id and throws on the first one it cannot find. Code
 * that already holds an inflated root can call bind directly. All seven child views are required,
 * so an instance never holds a null view.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;

public final class FragmentRegistrationAgreeAndContinueBinding implements ViewBinding {
  /**
   * The view given to bind, cast to ConstraintLayout; getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button agreeContinueButton;

  @NonNull
  public final ImageView agreeContinueImage;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final Guideline leftGuideline;

  @NonNull
  public final Guideline rightGuideline;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView usernameHeaderText;

  /**
   * Private, so instances come only from bind, after every view has been found non-null.
   */
  private FragmentRegistrationAgreeAndContinueBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button agreeContinueButton, @NonNull ImageView agreeContinueImage,
      @NonNull TextView instructions, @NonNull Guideline leftGuideline,
      @NonNull Guideline rightGuideline, @NonNull TextView titleText,
      @NonNull TextView usernameHeaderText) {
    this.rootView = rootView;
    this.agreeContinueButton = agreeContinueButton;
    this.agreeContinueImage = agreeContinueImage;
    this.instructions = instructions;
    this.leftGuideline = leftGuideline;
    this.rightGuideline = rightGuideline;
    this.titleText = titleText;
    this.usernameHeaderText = usernameHeaderText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationAgreeAndContinueBinding inflate(
      @NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container and stays unattached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationAgreeAndContinueBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. A non-null parent still lends its layout params to the
    // root, and attaching separately below keeps inflate returning the layout's own root instead
    // of the parent, which bind needs.
    View root = inflater.inflate(R.layout.fragment_registration_agree_and_continue, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so a caller asking to attach must supply a non-null
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationAgreeAndContinueBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Checks follow field order. If both instructions and titleText were absent, the break would
    // leave id at R.id.instructions, and only that view would appear in the error.
    missingId: {
      id = R.id.agreeContinueButton;
      Button agreeContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeContinueButton == null) {
        break missingId;
      }

      id = R.id.agreeContinueImage;
      ImageView agreeContinueImage = ViewBindings.findChildViewById(rootView, id);
      if (agreeContinueImage == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.leftGuideline;
      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, id);
      if (leftGuideline == null) {
        break missingId;
      }

      id = R.id.rightGuideline;
      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, id);
      if (rightGuideline == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.usernameHeaderText;
      TextView usernameHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (usernameHeaderText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new FragmentRegistrationAgreeAndContinueBinding((ConstraintLayout) rootView,
          agreeContinueButton, agreeContinueImage, instructions, leftGuideline, rightGuideline,
          titleText, usernameHeaderText);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, so
    // the message names the missing view, such as id/titleText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
