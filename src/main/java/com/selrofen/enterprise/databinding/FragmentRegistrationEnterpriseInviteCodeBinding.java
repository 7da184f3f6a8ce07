/*
 * Binds the enterprise invite-code layout to typed fields: its invite code and username inputs,
 * their input layouts, a help icon and a submit button. inflate builds the view tree and passes
 * its root to bind. bind requires seven views and throws naming the first one absent, while eight
 * optional views are stored as null when missing. It has no welcomeText field, and its action
 * button is submitButton.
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

public final class FragmentRegistrationEnterpriseInviteCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @Nullable
  public final ImageView backButton;

  @Nullable
  public final View backgroundCover;

  @Nullable
  public final View divider;

  @NonNull
  public final TextView errorText;

  @Nullable
  public final TextView headerText;

  /**
   * Required; bind throws if this icon is missing from the layout.
   */
  @NonNull
  public final ImageView inviteCodeHelpButton;

  @NonNull
  public final AppCompatEditText inviteCodeInput;

  /**
   * Both input layouts use the project's SecureTextInputLayout type. bind's generic lookup casts
   * to it, so another class at this id throws ClassCastException.
   */
  @NonNull
  public final SecureTextInputLayout inviteCodeInputLayout;

  @NonNull
  public final AppCompatEditText inviteUsernameInput;

  @NonNull
  public final SecureTextInputLayout inviteUsernameLayout;

  @Nullable
  public final Guideline leftGuideline;

  @Nullable
  public final Guideline rightGuideline;

  @NonNull
  public final Button submitButton;

  @Nullable
  public final TextView titleText;

  @Nullable
  public final Guideline topGuideline;

  private FragmentRegistrationEnterpriseInviteCodeBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageView backButton, @Nullable View backgroundCover, @Nullable View divider,
      @NonNull TextView errorText, @Nullable TextView headerText,
      @NonNull ImageView inviteCodeHelpButton, @NonNull AppCompatEditText inviteCodeInput,
      @NonNull SecureTextInputLayout inviteCodeInputLayout,
      @NonNull AppCompatEditText inviteUsernameInput,
      @NonNull SecureTextInputLayout inviteUsernameLayout, @Nullable Guideline leftGuideline,
      @Nullable Guideline rightGuideline, @NonNull Button submitButton, @Nullable TextView titleText,
      @Nullable Guideline topGuideline) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.divider = divider;
    this.errorText = errorText;
    this.headerText = headerText;
    this.inviteCodeHelpButton = inviteCodeHelpButton;
    this.inviteCodeInput = inviteCodeInput;
    this.inviteCodeInputLayout = inviteCodeInputLayout;
    this.inviteUsernameInput = inviteUsernameInput;
    this.inviteUsernameLayout = inviteUsernameLayout;
    this.leftGuideline = leftGuideline;
    this.rightGuideline = rightGuideline;
    this.submitButton = submitButton;
    this.titleText = titleText;
    this.topGuideline = topGuideline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationEnterpriseInviteCodeBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, leaving placement to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationEnterpriseInviteCodeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the returned view is the layout root itself; a non-null parent
    // only contributes layout params before the explicit addView.
    View root = inflater.inflate(R.layout.fragment_registration_enterprise_invite_code, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationEnterpriseInviteCodeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // The first three lookups are optional and leave id unset. Every break follows an assignment,
    // so id is defined when read after the block.
    missingId: {
      ImageView backButton = ViewBindings.findChildViewById(rootView, R.id.backButton);

      View backgroundCover = ViewBindings.findChildViewById(rootView, R.id.backgroundCover);

      View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      TextView headerText = ViewBindings.findChildViewById(rootView, R.id.headerText);

      id = R.id.inviteCodeHelpButton;
      ImageView inviteCodeHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteCodeHelpButton == null) {
        break missingId;
      }

      // The inputs are checked code first, then username, each input before its layout. If
      // inviteUsernameInput and submitButton were both missing, id would stop at
      // R.id.inviteUsernameInput.
      id = R.id.inviteCodeInput;
      AppCompatEditText inviteCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (inviteCodeInput == null) {
        break missingId;
      }

      id = R.id.inviteCodeInputLayout;
      SecureTextInputLayout inviteCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inviteCodeInputLayout == null) {
        break missingId;
      }

      id = R.id.inviteUsernameInput;
      AppCompatEditText inviteUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (inviteUsernameInput == null) {
        break missingId;
      }

      id = R.id.inviteUsernameLayout;
      SecureTextInputLayout inviteUsernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (inviteUsernameLayout == null) {
        break missingId;
      }

      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, R.id.leftGuideline);

      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, R.id.rightGuideline);

      id = R.id.submitButton;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      TextView titleText = ViewBindings.findChildViewById(rootView, R.id.titleText);

      Guideline topGuideline = ViewBindings.findChildViewById(rootView, R.id.topGuideline);

      // Reached after all seven required checks pass. Optional views pass through as found,
      // possibly null, and the root is cast to ConstraintLayout.
      return new FragmentRegistrationEnterpriseInviteCodeBinding((ConstraintLayout) rootView,
          backButton, backgroundCover, divider, errorText, headerText, inviteCodeHelpButton,
          inviteCodeInput, inviteCodeInputLayout, inviteUsernameInput, inviteUsernameLayout,
          leftGuideline, rightGuideline, submitButton, titleText, topGuideline);
    }
    // The error message carries the resource name of the first missing required view, such as
    // package:id/submitButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
