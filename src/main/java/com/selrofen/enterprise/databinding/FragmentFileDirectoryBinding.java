/*
 * Binds the views of the file-directory screen to typed fields so callers can reach them without
 * their own id lookups. The `inflate` overloads build the view tree from `fragment_file_directory`
 * and hand its root to `bind`. `bind` then finds each required child by id in a fixed order and
 * stops at the first one that is absent. If every lookup succeeds, the private constructor stores
 * the references. If one fails, `bind` throws with that view's resource name. The included banner
 * is held as its own binding object, not as a view.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.selrofen.enterprise.R;
import com.selrofen.enterprise.views.AdvancedRecyclerView;

public final class FragmentFileDirectoryBinding implements ViewBinding {
  /**
   * Returned by `getRoot`; it is the same object as `fragmentRoot`, which keeps the root in the
   * public field list as well.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ConstraintLayout FabOptionsLayout;

  @NonNull
  public final FloatingActionButton addFileFab;

  /**
   * A ConstraintLayout `Group` draws nothing itself; setting its visibility applies to every view
   * it references, so this group shows or hides the add-file views together.
   */
  @NonNull
  public final Group addFileGroup;

  @NonNull
  public final TextView addFileTextView;

  @NonNull
  public final FloatingActionButton addFolderFab;

  @NonNull
  public final Group addFolderGroup;

  @NonNull
  public final TextView addFolderTextView;

  /**
   * Holds a binding object, not a view, so the banner's own widgets are reached through its
   * fields.
   */
  @NonNull
  public final LayoutUnclassifiedBannerBinding classificationBanner;

  @NonNull
  public final ConstraintLayout directoryLayout;

  @NonNull
  public final MaterialDivider divider;

  @NonNull
  public final LinearLayout emptyLayout;

  @NonNull
  public final TextView emptyLayoutDescriptionText;

  @NonNull
  public final TextView emptyLayoutTitleText;

  @NonNull
  public final CircularProgressIndicator fabProgress;

  @NonNull
  public final AdvancedRecyclerView foldersList;

  /**
   * Not looked up by id: `bind` casts the root itself into this field, so it can never be the view
   * that is reported missing.
   */
  @NonNull
  public final CoordinatorLayout fragmentRoot;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FloatingActionButton progressFab;

  @NonNull
  public final ConstraintLayout progressFabLayout;

  @NonNull
  public final TextView sortingCategory;

  @NonNull
  public final ConstraintLayout sortingLayout;

  @NonNull
  public final ImageView sortingOrder;

  @NonNull
  public final ConstraintLayout topBarLayout;

  /**
   * Typed as plain `View` because only base view behaviour is needed from it.
   */
  @NonNull
  public final View transparentBackground;

  @NonNull
  public final FloatingActionButton uploadFab;

  @NonNull
  public final MaterialButton uploadFileButton;

  private FragmentFileDirectoryBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout FabOptionsLayout, @NonNull FloatingActionButton addFileFab,
      @NonNull Group addFileGroup, @NonNull TextView addFileTextView,
      @NonNull FloatingActionButton addFolderFab, @NonNull Group addFolderGroup,
      @NonNull TextView addFolderTextView,
      @NonNull LayoutUnclassifiedBannerBinding classificationBanner,
      @NonNull ConstraintLayout directoryLayout, @NonNull MaterialDivider divider,
      @NonNull LinearLayout emptyLayout, @NonNull TextView emptyLayoutDescriptionText,
      @NonNull TextView emptyLayoutTitleText, @NonNull CircularProgressIndicator fabProgress,
      @NonNull AdvancedRecyclerView foldersList, @NonNull CoordinatorLayout fragmentRoot,
      @NonNull ProgressBar progressBar, @NonNull FloatingActionButton progressFab,
      @NonNull ConstraintLayout progressFabLayout, @NonNull TextView sortingCategory,
      @NonNull ConstraintLayout sortingLayout, @NonNull ImageView sortingOrder,
      @NonNull ConstraintLayout topBarLayout, @NonNull View transparentBackground,
      @NonNull FloatingActionButton uploadFab, @NonNull MaterialButton uploadFileButton) {
    this.rootView = rootView;
    this.FabOptionsLayout = FabOptionsLayout;
    this.addFileFab = addFileFab;
    this.addFileGroup = addFileGroup;
    this.addFileTextView = addFileTextView;
    this.addFolderFab = addFolderFab;
    this.addFolderGroup = addFolderGroup;
    this.addFolderTextView = addFolderTextView;
    this.classificationBanner = classificationBanner;
    this.directoryLayout = directoryLayout;
    this.divider = divider;
    this.emptyLayout = emptyLayout;
    this.emptyLayoutDescriptionText = emptyLayoutDescriptionText;
    this.emptyLayoutTitleText = emptyLayoutTitleText;
    this.fabProgress = fabProgress;
    this.foldersList = foldersList;
    this.fragmentRoot = fragmentRoot;
    this.progressBar = progressBar;
    this.progressFab = progressFab;
    this.progressFabLayout = progressFabLayout;
    this.sortingCategory = sortingCategory;
    this.sortingLayout = sortingLayout;
    this.sortingOrder = sortingOrder;
    this.topBarLayout = topBarLayout;
    this.transparentBackground = transparentBackground;
    this.uploadFab = uploadFab;
    this.uploadFileButton = uploadFileButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFileDirectoryBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout parameters from a container, and
    // `attachToParent` is `false`, so nothing is added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFileDirectoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `false` stops the inflater from attaching the root itself; `parent` only supplies layout
    // parameters. Attaching is done explicitly below, so the root is added at most once.
    View root = inflater.inflate(R.layout.fragment_file_directory, parent, false);
    if (attachToParent) {
      // The root is added before binding, so a missing view throws after it is already in
      // `parent`.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFileDirectoryBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out of the block with the id of the missing view.
    int id;
    // The lookups run in a fixed order and the first failure ends them, so only one missing view
    // is reported. For example, if both `addFileFab` and `uploadFab` are absent, the message names
    // `addFileFab` and `uploadFab` is never checked.
    missingId: {
      id = R.id.FabOptionsLayout;
      // `findChildViewById` searches below `rootView`, and its generic result takes the declared
      // type of the variable. A view with the right id but a different class therefore fails with
      // a ClassCastException here, not with the missing-view message.
      ConstraintLayout FabOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (FabOptionsLayout == null) {
        break missingId;
      }

      id = R.id.addFileFab;
      FloatingActionButton addFileFab = ViewBindings.findChildViewById(rootView, id);
      if (addFileFab == null) {
        break missingId;
      }

      id = R.id.addFileGroup;
      Group addFileGroup = ViewBindings.findChildViewById(rootView, id);
      if (addFileGroup == null) {
        break missingId;
      }

      id = R.id.addFileTextView;
      TextView addFileTextView = ViewBindings.findChildViewById(rootView, id);
      if (addFileTextView == null) {
        break missingId;
      }

      id = R.id.addFolderFab;
      FloatingActionButton addFolderFab = ViewBindings.findChildViewById(rootView, id);
      if (addFolderFab == null) {
        break missingId;
      }

      id = R.id.addFolderGroup;
      Group addFolderGroup = ViewBindings.findChildViewById(rootView, id);
      if (addFolderGroup == null) {
        break missingId;
      }

      id = R.id.addFolderTextView;
      TextView addFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (addFolderTextView == null) {
        break missingId;
      }

      id = R.id.classificationBanner;
      // Fetched as plain `View` because the nested binding's `bind` takes the view and gives the
      // typed result.
      View classificationBanner = ViewBindings.findChildViewById(rootView, id);
      if (classificationBanner == null) {
        break missingId;
      }
      // The banner is wrapped as soon as it is found, so its own binding runs before any later
      // view, such as `directory_layout`, is looked up.
      LayoutUnclassifiedBannerBinding binding_classificationBanner = LayoutUnclassifiedBannerBinding.bind(classificationBanner);

      id = R.id.directory_layout;
      ConstraintLayout directoryLayout = ViewBindings.findChildViewById(rootView, id);
      if (directoryLayout == null) {
        break missingId;
      }

      id = R.id.divider;
      MaterialDivider divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.emptyLayout;
      LinearLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = R.id.emptyLayoutDescriptionText;
      TextView emptyLayoutDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayoutDescriptionText == null) {
        break missingId;
      }

      id = R.id.emptyLayoutTitleText;
      TextView emptyLayoutTitleText = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayoutTitleText == null) {
        break missingId;
      }

      id = R.id.fab_progress;
      CircularProgressIndicator fabProgress = ViewBindings.findChildViewById(rootView, id);
      if (fabProgress == null) {
        break missingId;
      }

      id = R.id.foldersList;
      AdvancedRecyclerView foldersList = ViewBindings.findChildViewById(rootView, id);
      if (foldersList == null) {
        break missingId;
      }

      // The cast needs no lookup, and `id` is left unchanged. A root that is not a
      // CoordinatorLayout throws a ClassCastException here, not the missing-view message.
      CoordinatorLayout fragmentRoot = (CoordinatorLayout) rootView;

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_fab;
      FloatingActionButton progressFab = ViewBindings.findChildViewById(rootView, id);
      if (progressFab == null) {
        break missingId;
      }

      id = R.id.progress_fab_layout;
      ConstraintLayout progressFabLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressFabLayout == null) {
        break missingId;
      }

      id = R.id.sortingCategory;
      TextView sortingCategory = ViewBindings.findChildViewById(rootView, id);
      if (sortingCategory == null) {
        break missingId;
      }

      id = R.id.sortingLayout;
      ConstraintLayout sortingLayout = ViewBindings.findChildViewById(rootView, id);
      if (sortingLayout == null) {
        break missingId;
      }

      id = R.id.sortingOrder;
      ImageView sortingOrder = ViewBindings.findChildViewById(rootView, id);
      if (sortingOrder == null) {
        break missingId;
      }

      id = R.id.top_bar_layout;
      ConstraintLayout topBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (topBarLayout == null) {
        break missingId;
      }

      id = R.id.transparent_background;
      // Looked up as plain `View`, so any view class with this id is accepted.
      View transparentBackground = ViewBindings.findChildViewById(rootView, id);
      if (transparentBackground == null) {
        break missingId;
      }

      id = R.id.uploadFab;
      FloatingActionButton uploadFab = ViewBindings.findChildViewById(rootView, id);
      if (uploadFab == null) {
        break missingId;
      }

      id = R.id.uploadFileButton;
      MaterialButton uploadFileButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadFileButton == null) {
        break missingId;
      }

      // Reached only when every lookup found its view. The same root object is passed twice: first
      // as `rootView` for `getRoot`, then as `fragmentRoot`.
      return new FragmentFileDirectoryBinding((CoordinatorLayout) rootView, FabOptionsLayout,
          addFileFab, addFileGroup, addFileTextView, addFolderFab, addFolderGroup,
          addFolderTextView, binding_classificationBanner, directoryLayout, divider, emptyLayout,
          emptyLayoutDescriptionText, emptyLayoutTitleText, fabProgress, foldersList, fragmentRoot,
          progressBar, progressFab, progressFabLayout, sortingCategory, sortingLayout, sortingOrder,
          topBarLayout, transparentBackground, uploadFab, uploadFileButton);
    }
    // Reached only through `break`, and at that point `id` holds the id assigned just before the
    // failed lookup. `getResourceName` turns it into the full `package:type/entry` name. For
    // example, a missing `progress_fab` produces a message ending in the full resource name of
    // `R.id.progress_fab`, not a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
