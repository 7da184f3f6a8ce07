/*
 * Binds the fragment_registration_password_select layout to typed fields: two password inputs with
 * their SecureTextInputLayout wrappers, a requirements text, an error text and a submit button,
 * plus optional decoration views. The inflate methods create the view tree and pass it to bind,
 * and bind can also be called on a root inflated elsewhere. bind tries sixteen ids in order,
 * treating seven as required and nine as optional. Optional views absent from the layout stay
 * null, while the first required one that cannot be found stops binding with a
 * NullPointerException naming that id. The root must be a ConstraintLayout.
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

/**
 * All fields are final and set once in the private constructor; nothing here changes after bind
 * returns.
 */
public final class FragmentRegistrationPasswordSelectBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned as-is by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Can be null whenever the inflated layout has no view with this id; the same holds for every
   * field marked Nullable.
   */
  @Nullable
  public final ImageView backButton;

  @Nullable
  public final View backgroundCover;

  /**
   * Non-null by construction: bind throws instead of building an instance when this view is
   * absent.
   */
  @NonNull
  public final AppCompatEditText choosePasswordInput;

  @NonNull
  public final SecureTextInputLayout choosePasswordLayout;

  @NonNull
  public final AppCompatEditText confirmPasswordInput;

  @NonNull
  public final SecureTextInputLayout confirmPasswordLayout;

  @Nullable
  public final View divider;

  @NonNull
  public final TextView errorText;

  @Nullable
  public final TextView headerText;

  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final TextView passwordRequirements;

  @Nullable
  public final Guideline rightGuideline;

  @NonNull
  public final Button submitButton;

  /**
   * Bound from an id in the com.hbb20 R class, not the app's own R.
   */
  @Nullable
  public final TextView title;

  @Nullable
  public final TextView titleText;

  @Nullable
  public final Guideline topGuideline;

  /**
   * Reached only from bind, after the seven required views have been confirmed non-null.
   */
  private FragmentRegistrationPasswordSelectBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageView backButton, @Nullable View backgroundCover,
      @NonNull AppCompatEditText choosePasswordInput,
      @NonNull SecureTextInputLayout choosePasswordLayout,
      @NonNull AppCompatEditText confirmPasswordInput,
      @NonNull SecureTextInputLayout confirmPasswordLayout, @Nullable View divider,
      @NonNull TextView errorText, @Nullable TextView headerText, @Nullable Guideline leftGuideline,
      @NonNull TextView passwordRequirements, @Nullable Guideline rightGuideline,
      @NonNull Button submitButton, @Nullable TextView title, @Nullable TextView titleText,
      @Nullable Guideline topGuideline) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.choosePasswordInput = choosePasswordInput;
    this.choosePasswordLayout = choosePasswordLayout;
    this.confirmPasswordInput = confirmPasswordInput;
    this.confirmPasswordLayout = confirmPasswordLayout;
    this.divider = divider;
    this.errorText = errorText;
    this.headerText = headerText;
    this.leftGuideline = leftGuideline;
    this.passwordRequirements = passwordRequirements;
    this.rightGuideline = rightGuideline;
    this.submitButton = submitButton;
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
   * Equivalent to inflate(inflater, null, false): no parent, no layout params from one, nothing
   * attached.
   */
  @NonNull
  public static FragmentRegistrationPasswordSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationPasswordSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here; parent only lets the inflater create fitting layout params, and
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_registration_password_select, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so if bind throws, the root has already been added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationPasswordSelectBinding bind(@NonNull View rootView) {
    // Views that are not null-checked are optional.
    int id;
    // A failed required lookup breaks out to the throw after this block, with id still naming that
    // lookup.
    missingId: {
      // id is assigned before each lookup, including optional ones, so it always holds the most
      // recent id tried.
      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.backgroundCover;
      View backgroundCover = ViewBindings.findChildViewById(rootView, id);

      id = R.id.choosePasswordInput;
      // Assigning to a typed local throws ClassCastException if the view at this id is of another
      // class.
      AppCompatEditText choosePasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (choosePasswordInput == null) {
        break missingId;
      }

      id = R.id.choosePasswordLayout;
      SecureTextInputLayout choosePasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (choosePasswordLayout == null) {
        break missingId;
      }

      id = R.id.confirmPasswordInput;
      AppCompatEditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.confirmPasswordLayout;
      SecureTextInputLayout confirmPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordLayout == null) {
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

      id = R.id.leftGuideline;
      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.passwordRequirements;
      TextView passwordRequirements = ViewBindings.findChildViewById(rootView, id);
      // Example: if every view before it is found but passwordRequirements is not, the block exits
      // with id equal to R.id.passwordRequirements, and submitButton and the later ids are never
      // looked up.
      if (passwordRequirements == null) {
        break missingId;
      }

      id = R.id.rightGuideline;
      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.submitButton;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = com.hbb20.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.topGuideline;
      Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);

      // The root cast throws ClassCastException for a root other than ConstraintLayout, but only
      // after every lookup, so an absent required view is reported first.
      return new FragmentRegistrationPasswordSelectBinding((ConstraintLayout) rootView, backButton,
          backgroundCover, choosePasswordInput, choosePasswordLayout, confirmPasswordInput,
          confirmPasswordLayout, divider, errorText, headerText, leftGuideline, passwordRequirements,
          rightGuideline, submitButton, title, titleText, topGuideline);
    }
    // Resolves the int id to its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals a layout lacking a required view; the message is 'Missing required view with ID: '
    // plus the name resolved above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
