/*
 * Binds the new-contacts invite screen from `fragment_invite_new_contacts`, which contains a
 * scrolling list of email inputs and an invite button on a ConstraintLayout root. `inflate`
 * creates the tree and passes its root to `bind`. `bind` resolves the three children in order and
 * either builds the binding or throws on the first one missing.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;

public final class FragmentInviteNewContactsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout emailInputList;

  /**
   * `emailInputList` is looked up separately from this ScrollView, so code can add input rows to
   * the list and scroll the container independently.
   */
  @NonNull
  public final ScrollView emailScrollView;

  @NonNull
  public final Button inviteButton;

  private FragmentInviteNewContactsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout emailInputList, @NonNull ScrollView emailScrollView,
      @NonNull Button inviteButton) {
    this.rootView = rootView;
    this.emailInputList = emailInputList;
    this.emailScrollView = emailScrollView;
    this.inviteButton = inviteButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInviteNewContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInviteNewContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `false` stops the inflater from adding the root to `parent`, whose only role here is to
    // supply layout parameters.
    View root = inflater.inflate(R.layout.fragment_invite_new_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInviteNewContactsBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block with the id of the missing view.
    int id;
    // The checks run list, then scroll view, then button. For example, if the scroll view and the
    // button are both missing, only `emailScrollView` is reported.
    missingId: {
      id = R.id.emailInputList;
      LinearLayout emailInputList = ViewBindings.findChildViewById(rootView, id);
      if (emailInputList == null) {
        break missingId;
      }

      id = R.id.emailScrollView;
      ScrollView emailScrollView = ViewBindings.findChildViewById(rootView, id);
      if (emailScrollView == null) {
        break missingId;
      }

      id = R.id.inviteButton;
      Button inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; the root cast fails with a ClassCastException
      // if the root is not a ConstraintLayout.
      return new FragmentInviteNewContactsBinding((ConstraintLayout) rootView, emailInputList,
          emailScrollView, inviteButton);
    }
    // Reached only through `break`, when `id` holds the failed lookup's id; its full resource name
    // goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
