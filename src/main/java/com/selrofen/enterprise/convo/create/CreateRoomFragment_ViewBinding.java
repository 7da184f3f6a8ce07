/*
 * Looks up each view the create-room fragment needs inside the given root view and assigns it to
 * the fragment's fields, then clears those fields again on unbind. The constructor must run after
 * the layout is inflated, because each lookup throws when the id is missing or the view has a
 * different type. unbind may run only once; a second call throws because the target reference is
 * already null.
 */
package com.selrofen.enterprise.convo.create;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selrofen.enterprise.R;

public class CreateRoomFragment_ViewBinding implements Unbinder {
  private CreateRoomFragment target;

  public CreateRoomFragment_ViewBinding(CreateRoomFragment target, View source) {
    this.target = target;

    // The quoted string names the field in the exception message if this lookup fails; every
    // lookup below follows the same pattern.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.addMember = Utils.findRequiredViewAsType(source, R.id.add_members, "field 'addMember'", Button.class);
    target.roomName = Utils.findRequiredViewAsType(source, R.id.roomName, "field 'roomName'", EditText.class);
    target.roomDescription = Utils.findRequiredViewAsType(source, R.id.descriptionEditText, "field 'roomDescription'", EditText.class);
    target.ttlButton = Utils.findRequiredViewAsType(source, R.id.messageTtlButton, "field 'ttlButton'", RelativeLayout.class);
    target.borButton = Utils.findRequiredViewAsType(source, R.id.messageBorButton, "field 'borButton'", RelativeLayout.class);
    target.ttlText = Utils.findRequiredViewAsType(source, R.id.expiration_text, "field 'ttlText'", TextView.class);
    target.borText = Utils.findRequiredViewAsType(source, R.id.burn_on_read_text, "field 'borText'", TextView.class);
    target.enableModerationSwitch = Utils.findRequiredViewAsType(source, R.id.enable_moderation_switch, "field 'enableModerationSwitch'", SwitchCompat.class);
    target.enableModerationLayout = Utils.findRequiredViewAsType(source, R.id.enable_moderation_layout, "field 'enableModerationLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CreateRoomFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes a repeated unbind hit the check above instead of nulling the
    // fields a second time.
    this.target = null;

    target.toolbar = null;
    target.addMember = null;
    target.roomName = null;
    target.roomDescription = null;
    target.ttlButton = null;
    target.borButton = null;
    target.ttlText = null;
    target.borText = null;
    target.enableModerationSwitch = null;
    target.enableModerationLayout = null;
  }
}
