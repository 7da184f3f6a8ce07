package com.selrofen.enterprise.util.helpers;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

/**
 * Gives list rows the fragment manager in which a tapped avatar opens the user's profile. A
 * fragment implements it with its own getFragmentManager(). Without a fragment manager the
 * avatar opens nothing.
 */
public interface UserProfileClickHelper {
    @Nullable
    FragmentManager getFragmentManager();
}
