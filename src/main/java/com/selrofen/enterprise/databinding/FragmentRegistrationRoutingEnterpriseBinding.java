/*
 * Gives typed access to the views of the fragment_registration_routing_enterprise layout: a help
 * button of the SelrofenTextButton class and a load-config button, both required, plus seven
 * optional views. Either inflate method creates the tree and passes it to bind, which looks up
 * each id in order. A null result for an optional id is stored as is. A null result for helpButton
 * or loadConfigButton ends binding with a NullPointerException naming that id. The root must be a
 * ConstraintLayout.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.customviews.SelrofenTextButton;

public final class FragmentRegistrationRoutingEnterpriseBinding implements ViewBinding {
  /**
   * Root passed to bind, kept for getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Nullable fields stay null when the inflated layout has no view with their id, so callers must
   * check them before use.
   */
  @Nullable
  public final View backgroundCover;

  @Nullable
  public final View divider;

  @Nullable
  public final TextView headerText;

  /**
   * Non-null because bind throws before construction if this view is absent; its declared class is
   * SelrofenTextButton, not a plain Button.
   */
  @NonNull
  public final SelrofenTextButton helpButton;

  @Nullable
  public final Guideline leftGuideline;

  @NonNull
  public final Button loadConfigButton;

  @Nullable
  public final Guideline rightGuideline;

  @Nullable
  public final Guideline topGuideline;

  @Nullable
  public final View topPadding;

  /**
   * Private: instances come only from bind, once both required views have been found.
   */
  private FragmentRegistrationRoutingEnterpriseBinding(@NonNull ConstraintLayout rootView,
      @Nullable View backgroundCover, @Nullable View divider, @Nullable TextView headerText,
      @NonNull SelrofenTextButton helpButton, @Nullable Guideline leftGuideline,
      @NonNull Button loadConfigButton, @Nullable Guideline rightGuideline,
      @Nullable Guideline topGuideline, @Nullable View topPadding) {
    this.rootView = rootView;
    this.backgroundCover = backgroundCover;
    this.divider = divider;
    this.headerText = headerText;
    this.helpButton = helpButton;
    this.leftGuideline = leftGuideline;
    this.loadConfigButton = loadConfigButton;
    this.rightGuideline = rightGuideline;
    this.topGuideline = topGuideline;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationRoutingEnterpriseBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root gets no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationRoutingEnterpriseBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; parent, if any, only lets the inflater build layout params
    // for the root.
    View root = inflater.inflate(R.layout.fragment_registration_routing_enterprise, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root is added, so a bind failure leaves the root inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationRoutingEnterpriseBinding bind(@NonNull View rootView) {
    // Views that are not null-checked are optional.
    int id;
    // Breaking out of this labeled block skips the return and reaches the throw, with id holding
    // the lookup that failed.
    missingId: {
      // id is updated before every lookup so that it always names the latest one tried.
      id = R.id.backgroundCover;
      View backgroundCover = ViewBindings.findChildViewById(rootView, id);

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.helpButton;
      // Must be a SelrofenTextButton in the layout. Another view type at this id would fail at this
      // assignment.
      SelrofenTextButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.leftGuideline;
      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.loadConfigButton;
      Button loadConfigButton = ViewBindings.findChildViewById(rootView, id);
      // Example: if helpButton is found but loadConfigButton is not, id is R.id.loadConfigButton
      // when the block exits, and the last three lookups never run.
      if (loadConfigButton == null) {
        break missingId;
      }

      id = R.id.rightGuideline;
      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.topGuideline;
      Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.topPadding;
      View topPadding = ViewBindings.findChildViewById(rootView, id);

      // Throws ClassCastException when the root is not a ConstraintLayout; both required views
      // have already been checked by this point.
      return new FragmentRegistrationRoutingEnterpriseBinding((ConstraintLayout) rootView,
          backgroundCover, divider, headerText, helpButton, leftGuideline, loadConfigButton,
          rightGuideline, topGuideline, topPadding);
    }
    // Converts the int id into its full package:type/entry resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a layout lacking a required view, as 'Missing required view with ID: ' followed by
    // that name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
