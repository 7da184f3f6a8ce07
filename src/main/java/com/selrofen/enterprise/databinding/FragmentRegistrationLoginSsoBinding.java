/*
 * Wraps the fragment_registration_login_sso layout in an object whose final fields hold its views,
 * so callers reach them without their own lookups. Both inflate methods end in bind, and bind can
 * also be called directly on a root that was inflated elsewhere. bind looks up fifteen ids in a
 * fixed order and keeps null for the nine it treats as optional. It stops with a
 * NullPointerException naming the first of the six required ids it cannot find. The root must be a
 * ConstraintLayout, and getRoot hands that same view back.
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

public final class FragmentRegistrationLoginSsoBinding implements ViewBinding {
  /**
   * Top of the bound tree, cast to ConstraintLayout in bind and returned unchanged by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Nullable fields such as this one stay null when the inflated layout has no view with the
   * matching id, so callers must check them before use.
   */
  @Nullable
  public final ImageView backButton;

  @Nullable
  public final View backgroundCover;

  /**
   * NonNull fields are ones bind will not build an instance without; a layout lacking any of them
   * makes bind throw instead of returning.
   */
  @NonNull
  public final AppCompatEditText companyIDInput;

  @NonNull
  public final SecureTextInputLayout companyIDLayout;

  @Nullable
  public final View divider;

  @NonNull
  public final TextView errorText;

  @Nullable
  public final TextView headerText;

  @NonNull
  public final ImageView helpButton;

  @Nullable
  public final Guideline leftGuideline;

  /**
   * Typed as plain View, so any view class at this id is accepted.
   */
  @NonNull
  public final View resetButton;

  @Nullable
  public final Guideline rightGuideline;

  @NonNull
  public final Button signInButton;

  @Nullable
  public final TextView title;

  @Nullable
  public final TextView titleText;

  @Nullable
  public final Guideline topGuideline;

  /**
   * Private, so the only way to get an instance is through bind, after the required views have
   * been checked.
   */
  private FragmentRegistrationLoginSsoBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageView backButton, @Nullable View backgroundCover,
      @NonNull AppCompatEditText companyIDInput, @NonNull SecureTextInputLayout companyIDLayout,
      @Nullable View divider, @NonNull TextView errorText, @Nullable TextView headerText,
      @NonNull ImageView helpButton, @Nullable Guideline leftGuideline, @NonNull View resetButton,
      @Nullable Guideline rightGuideline, @NonNull Button signInButton, @Nullable TextView title,
      @Nullable TextView titleText, @Nullable Guideline topGuideline) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.companyIDInput = companyIDInput;
    this.companyIDLayout = companyIDLayout;
    this.divider = divider;
    this.errorText = errorText;
    this.headerText = headerText;
    this.helpButton = helpButton;
    this.leftGuideline = leftGuideline;
    this.resetButton = resetButton;
    this.rightGuideline = rightGuideline;
    this.signInButton = signInButton;
    this.title = title;
    this.titleText = titleText;
    this.topGuideline = topGuideline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): no parent supplies layout params and nothing is
   * attached.
   */
  @NonNull
  public static FragmentRegistrationLoginSsoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationLoginSsoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent, when given, only lets it build layout params for
    // the root, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_registration_login_sso, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a layout lacking a required view throws with the root already
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationLoginSsoBinding bind(@NonNull View rootView) {
    // Views that are not null-checked are optional.
    int id;
    // Each failed required lookup breaks out of this labeled block to the throw below, with id
    // still holding the view that failed; reaching the return means every required view was found.
    missingId: {
      // id is set before every lookup, optional or not, so it always names the latest id tried.
      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.backgroundCover;
      View backgroundCover = ViewBindings.findChildViewById(rootView, id);

      id = R.id.companyIDInput;
      // The typed assignment throws ClassCastException if a view of another class sits at this id.
      AppCompatEditText companyIDInput = ViewBindings.findChildViewById(rootView, id);
      if (companyIDInput == null) {
        break missingId;
      }

      id = R.id.companyIDLayout;
      SecureTextInputLayout companyIDLayout = ViewBindings.findChildViewById(rootView, id);
      if (companyIDLayout == null) {
        // Example: if companyIDInput is found but companyIDLayout is not, the block is left with
        // id equal to R.id.companyIDLayout, and the ids after it are never looked up.
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.helpButton;
      ImageView helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.leftGuideline;
      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.resetButton;
      View resetButton = ViewBindings.findChildViewById(rootView, id);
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

      // Looked up through the com.hbb20 R class instead of the app's own R; still optional.
      id = com.hbb20.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.topGuideline;
      Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);

      // The cast throws ClassCastException when the root is not a ConstraintLayout; it comes after
      // all lookups, so a missing required view is reported first.
      return new FragmentRegistrationLoginSsoBinding((ConstraintLayout) rootView, backButton,
          backgroundCover, companyIDInput, companyIDLayout, divider, errorText, headerText,
          helpButton, leftGuideline, resetButton, rightGuideline, signInButton, title, titleText,
          topGuideline);
    }
    // getResourceName turns the int id into its full package:type/entry name, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
