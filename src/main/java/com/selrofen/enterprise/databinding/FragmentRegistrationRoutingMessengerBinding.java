/*
 * Binds the fragment_registration_routing_messenger layout to typed fields: login and register
 * buttons, a support button of the SelrofenTextButton class, and seven optional views. Inflation
 * through either inflate method always ends in bind, and bind also accepts a root inflated
 * elsewhere. bind looks up ten ids in order, storing null for absent optional views. It throws a
 * NullPointerException naming the first of the three required ids it cannot find. The root must be
 * a ConstraintLayout, which getRoot returns.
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

public final class FragmentRegistrationRoutingMessengerBinding implements ViewBinding {
  /**
   * The view given to bind, kept as the root and returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * May be null: bind accepts layouts with no view at this id, as it does for every Nullable field
   * here.
   */
  @Nullable
  public final View backgroundCover;

  @Nullable
  public final View divider;

  @Nullable
  public final TextView headerText;

  @Nullable
  public final Guideline leftGuideline;

  /**
   * Non-null by construction, since bind throws instead of building an instance when this view is
   * absent.
   */
  @NonNull
  public final Button loginButton;

  @NonNull
  public final Button registerButton;

  @Nullable
  public final Guideline rightGuideline;

  @NonNull
  public final SelrofenTextButton supportButton;

  @Nullable
  public final Guideline topGuideline;

  @Nullable
  public final View topPadding;

  /**
   * Only bind constructs instances, and only after loginButton, registerButton and supportButton
   * are all found.
   */
  private FragmentRegistrationRoutingMessengerBinding(@NonNull ConstraintLayout rootView,
      @Nullable View backgroundCover, @Nullable View divider, @Nullable TextView headerText,
      @Nullable Guideline leftGuideline, @NonNull Button loginButton,
      @NonNull Button registerButton, @Nullable Guideline rightGuideline,
      @NonNull SelrofenTextButton supportButton, @Nullable Guideline topGuideline,
      @Nullable View topPadding) {
    this.rootView = rootView;
    this.backgroundCover = backgroundCover;
    this.divider = divider;
    this.headerText = headerText;
    this.leftGuideline = leftGuideline;
    this.loginButton = loginButton;
    this.registerButton = registerButton;
    this.rightGuideline = rightGuideline;
    this.supportButton = supportButton;
    this.topGuideline = topGuideline;
    this.topPadding = topPadding;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegistrationRoutingMessengerBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root gets no parent and no layout params from
    // one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegistrationRoutingMessengerBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; parent, when given, only helps it build layout params, and
    // attaching happens below.
    View root = inflater.inflate(R.layout.fragment_registration_routing_messenger, parent, false);
    // attachToParent true with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so a failure in bind leaves the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentRegistrationRoutingMessengerBinding bind(@NonNull View rootView) {
    // Views that are not null-checked are optional.
    int id;
    // Each failed required lookup breaks to the throw after this block, leaving id at the view
    // that failed.
    missingId: {
      // Setting id before every lookup keeps it naming the most recent attempt, which is what the
      // error reports.
      id = R.id.backgroundCover;
      View backgroundCover = ViewBindings.findChildViewById(rootView, id);

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.leftGuideline;
      Guideline leftGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.loginButton;
      // Assigning to a Button-typed local throws ClassCastException if the view at this id is of
      // another class.
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.registerButton;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      // Example: if loginButton is found and registerButton is not, the block exits with id equal
      // to R.id.registerButton, so supportButton is never looked up or checked.
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.rightGuideline;
      Guideline rightGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.supportButton;
      // Must be a SelrofenTextButton in the layout. Another view type at this id would fail at this
      // assignment.
      SelrofenTextButton supportButton = ViewBindings.findChildViewById(rootView, id);
      if (supportButton == null) {
        break missingId;
      }

      id = R.id.topGuideline;
      Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.topPadding;
      View topPadding = ViewBindings.findChildViewById(rootView, id);

      // The cast throws ClassCastException when the root is not a ConstraintLayout; it runs only
      // after all required views are found.
      return new FragmentRegistrationRoutingMessengerBinding((ConstraintLayout) rootView,
          backgroundCover, divider, headerText, leftGuideline, loginButton, registerButton,
          rightGuideline, supportButton, topGuideline, topPadding);
    }
    // Converts the int id into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown for a layout lacking a required view, with 'Missing required view with ID: ' followed
    // by that name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
