/*
 * Binds the enterprise configuration layout, with its password input, selected-file row and
 * continue button, to typed fields. inflate builds the view tree and passes the root to bind,
 * which walks the ids in field order. Eight required views must all be present, or an exception
 * names the first missing one. Eight optional views are stored as null when absent. Once bind
 * returns, every @NonNull field holds a view and only the @Nullable ones need checking.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.views.SecureTextInputLayout;

public final class FragmentRegistrationEnterpriseConfigBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @Nullable
  public final ImageView backButton;

  @Nullable
  public final View backgroundCover;

  @NonNull
  public final Button continueButton;

  @Nullable
  public final View divider;

  /**
   * Required here, unlike in the compliance warning binding, so this layout must always contain
   * errorText.
   */
  @NonNull
  public final TextView errorText;

  @NonNull
  public final ImageView fileCheck;

  @NonNull
  public final TextView fileNameText;

  @Nullable
  public final TextView headerText;

  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final AppCompatEditText passwordInput;

  /**
   * Typed as the project's SecureTextInputLayout. The generic lookup in bind casts to this type,
   * so a different view class at this id would throw ClassCastException.
   */
  @NonNull
  public final SecureTextInputLayout passwordLayout;

  @Nullable
  public final Guideline rightGuideline;

  /**
   * Required, together with fileCheck and fileNameText, so the layout must contain the whole
   * selected-file group for bind to succeed.
   */
  @NonNull
  public final RelativeLayout selectedFileLayout;

  @Nullable
  public final TextView titleText;

  @Nullable
  public final Guideline topGuideline;

  @NonNull
  public final TextView welcomeText;

  private FragmentRegistrationEnterpriseConfigBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageView backButton, @Nullable View backgroundCover, @NonNull Button continueButton,
      @Nullable View divider, @NonNull TextView errorText, @NonNull ImageView fileCheck,
      @NonNull TextView fileNameText, @Nullable TextView headerText, @Nullable Guideline leftGuideline,
      @NonNull AppCompatEditText passwordInput, @NonNull SecureTextInputLayout passwordLayout,
      @Nullable Guideline rightGuideline, @NonNull RelativeLayout selectedFileLayout,
      @Nullable TextView titleText, @Nullable Guideline topGuideline, @NonNull TextView welcomeText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.continueButton = continueButton;
    this.divider = divider;
    this.errorText = errorText;
    this.fileCheck = fileCheck;
    this.fileNameText = fileNameText;
    this.headerText = headerText;
    this.leftGuideline = leftGuideline;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.rightGuideline = rightGuideline;
    this.selectedFileLayout = selectedFileLayout;
    this.titleText = titleText;
    this.topGuideline = topGuideline;
    this.welcomeText = welcomeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationEnterpriseConfigBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Convenience overload that inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationEnterpriseConfigBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout root rather than
    // the parent; a given parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.fragment_registration_enterprise_config, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationEnterpriseConfigBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // The first statements are optional lookups that do not assign id. This works because every
    // break follows an assignment, so id always holds a required view's id when read after the
    // block.
    missingId: {
      ImageView backButton = ViewBindings.findChildViewById(rootView, R.id.backButton);

      View backgroundCover = ViewBindings.findChildViewById(rootView, R.id.backgroundCover);

      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.fileCheck;
      ImageView fileCheck = ViewBindings.findChildViewById(rootView, id);
      if (fileCheck == null) {
        break missingId;
      }

      id = R.id.fileNameText;
      TextView fileNameText = ViewBindings.findChildViewById(rootView, id);
      if (fileNameText == null) {
        break missingId;
      }

      TextView headerText = ViewBindings.findChildViewById(rootView, R.id.headerText);

      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, R.id.leftGuideline);

      // passwordInput is checked before passwordLayout, so if both were absent the error would
      // name passwordInput.
      id = R.id.passwordInput;
      AppCompatEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      SecureTextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, R.id.rightGuideline);

      id = R.id.selectedFileLayout;
      RelativeLayout selectedFileLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectedFileLayout == null) {
        break missingId;
      }

      TextView titleText = ViewBindings.findChildViewById(rootView, R.id.titleText);

      Guideline topGuideline = ViewBindings.findChildViewById(rootView, R.id.topGuideline);

      id = R.id.welcomeText;
      TextView welcomeText = ViewBindings.findChildViewById(rootView, id);
      if (welcomeText == null) {
        break missingId;
      }

      // Reached only after all eight required checks pass. Optional views are passed as found,
      // possibly null, and the root is cast to ConstraintLayout.
      return new FragmentRegistrationEnterpriseConfigBinding((ConstraintLayout) rootView, backButton,
          backgroundCover, continueButton, divider, errorText, fileCheck, fileNameText, headerText,
          leftGuideline, passwordInput, passwordLayout, rightGuideline, selectedFileLayout,
          titleText, topGuideline, welcomeText);
    }
    // The exception message carries the resource name of the first missing required view, such as
    // package:id/fileCheck.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
