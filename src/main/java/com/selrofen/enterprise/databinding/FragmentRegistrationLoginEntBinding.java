/*
 * Binds the fragment_registration_login_ent layout, whose views vary between layout variants, to
 * typed fields. inflate inflates the layout and passes the root to bind. bind looks up all
 * nineteen children by id in alphabetical field order. Nine of them must be present: errorText,
 * forgotPasswordButton, networkSettingsButton, passwordInput, passwordLayout, resetButton,
 * signInButton, usernameInput and usernameLayout. The first of these that is missing ends bind
 * with a NullPointerException naming it, and the other ten are stored as found, possibly null.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.customviews.SelrofenTextButton;
import com.selrofen.enterprise.views.SecureTextInputLayout;

public final class FragmentRegistrationLoginEntBinding implements ViewBinding {
  /**
   * The bound root, returned by getRoot; no other field refers to it in this binding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @Nullable
  public final ImageView backButton;

  @Nullable
  public final View backgroundCover;

  @Nullable
  public final LinearLayout buttonLayout;

  @Nullable
  public final View divider;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final SelrofenTextButton forgotPasswordButton;

  @Nullable
  public final Guideline guideline;

  @Nullable
  public final TextView headerText;

  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final ImageView networkSettingsButton;

  @NonNull
  public final AppCompatEditText passwordInput;

  @NonNull
  public final SecureTextInputLayout passwordLayout;

  @NonNull
  public final SelrofenTextButton resetButton;

  @Nullable
  public final Guideline rightGuideline;

  @NonNull
  public final Button signInButton;

  @Nullable
  public final TextView titleText;

  @Nullable
  public final Guideline topGuideline;

  @NonNull
  public final AppCompatEditText usernameInput;

  @NonNull
  public final SecureTextInputLayout usernameLayout;

  private FragmentRegistrationLoginEntBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageView backButton, @Nullable View backgroundCover,
      @Nullable LinearLayout buttonLayout, @Nullable View divider, @NonNull TextView errorText,
      @NonNull SelrofenTextButton forgotPasswordButton, @Nullable Guideline guideline,
      @Nullable TextView headerText, @Nullable Guideline leftGuideline,
      @NonNull ImageView networkSettingsButton, @NonNull AppCompatEditText passwordInput,
      @NonNull SecureTextInputLayout passwordLayout, @NonNull SelrofenTextButton resetButton,
      @Nullable Guideline rightGuideline, @NonNull Button signInButton, @Nullable TextView titleText,
      @Nullable Guideline topGuideline, @NonNull AppCompatEditText usernameInput,
      @NonNull SecureTextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.buttonLayout = buttonLayout;
    this.divider = divider;
    this.errorText = errorText;
    this.forgotPasswordButton = forgotPasswordButton;
    this.guideline = guideline;
    this.headerText = headerText;
    this.leftGuideline = leftGuideline;
    this.networkSettingsButton = networkSettingsButton;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.resetButton = resetButton;
    this.rightGuideline = rightGuideline;
    this.signInButton = signInButton;
    this.titleText = titleText;
    this.topGuideline = topGuideline;
    this.usernameInput = usernameInput;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationLoginEntBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no container LayoutParams and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationLoginEntBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root, which bind needs; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.fragment_registration_login_ent, parent, false);
    if (attachToParent) {
      // Assumes a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationLoginEntBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // Views absent from some layout variants are optional and not checked for null.
    int id;
    // id is overwritten before every lookup, optional ones included, but only the required lookups
    // can break, so on exit id always holds a required view's id. For example, with errorText
    // present and forgotPasswordButton absent, the block exits before the guideline lookup, and
    // the message names forgotPasswordButton.
    missingId: {
      id = R.id.backButton;
      // Optional lookup: a null result is kept and passed to the constructor unchanged.
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.backgroundCover;
      View backgroundCover = ViewBindings.findChildViewById(rootView, id);

      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);

      // This is the first required lookup, so if errorText is missing it is the view reported,
      // even when later required views are missing too.
      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.forgotPasswordButton;
      SelrofenTextButton forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.leftGuideline;
      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, id);

      // Required, unlike the guideline, headerText and leftGuideline lookups just before it.
      id = R.id.networkSettingsButton;
      ImageView networkSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (networkSettingsButton == null) {
        break missingId;
      }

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

      id = R.id.resetButton;
      SelrofenTextButton resetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.rightGuideline;
      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.signInButton;
      Button signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.topGuideline;
      Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.usernameInput;
      AppCompatEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      SecureTextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups. So a root that is not a ConstraintLayout
      // but has every required view fails with ClassCastException rather than the missing-view
      // error.
      return new FragmentRegistrationLoginEntBinding((ConstraintLayout) rootView, backButton,
          backgroundCover, buttonLayout, divider, errorText, forgotPasswordButton, guideline,
          headerText, leftGuideline, networkSettingsButton, passwordInput, passwordLayout,
          resetButton, rightGuideline, signInButton, titleText, topGuideline, usernameInput,
          usernameLayout);
    }
    // Turns the id left by the break into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
