/*
 * Maps the views of fragment_registration_help_config onto fields. inflate inflates the layout and
 * delegates to bind. bind treats the root as dialogRoot, looks up seven children by id in a fixed
 * order, and either constructs the binding or throws a NullPointerException naming the first id it
 * could not find. getRoot returns the root that was passed to bind.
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
import com.selrofen.enterprise.customviews.SelrofenTextButton;

/**
 * Typed views of fragment_registration_help_config. All fields are non-null after bind, including
 * the custom SelrofenTextButton.
 */
public final class FragmentRegistrationHelpConfigBinding implements ViewBinding {
  /**
   * Exposed through getRoot and the same object as dialogRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout dialogRoot;

  @NonNull
  public final Button dismissButton;

  /**
   * findChildViewById returns a generic type, so a view of another class under this id fails with
   * ClassCastException in bind rather than at use.
   */
  @NonNull
  public final SelrofenTextButton enterpriseUrl;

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
   * Reached only from bind, once all seven lookups returned non-null views.
   */
  private FragmentRegistrationHelpConfigBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout dialogRoot, @NonNull Button dismissButton,
      @NonNull SelrofenTextButton enterpriseUrl, @NonNull LinearLayout explanationLayout,
      @NonNull ImageView helpImage, @NonNull Guideline leftGuideline,
      @NonNull Guideline rightGuideline, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.dialogRoot = dialogRoot;
    this.dismissButton = dismissButton;
    this.enterpriseUrl = enterpriseUrl;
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
  public static FragmentRegistrationHelpConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no LayoutParams are produced for the root and it stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationHelpConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root, and the parent, if given,
    // only informs its LayoutParams.
    View root = inflater.inflate(R.layout.fragment_registration_help_config, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since addView is called on it without
      // a check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationHelpConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If dismissButton and enterpriseUrl are present but explanationLayout is not, the third check
    // breaks with id equal to R.id.explanationLayout, and that id is the one named in the
    // exception.
    missingId: {
      // The cast happens before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException instead of the missing-view error.
      ConstraintLayout dialogRoot = (ConstraintLayout) rootView;

      id = R.id.dismissButton;
      Button dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.enterpriseUrl;
      SelrofenTextButton enterpriseUrl = ViewBindings.findChildViewById(rootView, id);
      if (enterpriseUrl == null) {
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

      return new FragmentRegistrationHelpConfigBinding((ConstraintLayout) rootView, dialogRoot,
          dismissButton, enterpriseUrl, explanationLayout, helpImage, leftGuideline, rightGuideline,
          titleText);
    }
    // Converts the id that caused the break into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
