/*
 * Wraps the inflated or supplied root of `fragment_file_directory_base` in a binding object that
 * exposes only that root as a ConstraintLayout; the layout has no child views with ids to look up.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.selrofen.enterprise.R;

public final class FragmentFileDirectoryBaseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private FragmentFileDirectoryBaseBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFileDirectoryBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFileDirectoryBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing `false` lets `parent` supply layout parameters for the root without adding it, so
    // adding is done only once, below, when asked.
    View root = inflater.inflate(R.layout.fragment_file_directory_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFileDirectoryBaseBinding bind(@NonNull View rootView) {
    // `@NonNull` is not enforced at run time, so a null root from Java fails here with a named
    // exception instead of at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentFileDirectoryBaseBinding((ConstraintLayout) rootView);
  }
}
