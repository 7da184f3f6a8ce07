/*
 * Holds typed references to the views of the fragment_registration_messenger_register layout:
 * three input fields, each with its SecureTextInputLayout, plus a create-account button, an error
 * text and a note text. Inflation through either inflate method, or a root passed in directly,
 * always ends in bind, which builds the instance. bind looks up seventeen ids in order; nine are
 * required and eight may be absent and stay null. The first required id that finds nothing ends
 * binding with a NullPointerException carrying that id's resource name. The root is cast to
 * ConstraintLayout and returned by getRoot.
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
 * Every field is final and set once by the private constructor, so each inflation needs a new
 * instance.
 */
public final class FragmentRegistrationMessengerRegisterBinding implements ViewBinding {
  /**
   * Same view bind was called with, kept so getRoot can return it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * May be null: bind accepts a layout with no view at this id, as it does for each field marked
   * Nullable.
   */
  @Nullable
  public final ImageView backButton;

  @Nullable
  public final View backgroundCover;

  /**
   * Guaranteed non-null once constructed, because bind throws before construction if this view is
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

  @NonNull
  public final Button createAccountButton;

  @Nullable
  public final View divider;

  @NonNull
  public final TextView errorText;

  @Nullable
  public final TextView headerText;

  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final TextView noteText;

  @Nullable
  public final Guideline rightGuideline;

  @Nullable
  public final TextView titleText;

  @Nullable
  public final Guideline topGuideline;

  /**
   * Looked up last among the required views, so it is only checked once every earlier required
   * view has been found.
   */
  @NonNull
  public final AppCompatEditText usernameInput;

  @NonNull
  public final SecureTextInputLayout usernameLayout;

  /**
   * Only bind calls this, after the nine required views have passed their null checks.
   */
  private FragmentRegistrationMessengerRegisterBinding(@NonNull ConstraintLayout rootView,
      @Nullable ImageView backButton, @Nullable View backgroundCover,
      @NonNull AppCompatEditText choosePasswordInput,
      @NonNull SecureTextInputLayout choosePasswordLayout,
      @NonNull AppCompatEditText confirmPasswordInput,
      @NonNull SecureTextInputLayout confirmPasswordLayout, @NonNull Button createAccountButton,
      @Nullable View divider, @NonNull TextView errorText, @Nullable TextView headerText,
      @Nullable Guideline leftGuideline, @NonNull TextView noteText,
      @Nullable Guideline rightGuideline, @Nullable TextView titleText,
      @Nullable Guideline topGuideline, @NonNull AppCompatEditText usernameInput,
      @NonNull SecureTextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.choosePasswordInput = choosePasswordInput;
    this.choosePasswordLayout = choosePasswordLayout;
    this.confirmPasswordInput = confirmPasswordInput;
    this.confirmPasswordLayout = confirmPasswordLayout;
    this.createAccountButton = createAccountButton;
    this.divider = divider;
    this.errorText = errorText;
    this.headerText = headerText;
    this.leftGuideline = leftGuideline;
    this.noteText = noteText;
    this.rightGuideline = rightGuideline;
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

  /**
   * Shorthand for inflate(inflater, null, false), giving a root with no parent and no
   * parent-derived layout params.
   */
  @NonNull
  public static FragmentRegistrationMessengerRegisterBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationMessengerRegisterBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true; parent here only supplies
    // layout params for the root.
    View root = inflater.inflate(R.layout.fragment_registration_messenger_register, parent, false);
    // With attachToParent true, a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added, so a failure in bind leaves the root already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationMessengerRegisterBinding bind(@NonNull View rootView) {
    // Views that are not null-checked are optional.
    int id;
    // Breaking out of this block skips the return and falls through to the throw, with id left at
    // the lookup that failed.
    missingId: {
      // Reassigning id before each lookup keeps it pointing at the latest attempt, which is what
      // the error message reports.
      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.backgroundCover;
      View backgroundCover = ViewBindings.findChildViewById(rootView, id);

      id = R.id.choosePasswordInput;
      // If a view at this id is not an AppCompatEditText, the typed assignment throws
      // ClassCastException before the null check runs.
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
      // Example: with both choose-password views present but no confirmPasswordInput, id is
      // R.id.confirmPasswordInput when the block is left, and the lookups from
      // confirmPasswordLayout onward never run.
      if (confirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.confirmPasswordLayout;
      SecureTextInputLayout confirmPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordLayout == null) {
        break missingId;
      }

      id = R.id.createAccountButton;
      Button createAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (createAccountButton == null) {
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

      id = R.id.noteText;
      TextView noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = R.id.rightGuideline;
      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, id);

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

      // Casting the root throws ClassCastException when it is not a ConstraintLayout; since the
      // cast comes after every lookup, an absent required view is reported before a wrong root
      // type.
      return new FragmentRegistrationMessengerRegisterBinding((ConstraintLayout) rootView, backButton,
          backgroundCover, choosePasswordInput, choosePasswordLayout, confirmPasswordInput,
          confirmPasswordLayout, createAccountButton, divider, errorText, headerText, leftGuideline,
          noteText, rightGuideline, titleText, topGuideline, usernameInput, usernameLayout);
    }
    // Converts the int id into a package:type/entry resource name so the message identifies the
    // view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, with the text 'Missing required view with ID: ' followed by
    // the name from the line above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
