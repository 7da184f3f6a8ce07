package com.selrofen.enterprise.convo.create;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanbetro.config.SelrofenConfig;
import com.lanbetro.util.CoreUtils;
import com.selrofen.enterprise.R;
import com.selrofen.enterprise.base.BaseFragment;
import com.selrofen.enterprise.contacts.ContactsFragment;
import com.selrofen.enterprise.convo.helpers.ExpirationDialog;
import com.selrofen.enterprise.convo.helpers.MessageTimerDialog;
import com.selrofen.enterprise.helpers.TimerType;
import com.selrofen.enterprise.util.ViewUtil;

/**
 * Form for a new room's name, description, TTL and BOR timers and moderation flag. Results go to
 * the listener resolved in onAttach.
 */
public class CreateRoomFragment extends BaseFragment {

    private OnCreateRoomFragmentListener mListener;

    @BindView(R.id.roomName)
    EditText roomName;

    @BindView(R.id.descriptionEditText)
    EditText roomDescription;

    @BindView(R.id.add_members)
    Button addMember;

    @BindView(R.id.messageTtlButton)
    RelativeLayout ttlButton;

    @BindView(R.id.messageBorButton)
    RelativeLayout borButton;

    @BindView(R.id.expiration_text)
    TextView ttlText;

    @BindView(R.id.burn_on_read_text)
    TextView borText;

    @BindView(R.id.enable_moderation_layout)
    RelativeLayout enableModerationLayout;

    @BindView(R.id.enable_moderation_switch)
    SwitchCompat enableModerationSwitch;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Timer values are in seconds and start from the configured defaults. A TTL of zero or less is
     * shown as not available.
     */
    private long selectedTTL = SelrofenConfig.INSTANCE.getDefaultEnvelopeTTL();
    private long selectedBOR = SelrofenConfig.INSTANCE.getDefaultBurnOnReadTTL();

    /**
     * The name limit applies after trimming and the description limit to the text as typed. Both
     * are checked only when add members is tapped.
     */
    private int ROOM_NAME_LENGTH_MAX = 54;
    private int ROOM_DESCRIPTION_LENGTH_MAX = 140;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       
        // Tablets get the split layout. Both layouts must contain every view bound above.
        final int layout = isTablet() ? R.layout.fragment_create_room_split_ui : R.layout.fragment_create_room;
        View root = inflater.inflate(layout, container, false);

        ButterKnife.bind(this, root);

        toolbar.setTitle(R.string.room_create_new);
        ViewUtil.setupToolbarBack(toolbar, getActivity());

        //disable add member by default
        addMember.setEnabled(false);

        roomName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A whitespace-only name keeps add members disabled. The name is trimmed again on
                // click before use.
                if (!TextUtils.isEmpty(roomName.getText().toString().trim())) {
                    //enabled add member if user enters a room name
                    addMember.setEnabled(true);
                } else {
                    addMember.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        addMember.setOnClickListener(view -> {
            String name = roomName.getText().toString().trim();
            String description = roomDescription.getText().toString();

            // make sure both are less than the max allowed
            if (name.length() > ROOM_NAME_LENGTH_MAX) {
                showRoomNameTooLong();
            }

            else if (description.length() > ROOM_DESCRIPTION_LENGTH_MAX) {
                showRoomDescriptionTooLong();
            }

            else {
                mListener.onReturnRoomProperties(name, description, selectedTTL, selectedBOR, enableModerationSwitch.isChecked());
            }
        });

        updateMessageTTLText();
        ttlButton.setOnClickListener(view -> {
                    showMessageTTLDialog();
                }
        );

        updateMessageBORText();
        borButton.setOnClickListener(view -> {
                    showMessageBORDialog();
                }
        );

        // When config disallows room creation, moderation is hidden and forced off, so the
        // listener always receives false.
        if (!SelrofenConfig.INSTANCE.canCreateRoom()) {
            enableModerationLayout.setVisibility(View.GONE);
            enableModerationSwitch.setChecked(false);
        }

        return root;
    }

    /*
     * Method to update the text fields for each timer button
     */
    private void updateMessageTTLText() {
        String ttlMessage = CoreUtils.formatTTLForLabel(getContext(), selectedTTL, true);

        // no valid value set, show as not available
        if (selectedTTL <= 0) {
            ttlMessage = getString(R.string.not_available);
        }

        ttlText.setText(ttlMessage);
    }

