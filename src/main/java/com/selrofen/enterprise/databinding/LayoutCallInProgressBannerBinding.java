/*
 * Gives typed access to the call-in-progress banner's root LinearLayout through ViewBinding. New
 * views come from inflate and existing ones from bind, and inflate itself ends by calling bind.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selrofen.enterprise.R;

/**
 * View binding for R.layout.layout_call_in_progress_banner, an included layout. It holds only the root view; the layout
 * exposes no child views by id.
 */
public final class LayoutCallInProgressBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutCallInProgressBannerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCallInProgressBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means nothing is attached, and the root's layout params are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCallInProgressBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and then added to the parent separately. With attachment,
    // inflate would return the parent instead of the banner root that bind expects. This is why
    // attachToParent true needs a parent.
    View root = inflater.inflate(R.layout.layout_call_in_progress_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCallInProgressBannerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails with ClassCastException unless the root is a LinearLayout.
    return new LayoutCallInProgressBannerBinding((LinearLayout) rootView);
  }
}
