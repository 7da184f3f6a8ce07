/*
 * Binds the native-contacts invite screen from `fragment_invite_native_contacts`: a
 * ConstraintLayout root holding an invite button and a contact list. `inflate` builds the tree and
 * hands its root to `bind`. `bind` looks up the two children in order and either stores them or
 * throws, naming the first one absent.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.views.AdvancedRecyclerView;

public final class FragmentInviteNativeContactsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button inviteButton;

  @NonNull
  public final AdvancedRecyclerView nativeContactList;

  private FragmentInviteNativeContactsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button inviteButton, @NonNull AdvancedRecyclerView nativeContactList) {
    this.rootView = rootView;
    this.inviteButton = inviteButton;
    this.nativeContactList = nativeContactList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInviteNativeContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInviteNativeContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows `parent` for layout parameters; attaching is done below, when
    // requested.
    View root = inflater.inflate(R.layout.fragment_invite_native_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInviteNativeContactsBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block with the id of the missing view.
    int id;
    // `inviteButton` is checked first, so if both children are missing, the message names
    // `inviteButton`.
    missingId: {
      id = R.id.inviteButton;
      Button inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.nativeContactList;
      AdvancedRecyclerView nativeContactList = ViewBindings.findChildViewById(rootView, id);
      if (nativeContactList == null) {
        break missingId;
      }

      // Both children were found; the root cast throws a ClassCastException if the layout's root
      // is not a ConstraintLayout.
      return new FragmentInviteNativeContactsBinding((ConstraintLayout) rootView, inviteButton,
          nativeContactList);
    }
    // `id` keeps the last id assigned before the `break`, so the resource name shown is the one of
    // the view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
