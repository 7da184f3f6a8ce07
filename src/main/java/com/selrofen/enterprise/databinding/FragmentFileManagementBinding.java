/*
 * Binds the file-management screen inflated from `fragment_file_management`, whose root is a
 * LinearLayout. The screen holds a header with file totals, two delete actions and a file list.
 * `inflate` builds the tree and passes its root to `bind`, which resolves each child by id in
 * order. If every child is found, the private constructor stores the references. If one is
 * missing, `bind` throws, naming the first missing one.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.views.AdvancedRecyclerView;

public final class FragmentFileManagementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout rather than a Button; any click handling is set on the container, which can
   * hold an icon and text side by side.
   */
  @NonNull
  public final LinearLayout deleteAllButton;

  @NonNull
  public final LinearLayout deleteUnusedButton;

  /**
   * Typed as `AdvancedRecyclerView`, so a plain RecyclerView carrying this id would fail the typed
   * assignment in `bind`.
   */
  @NonNull
  public final AdvancedRecyclerView fileList;

  @NonNull
  public final ConstraintLayout headerContainer;

  @NonNull
  public final TextView totalFileCountText;

  @NonNull
  public final TextView totalFileSizeText;

  @NonNull
  public final TextView totalTempFileSizeText;

  private FragmentFileManagementBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout deleteAllButton, @NonNull LinearLayout deleteUnusedButton,
      @NonNull AdvancedRecyclerView fileList, @NonNull ConstraintLayout headerContainer,
      @NonNull TextView totalFileCountText, @NonNull TextView totalFileSizeText,
      @NonNull TextView totalTempFileSizeText) {
    this.rootView = rootView;
    this.deleteAllButton = deleteAllButton;
    this.deleteUnusedButton = deleteUnusedButton;
    this.fileList = fileList;
    this.headerContainer = headerContainer;
    this.totalFileCountText = totalFileCountText;
    this.totalFileSizeText = totalFileSizeText;
    this.totalTempFileSizeText = totalTempFileSizeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFileManagementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFileManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `false` keeps the inflater from attaching the root; `parent` only gives it layout
    // parameters, and adding happens below only when `attachToParent` is true.
    View root = inflater.inflate(R.layout.fragment_file_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFileManagementBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block with the id of the missing view.
    int id;
    // The order decides which missing view is named. If both `delete_all_button` and `fileList`
    // are absent, only `delete_all_button` appears in the message.
    missingId: {
      id = R.id.delete_all_button;
      LinearLayout deleteAllButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteAllButton == null) {
        break missingId;
      }

      id = R.id.delete_unused_button;
      LinearLayout deleteUnusedButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteUnusedButton == null) {
        break missingId;
      }

      id = R.id.fileList;
      AdvancedRecyclerView fileList = ViewBindings.findChildViewById(rootView, id);
      if (fileList == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      ConstraintLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.totalFileCountText;
      TextView totalFileCountText = ViewBindings.findChildViewById(rootView, id);
      if (totalFileCountText == null) {
        break missingId;
      }

      id = R.id.totalFileSizeText;
      TextView totalFileSizeText = ViewBindings.findChildViewById(rootView, id);
      if (totalFileSizeText == null) {
        break missingId;
      }

      id = R.id.totalTempFileSizeText;
      TextView totalTempFileSizeText = ViewBindings.findChildViewById(rootView, id);
      if (totalTempFileSizeText == null) {
        break missingId;
      }

      // The root is cast without a check. A layout whose root is not a LinearLayout gives a
      // ClassCastException here, even after all children were found.
      return new FragmentFileManagementBinding((LinearLayout) rootView, deleteAllButton,
          deleteUnusedButton, fileList, headerContainer, totalFileCountText, totalFileSizeText,
          totalTempFileSizeText);
    }
    // `id` still holds the last id tried, which is the missing one. `getResourceName` gives its
    // full `package:type/entry` name, so the message names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
