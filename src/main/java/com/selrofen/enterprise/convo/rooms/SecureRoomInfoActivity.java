/*
 * Hosts the secure-room info fragment for the room id given in the "vGroupID" intent extra, and
 * closes at once when that extra is null or empty. On a fresh start it adds the fragment under a
 * fixed tag and hands it the same id; after recreation the restored fragment is kept. Back presses
 * go first to the fragment named by the top back-stack entry, then pop the stack, and fall back to
 * default handling once the stack is empty.
 */
package com.selrofen.enterprise.convo.rooms;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.base.BaseFragment;
import com.selrofen.enterprise.base.ValidSessionActivity;
import com.selrofen.enterprise.chat.rooms.SecureRoomInfoFragment;

public class SecureRoomInfoActivity extends ValidSessionActivity {

  private static String SECURE_ROOM_INFO_FRAGMENT_TAG = "SECURE_ROOM_INFO_FRAGMENT";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_secure_room_info);

    final String groupId = getIntent().getStringExtra("vGroupID");

    if (TextUtils.isEmpty(groupId)) {
      finish();
      return;
    }

    if (savedInstanceState == null) {
      final Fragment fragment = new SecureRoomInfoFragment();

      Bundle args = new Bundle();
      args.putString("vGroupID", groupId);
      fragment.setArguments(args);

      getSupportFragmentManager().beginTransaction()
        .replace(R.id.secure_room_info_fragment_container, fragment, SECURE_ROOM_INFO_FRAGMENT_TAG).commit();
    }
  }

  @Override
  public void onBackPressed() {
    int count = getSupportFragmentManager().getBackStackEntryCount();

    if (count > 0) {
      final FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
      // Assumes back-stack entries are named with their fragment's tag. A fragment that returns
      // true from onBackPressed consumes the press, and nothing is popped.
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(backStackEntry.getName());

      if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
        return;
      }

      getSupportFragmentManager().popBackStack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean getEnableSwipeBack() {
    return true;
  }

  @Override
  public boolean getUseDefaultExitAnimation() {
    return true;
  }
}
