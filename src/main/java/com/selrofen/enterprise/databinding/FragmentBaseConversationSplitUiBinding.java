/*
 * Holds references to the root DrawerLayout and its sidebar container from the
 * fragment_base_conversation_split_ui layout. Both inflate overloads inflate that layout and end
 * in bind. bind takes the root itself as drawerLayout and looks up only the sidebar below it,
 * throwing NullPointerException with the id's resource name when that view is absent.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrofen.enterprise.R;

public final class FragmentBaseConversationSplitUiBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout sidebar;

  private FragmentBaseConversationSplitUiBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull FrameLayout sidebar) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.sidebar = sidebar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBaseConversationSplitUiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBaseConversationSplitUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout root. Passing attachToParent
    // as true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_base_conversation_split_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBaseConversationSplitUiBinding bind(@NonNull View rootView) {
    // Cast, not looked up, because findChildViewById searches only below the root. drawerLayout
    // and the private rootView are therefore the same object, and a root of any other type throws
    // ClassCastException.
    DrawerLayout drawerLayout = (DrawerLayout) rootView;

    int id = R.id.sidebar;
    FrameLayout sidebar = ViewBindings.findChildViewById(rootView, id);
    if (sidebar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new FragmentBaseConversationSplitUiBinding((DrawerLayout) rootView, drawerLayout,
        sidebar);
  }
}
