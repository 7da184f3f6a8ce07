/*
 * Binds the enterprise deeplink configuration layout to typed fields: a password input and its
 * layout, a continue button, error text and welcome text, plus eight optional views. inflate
 * creates the tree and passes its root to bind. bind requires five views and throws on the first
 * absent one, storing null for any missing optional view. Compared with the configuration binding
 * it has no selected-file fields, so passwordInput is its only input.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.views.SecureTextInputLayout;

public final class FragmentRegistrationEnterpriseDeeplinkConfigBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * May be null; bind stores the lookup result without a check.
   */
  @Nullable
  public final ImageView backButton;

  @Nullable
  public final View backgroundCover;

  @NonNull
  public final Button continueButton;

  @Nullable
  public final View divider;

  @NonNull
  public final TextView errorText;

  @Nullable
  public final TextView headerText;

  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final AppCompatEditText passwordInput;

  /**
   * Stored with the project's SecureTextInputLayout type; the lookup's generic cast throws
   * ClassCastException if this id names another class.
   */
  @NonNull
  public final SecureTextInputLayout passwordLayout;

  @Nullable
  public final Guideline rightGuideline;

  @Nullable
  public final TextView titleText;

  @Nullable
  public final Guideline topGuideline;

  @NonNull
  public final TextView welcomeText;

  private FragmentRegistrationEnterpriseDeeplinkConfigBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageView backButton, @Nullable View backgroundCover, @NonNull Button continueButton,
      @Nullable View divider, @NonNull TextView errorText, @Nullable TextView headerText,
      @Nullable Guideline leftGuideline, @NonNull AppCompatEditText passwordInput,
      @NonNull SecureTextInputLayout passwordLayout, @Nullable Guideline rightGuideline,
      @Nullable TextView titleText, @Nullable Guideline topGuideline, @NonNull TextView welcomeText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.continueButton = continueButton;
    this.divider = divider;
    this.errorText = errorText;
    this.headerText = headerText;
    this.leftGuideline = leftGuideline;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.rightGuideline = rightGuideline;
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
  public static FragmentRegistrationEnterpriseDeeplinkConfigBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationEnterpriseDeeplinkConfigBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is always the layout root. A given parent only
    // provides layout params, and attaching is done explicitly below.
    View root = inflater.inflate(R.layout.fragment_registration_enterprise_deeplink_config, parent, false);
    if (attachToParent) {
      // A parent is required here whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationEnterpriseDeeplinkConfigBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Optional lookups before the first required check leave id unassigned, which compiles because
    // every break comes after an assignment. For example, a missing continueButton exits with id
    // equal to R.id.continueButton.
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

      TextView headerText = ViewBindings.findChildViewById(rootView, R.id.headerText);

      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, R.id.leftGuideline);

      // passwordInput is checked before passwordLayout, so if both are missing the error names
      // passwordInput.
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

      TextView titleText = ViewBindings.findChildViewById(rootView, R.id.titleText);

      Guideline topGuideline = ViewBindings.findChildViewById(rootView, R.id.topGuideline);

      id = R.id.welcomeText;
      TextView welcomeText = ViewBindings.findChildViewById(rootView, id);
      if (welcomeText == null) {
        break missingId;
      }

      // All five required views were found to get here. Optional ones may still be null, and the
      // root must be a ConstraintLayout for the cast.
      return new FragmentRegistrationEnterpriseDeeplinkConfigBinding((ConstraintLayout) rootView,
          backButton, backgroundCover, continueButton, divider, errorText, headerText, leftGuideline,
          passwordInput, passwordLayout, rightGuideline, titleText, topGuideline, welcomeText);
    }
    // Looks up the readable resource name of the id held at the break, for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