    private void updateMessageBORText() {
        String burnOnReadMessage = CoreUtils.formatTTLForLabel(getContext(), selectedBOR, true);
        borText.setText(burnOnReadMessage);
    }

    /*
     * Show an error when the room name is too long
     */
    private void showRoomNameTooLong() {
        roomName.setError(getString(R.string.room_name_must_be_less_than_54_characters));
    }

    private void showRoomDescriptionTooLong() {
        roomDescription.setError(getString(R.string.room_description_must_be_less_than_140_characters));
    }

    private void showMessageTTLDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // A dialog already showing under this tag blocks a second one, for example on a quick
        // double tap.
        Fragment prevFragment = fm.findFragmentByTag(getString(R.string.message_timer_menu_title));

        if (prevFragment != null) {
            return;
        }

        MessageTimerDialog dialog = new MessageTimerDialog();
        dialog.setMessageTimerDialogListener(new MessageTimerDialog.MessageTimerDialogListener() {
            @Override
            public void messageTimerSelected(long newTtl) {
                // if we clicked the same value we are already set to, do nothing
                if (newTtl == selectedTTL) {
                    return;
                }

                // CUSTOM_TIMER opens the custom duration dialog instead of being stored.
                if (newTtl == MessageTimerDialog.CUSTOM_TIMER) {
                    // custom timer dialog
                    ExpirationDialog customTimerDialog = ExpirationDialog.newInstance();
                    customTimerDialog.setCallback(new ExpirationDialog.Callback() {
                        @Override
                        public void onValueEntered(long secondsValue) {
                            // clicked "set"
                            updateBorTTLText(secondsValue, false);
                        }

                        // The minimum is 60 seconds, raised to the current BOR when that is
                        // larger. For example, a BOR of 300 gives a minimum of 300.
                        @Override
                        public long getMinimumValueSeconds() {
                            // must be at least 1 minute
                            return Math.max(60, selectedBOR);
                        }

                        @Override
                        public long getMaximumValueSeconds() {
                            return SelrofenConfig.INSTANCE.getMaxEnvelopeTTL();
                        }

                        @Override
                        public TimerType getTimerType() {
                            return TimerType.TTL;
                        }
                    });

                    customTimerDialog.show(getFragmentManager(), ExpirationDialog.class.getSimpleName());
                    return;
                }

                // test if the ttl has restrictions on how it can relate to the bor
                boolean errorTestFailed = false;
                // TTL must stay strictly above a nonzero BOR. With BOR 300, a TTL of 300 or less
                // is rejected; with BOR 0 any TTL is accepted.
                String alertTitle = null;
                String alertMessage = null;

                // if BOR is set, and the TTL we are setting ends up being LESS than or EQUAL TO the BOR
                // then prevent that here
                if (selectedBOR > 0 && newTtl <= selectedBOR) {
                    // they are trying to set an invalid value, alert user
                    errorTestFailed = true;
                    alertTitle = String.format(getString(R.string.error_message_timer_title), getString(R.string.error_message_timer_ttl));
                    alertMessage = String.format(getString(R.string.error_message_timer_content),
                            getString(R.string.error_message_timer_ttl),
                            getString(R.string.error_message_timer_larger),
                            getString(R.string.error_message_timer_bor));
                }

                // test for error condition. if not continue, else show an error.
                if (!errorTestFailed) {
                    updateBorTTLText(newTtl, false);
                } else {
                    if (alertTitle != null && alertMessage != null) {
                        showAlert(alertTitle, alertMessage);
                    }
                }
            }

            @Override
            public long getCurrentValue() {
                return selectedTTL;
            }

            @Override
            public TimerType getTimerType() {
                return TimerType.TTL;
            }
        });

