/*
 * Hosts the private-chat info fragment and passes it the launching intent's extras unchanged as
 * its arguments. The fragment is created only on a fresh start; after recreation the fragment
 * manager restores the existing one, so no second copy is added. The two overrides opt in to the
 * base activity's swipe-back and default exit animation.
 */
package com.selrofen.enterprise.convo.privatechat;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.base.ValidSessionActivity;
import com.selrofen.enterprise.chat.privatechat.PrivateChatInfoFragment;

public class PrivateChatInfoActivity extends ValidSessionActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_private_chat_info);

    if (savedInstanceState == null) {
      final Fragment fragment = new PrivateChatInfoFragment();
      fragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager().beginTransaction().replace(R.id.private_chat_info_activity_container, fragment).commit();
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
