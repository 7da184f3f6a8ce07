/*
 * Binds the enterprise compliance warning layout to typed fields through the same flow: inflate
 * builds the view tree, then bind resolves each id beneath the root and constructs the instance.
 * Only agreeContinueButton, complianceLabel, complianceMessage and welcomeText are required. The
 * other eight views are looked up without any check and are stored as null when the layout lacks
 * them. Callers must null-check every @Nullable field before use; the @NonNull ones are guaranteed
 * once bind returns.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;

public final class FragmentRegistrationEnterpriseComplianceWarningBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button agreeContinueButton;

  /**
   * May be null. bind keeps whatever the lookup returns, so a layout without a back button still
   * binds.
   */
  @Nullable
  public final ImageView backButton;

  @Nullable
  public final View backgroundCover;

  @NonNull
  public final TextView complianceLabel;

  @NonNull
  public final TextView complianceMessage;

  @Nullable
  public final View divider;

  /**
   * Optional in this layout, so code that shows errors through it must check for null first.
   */
  @Nullable
  public final TextView errorText;

  @Nullable
  public final TextView headerText;

  @Nullable
  public final Guideline leftGuideline;

  @Nullable
  public final Guideline rightGuideline;

  @Nullable
  public final Guideline topGuideline;

  @NonNull
  public final TextView welcomeText;

  private FragmentRegistrationEnterpriseComplianceWarningBinding(
      @NonNull ConstraintLayout rootView, @NonNull Button agreeContinueButton,
      @Nullable ImageView backButton, @Nullable View backgroundCover,
      @NonNull TextView complianceLabel, @NonNull TextView complianceMessage, @Nullable View divider,
      @Nullable TextView errorText, @Nullable TextView headerText, @Nullable Guideline leftGuideline,
      @Nullable Guideline rightGuideline, @Nullable Guideline topGuideline,
      @NonNull TextView welcomeText) {
    this.rootView = rootView;
    this.agreeContinueButton = agreeContinueButton;
    this.backButton = backButton;
    this.backgroundCover = backgroundCover;
    this.complianceLabel = complianceLabel;
    this.complianceMessage = complianceMessage;
    this.divider = divider;
    this.errorText = errorText;
    this.headerText = headerText;
    this.leftGuideline = leftGuideline;
    this.rightGuideline = rightGuideline;
    this.topGuideline = topGuideline;
    this.welcomeText = welcomeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationEnterpriseComplianceWarningBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller places getRoot in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationEnterpriseComplianceWarningBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so the returned root is always the layout's own
    // ConstraintLayout even when a parent is given; the parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_registration_enterprise_compliance_warning, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationEnterpriseComplianceWarningBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Only the four required views can break out. For example, a missing complianceLabel ends the
    // block with id equal to R.id.complianceLabel, while a missing divider never does.
    missingId: {
      id = R.id.agreeContinueButton;
      Button agreeContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeContinueButton == null) {
        break missingId;
      }

      // Optional lookups pass the id directly and leave id untouched, since a null result here is
      // not an error.
      ImageView backButton = ViewBindings.findChildViewById(rootView, R.id.backButton);

      View backgroundCover = ViewBindings.findChildViewById(rootView, R.id.backgroundCover);

      id = R.id.complianceLabel;
      TextView complianceLabel = ViewBindings.findChildViewById(rootView, id);
      if (complianceLabel == null) {
        break missingId;
      }

      id = R.id.complianceMessage;
      TextView complianceMessage = ViewBindings.findChildViewById(rootView, id);
      if (complianceMessage == null) {
        break missingId;
      }

      View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

      TextView errorText = ViewBindings.findChildViewById(rootView, R.id.errorText);

      TextView headerText = ViewBindings.findChildViewById(rootView, R.id.headerText);

      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, R.id.leftGuideline);

      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, R.id.rightGuideline);

      Guideline topGuideline = ViewBindings.findChildViewById(rootView, R.id.topGuideline);

      id = R.id.welcomeText;
      TextView welcomeText = ViewBindings.findChildViewById(rootView, id);
      if (welcomeText == null) {
        break missingId;
      }

      // Reached only after all four required views were found; the cast assumes a ConstraintLayout
      // root.
      return new FragmentRegistrationEnterpriseComplianceWarningBinding((ConstraintLayout) rootView,
          agreeContinueButton, backButton, backgroundCover, complianceLabel, complianceMessage,
          divider, errorText, headerText, leftGuideline, rightGuideline, topGuideline, welcomeText);
    }
    // Converts the int id held at the break into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
