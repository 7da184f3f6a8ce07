/*
 * Binds the fragment_registration_help_company_id layout to typed fields. Both inflate overloads
 * inflate the layout and pass its root to bind. bind casts the root to ConstraintLayout, looks up
 * the six required children by id, and returns an instance holding them. If any child is missing,
 * it throws a NullPointerException naming the first one not found. dialogRoot and the value of
 * getRoot are the same object.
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

public final class FragmentRegistrationHelpCompanyIdBinding implements ViewBinding {
  /**
   * Backs getRoot; bind puts the same reference in dialogRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout dialogRoot;

  @NonNull
  public final Button dismissButton;

  @NonNull
  public final LinearLayout explanationLayout;

  @NonNull
  public final ImageView helpImage;

  @NonNull
  public final Guideline leftGuideline;

  @NonNull
  public final Guideline rightGuideline;

  @NonNull
  public final TextView titleText;

  /**
   * Called only from bind, after all six lookups returned views.
   */
  private FragmentRegistrationHelpCompanyIdBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout dialogRoot, @NonNull Button dismissButton,
      @NonNull LinearLayout explanationLayout, @NonNull ImageView helpImage,
      @NonNull Guideline leftGuideline, @NonNull Guideline rightGuideline,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.dialogRoot = dialogRoot;
    this.dismissButton = dismissButton;
    this.explanationLayout = explanationLayout;
    this.helpImage = helpImage;
    this.leftGuideline = leftGuideline;
    this.rightGuideline = rightGuideline;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationHelpCompanyIdBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root gets no container LayoutParams and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationHelpCompanyIdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root itself, and attaching, when requested,
    // happens on the next line.
    View root = inflater.inflate(R.layout.fragment_registration_help_company_id, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationHelpCompanyIdBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and the first null breaks out with id still set. So with both
    // helpImage and titleText absent, id is R.id.helpImage and the message names helpImage.
    missingId: {
      // The cast comes before any lookup, so a root of another type fails with ClassCastException
      // rather than with the missing-view error.
      ConstraintLayout dialogRoot = (ConstraintLayout) rootView;

      id = R.id.dismissButton;
      Button dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.explanationLayout;
      LinearLayout explanationLayout = ViewBindings.findChildViewById(rootView, id);
      if (explanationLayout == null) {
        break missingId;
      }

      id = R.id.helpImage;
      ImageView helpImage = ViewBindings.findChildViewById(rootView, id);
      if (helpImage == null) {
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

      return new FragmentRegistrationHelpCompanyIdBinding((ConstraintLayout) rootView, dialogRoot,
          dismissButton, explanationLayout, helpImage, leftGuideline, rightGuideline, titleText);
    }
    // Resolves the id to its package:type/entry name so the message shows which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
