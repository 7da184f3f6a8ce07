/*
 * Gives typed access to the views of the fragment_registration_forgot_password layout. Callers use
 * an inflate overload, which inflates the layout and hands the root to bind, or call bind directly
 * on a root they already hold. bind finds each required child by id and throws a
 * NullPointerException naming the first one that is absent. Otherwise it builds an instance whose
 * fields hold the found views. The root serves both as the value of getRoot and as the dialogRoot
 * field.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;

public final class FragmentRegistrationForgotPasswordBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, returned by getRoot; bind stores the same object in dialogRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ConstraintLayout dialogRoot;

  @NonNull
  public final LinearLayout explanationLayout;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final TextView instructionsHeader;

  @NonNull
  public final Guideline leftGuideline;

  @NonNull
  public final ImageView lockImage;

  @NonNull
  public final Button resetAccountButton;

  @NonNull
  public final Guideline rightGuideline;

  @NonNull
  public final TextView titleText;

  private FragmentRegistrationForgotPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button cancelButton, @NonNull ConstraintLayout dialogRoot,
      @NonNull LinearLayout explanationLayout, @NonNull TextView instructions,
      @NonNull TextView instructionsHeader, @NonNull Guideline leftGuideline,
      @NonNull ImageView lockImage, @NonNull Button resetAccountButton,
      @NonNull Guideline rightGuideline, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.dialogRoot = dialogRoot;
    this.explanationLayout = explanationLayout;
    this.instructions = instructions;
    this.instructionsHeader = instructionsHeader;
    this.leftGuideline = leftGuideline;
    this.lockImage = lockImage;
    this.resetAccountButton = resetAccountButton;
    this.rightGuideline = rightGuideline;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationForgotPasswordBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent, the layout_ attributes on the root element produce no LayoutParams, and
    // the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent only supplies LayoutParams and inflate returns
    // the layout root rather than the parent; attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_registration_forgot_password, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationForgotPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this block with id still set to that view's id, so the code
    // after the block names exactly the first missing view. For example, if cancelButton is found
    // and explanationLayout is not, id is R.id.explanationLayout on exit.
    missingId: {
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // The cast runs only after cancelButton was found, so a root that is not a ConstraintLayout
      // throws ClassCastException only if that first lookup succeeded.
      ConstraintLayout dialogRoot = (ConstraintLayout) rootView;

      id = R.id.explanationLayout;
      LinearLayout explanationLayout = ViewBindings.findChildViewById(rootView, id);
      if (explanationLayout == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.instructionsHeader;
      TextView instructionsHeader = ViewBindings.findChildViewById(rootView, id);
      if (instructionsHeader == null) {
        break missingId;
      }

      id = R.id.leftGuideline;
      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, id);
      if (leftGuideline == null) {
        break missingId;
      }

      id = R.id.lockImage;
      ImageView lockImage = ViewBindings.findChildViewById(rootView, id);
      if (lockImage == null) {
        break missingId;
      }

      id = R.id.resetAccountButton;
      Button resetAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (resetAccountButton == null) {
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

      return new FragmentRegistrationForgotPasswordBinding((ConstraintLayout) rootView,
          cancelButton, dialogRoot, explanationLayout, instructions, instructionsHeader,
          leftGuideline, lockImage, resetAccountButton, rightGuideline, titleText);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
