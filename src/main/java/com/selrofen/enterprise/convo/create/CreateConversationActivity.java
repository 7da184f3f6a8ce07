/*
 * Hosts CreateConversationFragment, passing it the room type and whether to open the contacts
 * screen, both read from intent extras.
 */
package com.selrofen.enterprise.convo.create;

import android.os.Bundle;

import com.lanbetro.selrofen.SelrofenConvo;
import com.selrofen.enterprise.R;
import com.selrofen.enterprise.base.ValidSessionActivity;
import com.selrofen.enterprise.chat.create.CreateConversationFragment;

public class CreateConversationActivity extends ValidSessionActivity {

    public static final String EXTRA_ROOM_TYPE = "roomType";
    public static final String EXTRA_SHOW_CONTACT_SCREEN = "showContactScreen";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_conversation);

        // A missing room type extra falls back to the group conversation value, which fromValue
        // turns back into a room type.
        int roomType = getIntent().getIntExtra(EXTRA_ROOM_TYPE, SelrofenConvo.RoomType.GROUP_CONVERSATION.getValue());
        boolean showContacts = getIntent().getBooleanExtra(EXTRA_SHOW_CONTACT_SCREEN, false);

        // After recreation the fragment manager restores the existing fragment, so returning here
        // avoids adding a second one.
        if (savedInstanceState != null) return;
        CreateConversationFragment fragment = CreateConversationFragment.newInstance(SelrofenConvo.RoomType.fromValue(roomType), showContacts);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.create_room_activity_container, fragment, fragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public boolean getEnableSwipeBack() {
        return true;
    }

}
