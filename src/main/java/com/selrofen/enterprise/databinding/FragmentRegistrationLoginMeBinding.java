/*
 * Binds the fragment_registration_login_me layout, which differs between variants, to typed
 * fields. inflate inflates the layout and hands the root to bind. bind looks up fifteen children
 * by id in alphabetical order. Seven of them must be present: errorText, forgotPasswordButton,
 * passwordInput, passwordLayout, signInButton, usernameInput and usernameLayout. The first of
 * these that is missing makes bind throw a NullPointerException naming it, while the other eight
 * are stored even when null. Unlike the login_ent binding, it has no buttonLayout, guideline,
 * networkSettingsButton or resetButton.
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
import com.selrofen.enterprise.customviews.SelrofenTextButton;
import com.selrofen.enterprise.views.SecureTextInputLayout;

public final class FragmentRegistrationLoginMeBinding implements ViewBinding {
  /**
   * Returned by getRoot; the root is cast to ConstraintLayout only when the binding is built.
   */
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

  @NonNull
  public final SelrofenTextButton forgotPasswordButton;

  @Nullable
  public final TextView headerText;

  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final AppCompatEditText passwordInput;

  @NonNull
  public final SecureTextInputLayout passwordLayout;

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

  /**
   * Only bind calls this, forwarding each optional lookup result as is, null included.
   */
  private FragmentRegistrationLoginMeBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageView backButton, @Nullable View backgroundCover, @Nullable View divider,
      @NonNull TextView errorText, @NonNull SelrofenTextButton forgotPasswordButton,
      @Nullable TextView headerText, @Nullable Guideline leftGuideline,
      @NonNull AppCompatEditText passwordInput, @NonNull SecureTextInputLayout passwordLayout,
      @Nullable Guideline rightGuideline, @NonNull Button signInButton, @Nullable TextView titleText,
      @Nullable Guideline topGuideline, @NonNull AppCompatEditText usernameInput,
      @NonNull SecureTextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.divider = divider;
    this.errorText = errorText;
    this.forgotPasswordButton = forgotPasswordButton;
    this.headerText = headerText;
    this.leftGuideline = leftGuideline;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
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
  public static FragmentRegistrationLoginMeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is inflated with no container LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationLoginMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root, and parent, if given, only
    // shapes its LayoutParams.
    View root = inflater.inflate(R.layout.fragment_registration_login_me, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent has to be non-null, as addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationLoginMeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // Views absent from some layout variants are optional and not checked for null.
    int id;
    // Only the seven required lookups can break out, so id on exit always holds a required view's
    // id. If passwordInput is missing, the rightGuideline and later lookups never run, and the
    // message names passwordInput.
    missingId: {
      id = R.id.backButton;
      // Optional: the lookup result is kept whether or not a view was found.
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.backgroundCover;
      View backgroundCover = ViewBindings.findChildViewById(rootView, id);

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.errorText;
      // The first required lookup; a missing errorText is reported ahead of any later missing
      // required view.
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.forgotPasswordButton;
      SelrofenTextButton forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.leftGuideline;
      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, id);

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

      // rightGuideline is optional even though rootView's other required views around it are
      // checked.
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

      // The ConstraintLayout cast of the root happens only after every required view was found, so
      // a root of another type fails here with ClassCastException.
      return new FragmentRegistrationLoginMeBinding((ConstraintLayout) rootView, backButton,
          backgroundCover, divider, errorText, forgotPasswordButton, headerText, leftGuideline,
          passwordInput, passwordLayout, rightGuideline, signInButton, titleText, topGuideline,
          usernameInput, usernameLayout);
    }
    // Looks up the package:type/entry name of the id that caused the break for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