        // The tag must match the lookup above for the duplicate check to work.
        dialog.show(fm, getString(R.string.message_timer_menu_title));

    }

    private void showMessageBORDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Same duplicate guard as the TTL dialog, using its own tag.
        Fragment prevFragment = fm.findFragmentByTag(getString(R.string.message_bor_menu_title));

        if (prevFragment != null) {
            return;
        }

        // show message timer dialog
        MessageTimerDialog dialog = new MessageTimerDialog();
        dialog.setMessageTimerDialogListener(new MessageTimerDialog.MessageTimerDialogListener() {
            @Override
            public void messageTimerSelected(long newBor) {
                // if we clicked the same value we are already set to, do nothing
                if (newBor == selectedBOR) {
                    return;
                }

                // CUSTOM_TIMER opens the custom duration dialog instead of being stored.
                if (newBor == MessageTimerDialog.CUSTOM_TIMER) {
                    // custom timer dialog
                    ExpirationDialog customTimerDialog = ExpirationDialog.newInstance();
                    customTimerDialog.setCallback(new ExpirationDialog.Callback() {
                        @Override
                        public void onValueEntered(long secondsValue) {
                            // clicked "set"
                            updateBorTTLText(secondsValue, true);
                        }

                        // The minimum is 1 second when the configured default BOR is nonzero,
                        // otherwise 0.
                        @Override
                        public long getMinimumValueSeconds() {
                            // must be at least 1 second if BOR is used, else it can be zero
                            return SelrofenConfig.INSTANCE.getDefaultBurnOnReadTTL() != 0 ? 1 : 0;
                        }

                        // The maximum is the current TTL, further capped by a nonzero profile max.
                        // For example, TTL 86400 with profile max 3600 gives 3600; a profile max
                        // of 0 leaves only the TTL cap.
                        @Override
                        public long getMaximumValueSeconds() {
                            // must not exceed TTL
                            final long maxBurnOnReadAllowed = selectedTTL;

                            // also test if burn on read has a limit
                            final long profileMaxBor = SelrofenConfig.INSTANCE.getMaxBurnOnReadTTL();

                            // get the min of either
                            return profileMaxBor != 0 ? Math.min(maxBurnOnReadAllowed, profileMaxBor) : maxBurnOnReadAllowed;
                        }

                        @Override
                        public TimerType getTimerType() {
                            return TimerType.BOR;
                        }
                    });
                    customTimerDialog.show(getFragmentManager(), ExpirationDialog.class.getSimpleName());
                    return;
                }

                // test if the BOR has restrictions on how it can relate to the set TTL
                boolean errorTestFailed = false;
                // A nonzero BOR must be strictly below a positive TTL. BOR 0 is always accepted;
                // for example, TTL 3600 rejects a BOR of 3600.
                String alertTitle = null;
                String alertMessage = null;

                // if ttl is set, and the BOR we are setting ends up being GREATER than or EQUAL to the ttl
                // then prevent that here
                if (selectedTTL > 0 && newBor != 0 && newBor >= selectedTTL) {
                    // they are trying to set an invalid value, alert user
                    errorTestFailed = true;
                    alertTitle = String.format(getString(R.string.error_message_timer_title), getString(R.string.error_message_timer_bor));
                    alertMessage = String.format(getString(R.string.error_message_timer_content),
                            getString(R.string.error_message_timer_bor),
                            getString(R.string.error_message_timer_smaller),
                            getString(R.string.error_message_timer_ttl));
                }

                // test for error condition. if not continue, else show an error.
                if (!errorTestFailed) {
                    updateBorTTLText(newBor, true);
                } else {
                    if (alertTitle != null && alertMessage != null) {
                        showAlert(alertTitle, alertMessage);
                    }
                }
            }

            @Override
            public long getCurrentValue() {
                return selectedBOR;
            }

            @Override
            public TimerType getTimerType() {
                return TimerType.BOR;
            }
        });

        dialog.show(fm, getString(R.string.message_bor_menu_title));

    }

    /*
     * Method to update the user text for the timer button and set the states for config
     */
    private void updateBorTTLText(long selectedValue, boolean isBor) {
        // This is the only place either timer changes. isBor picks which field and label update,
        // and no range checks happen here.
        if (isBor) {
            selectedBOR = selectedValue;
            updateMessageBORText();
        } else {
            selectedTTL = selectedValue;
            updateMessageTTLText();
        }
    }

    /**
     * A parent fragment implementing the listener takes precedence over the activity. With
     * neither, attaching throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCreateRoomFragmentListener) {
            mListener = (OnCreateRoomFragmentListener) context;
        }

        if (getParentFragment() != null) {
            if (getParentFragment() instanceof OnCreateRoomFragmentListener) {
                mListener = (OnCreateRoomFragmentListener) getParentFragment();
            }
        }

        if (mListener == null) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to its host.
        mListener = null;
    }

    public static CreateRoomFragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putSerializable("contactSelectMode", ContactsFragment.SelectMode.Multi);

        CreateRoomFragment fragment = new CreateRoomFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Receives the trimmed name, the untrimmed description, both timers in seconds and the
     * moderation flag.
     */
    public interface OnCreateRoomFragmentListener {
        void onReturnRoomProperties(String roomName, String description, long ttl,
                                    long bor, boolean moderationEnabled);
    }

}
