/*
 * selectedTTL and selectedBOR hold the chosen timers, and setTimer is the only code that changes
 * them after they are set to their defaults. A timer button opens MessageTimerDialog, and its
 * choice goes to onTimerSelected. That method either opens ExpirationDialog for a custom value,
 * rejects a value that breaks the order of the two timers, or stores the value. onAttach must find
 * a listener or it throws.
 */
package com.selrofen.enterprise.chat.create

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.convo.helpers.ExpirationDialog
import com.selrofen.enterprise.convo.helpers.MessageTimerDialog
import com.selrofen.enterprise.helpers.TimerType
import com.selrofen.enterprise.util.ViewUtil

/**
 * First step of creating a secure room: its name, description, message expiration and
 * burn-on-read. "Add members" hands the properties to the listener (the parent fragment, or else
 * the activity), which goes on to member selection. Unlike CreateRoomFragment, there is no
 * moderation choice: the room made is always a secure room.
 */
class CreateNewRoomFragment : BaseFragment() {

    /**
     * Receives the trimmed name, the untrimmed description, and both timers as they stand when add
     * members is tapped.
     */
    interface OnCreateRoomFragmentListener {
        fun onReturnRoomProperties(name: String, description: String, ttl: Long, bor: Long)
    }

    companion object {
        /**
         * Checked only on click, not while typing. A 60-character name puts an error on roomName,
         * and nothing is sent.
         */
        private const val ROOM_NAME_LENGTH_MAX = 54
        private const val ROOM_DESCRIPTION_LENGTH_MAX = 140
    }

    private var listener: OnCreateRoomFragmentListener? = null

    private var selectedTTL: Long = SelrofenConfig.defaultEnvelopeTTL
    private var selectedBOR: Long = SelrofenConfig.defaultBurnOnReadTTL

    private lateinit var roomName: EditText
    private lateinit var roomDescription: EditText
    private lateinit var ttlText: TextView
    private lateinit var borText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Tablets get the split layout. Both layouts must contain every ID looked up below.
        val layout = if (isTablet) R.layout.fragment_create_room_split_ui else R.layout.fragment_create_room
        val root = inflater.inflate(layout, container, false)

        roomName = root.findViewById(R.id.roomName)
        roomDescription = root.findViewById(R.id.descriptionEditText)
        ttlText = root.findViewById(R.id.expiration_text)
        borText = root.findViewById(R.id.burn_on_read_text)
        val addMembers = root.findViewById<Button>(R.id.add_members)

        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.room_create_new)
        ViewUtil.setupToolbarBack(toolbar, activity)

        // No moderation choice on this screen.
        root.findViewById<View>(R.id.enable_moderation_layout).visibility = View.GONE

        // Stays disabled until the name has a non-blank character; a name of only spaces keeps it
        // off because the text is trimmed.
        addMembers.isEnabled = false
        roomName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addMembers.isEnabled = roomName.text.toString().trim().isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        addMembers.setOnClickListener {
            val name = roomName.text.toString().trim()
            val description = roomDescription.text.toString()
            when {
                // The name limit is checked first, so when both fields are too long only the name
                // shows an error.
                name.length > ROOM_NAME_LENGTH_MAX -> roomName.error = getString(R.string.room_name_must_be_less_than_54_characters)
                description.length > ROOM_DESCRIPTION_LENGTH_MAX -> roomDescription.error = getString(R.string.room_description_must_be_less_than_140_characters)
                else -> listener?.onReturnRoomProperties(name, description, selectedTTL, selectedBOR)
            }
        }

        updateTimerTexts()
        root.findViewById<View>(R.id.messageTtlButton).setOnClickListener { showTimerDialog(TimerType.TTL) }
        root.findViewById<View>(R.id.messageBorButton).setOnClickListener { showTimerDialog(TimerType.BOR) }

        return root
    }

    private fun updateTimerTexts() {
        // A TTL of 0 or less shows not available instead of a formatted duration, while BOR is
        // always formatted.
        ttlText.text = if (selectedTTL <= 0) getString(R.string.not_available) else CoreUtils.formatTTLForLabel(context, selectedTTL, true)
        borText.text = CoreUtils.formatTTLForLabel(context, selectedBOR, true)
    }

    private fun showTimerDialog(type: TimerType) {
        val fragmentManager = requireActivity().supportFragmentManager
        val tag = getString(if (type == TimerType.BOR) R.string.message_bor_menu_title else R.string.message_timer_menu_title)
        // The dialog's tag is its title string, so a second tap while that dialog is showing opens
        // nothing.
        if (fragmentManager.findFragmentByTag(tag) != null) return

        MessageTimerDialog().apply {
            setMessageTimerDialogListener(object : MessageTimerDialog.MessageTimerDialogListener {
                override fun messageTimerSelected(selectedTimer: Long) {
                    onTimerSelected(type, selectedTimer)
                }

                // The value is read from the fragment each time the dialog asks, not when the
                // dialog was built.
                override fun getCurrentValue(): Long = if (type == TimerType.BOR) selectedBOR else selectedTTL

                override fun getTimerType(): TimerType = type
            })
        }.show(fragmentManager, tag)
    }

    private fun onTimerSelected(type: TimerType, value: Long) {
        val current = if (type == TimerType.BOR) selectedBOR else selectedTTL
        if (value == current) return

        if (value == MessageTimerDialog.CUSTOM_TIMER) {
            showCustomTimerDialog(type)
            return
        }

        // Burn-on-read must stay below the expiration.
        val invalid = if (type == TimerType.BOR) selectedTTL > 0 && value != 0L && value >= selectedTTL
        else selectedBOR > 0 && value <= selectedBOR
        // With TTL 3600, a BOR of 3600 or more is rejected and a BOR of 0 is allowed. With BOR
        // 300, a TTL of 300 or less, 0 included, is rejected. When the other timer is 0 or less,
        // the check is lifted.
        if (invalid) {
            val own = getString(if (type == TimerType.BOR) R.string.error_message_timer_bor else R.string.error_message_timer_ttl)
            val other = getString(if (type == TimerType.BOR) R.string.error_message_timer_ttl else R.string.error_message_timer_bor)
            val relation = getString(if (type == TimerType.BOR) R.string.error_message_timer_smaller else R.string.error_message_timer_larger)
            // For a BOR error the content is filled with the BOR label, smaller and the TTL label.
            // A TTL error swaps the labels and uses larger.
            showAlert(String.format(getString(R.string.error_message_timer_title), own),
                    String.format(getString(R.string.error_message_timer_content), own, relation, other))
            return
        }
        setTimer(type, value)
    }

    /**
     * Custom values go straight to setTimer without onTimerSelected's order check. The only limits
     * handed over are the minimum and maximum below.
     */
    private fun showCustomTimerDialog(type: TimerType) {
        ExpirationDialog.newInstance().apply {
            setCallback(object : ExpirationDialog.Callback {
                override fun onValueEntered(secondsValue: Long) {
                    setTimer(type, secondsValue)
                }

                // For BOR the minimum is 1 when the configured default is non-zero, otherwise 0.
                // For TTL it is at least 60 seconds and never below the current BOR; for example,
                // BOR 300 gives 300.
                override fun getMinimumValueSeconds(): Long =
                        if (type == TimerType.BOR) (if (SelrofenConfig.defaultBurnOnReadTTL != 0L) 1 else 0)
                        else Math.max(60, selectedBOR)

                // The BOR maximum is the current TTL, or the configured maximum TTL when none is
                // set. It is further capped by the profile's BOR maximum when that is non-zero;
                // for example, TTL 3600 and a profile maximum of 600 give 600.
                override fun getMaximumValueSeconds(): Long =
                        if (type == TimerType.BOR) {
                            val profileMaxBor = SelrofenConfig.maxBurnOnReadTTL
                            val ttlLimit = if (selectedTTL > 0) selectedTTL else SelrofenConfig.maxEnvelopeTTL
                            if (profileMaxBor != 0L) Math.min(ttlLimit, profileMaxBor) else ttlLimit
                        } else SelrofenConfig.maxEnvelopeTTL

                override fun getTimerType(): TimerType = type
            })
        }.show(requireFragmentManager(), ExpirationDialog::class.java.simpleName)
    }

    /**
     * Both labels are refreshed on every write, so they always show the stored values.
     */
    private fun setTimer(type: TimerType, value: Long) {
        if (type == TimerType.BOR) selectedBOR = value else selectedTTL = value
        updateTimerTexts()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is preferred over the activity. If neither implements the interface,
        // attaching throws ClassCastException.
        listener = (parentFragment as? OnCreateRoomFragmentListener) ?: (context as? OnCreateRoomFragmentListener)
                ?: throw ClassCastException("$context must implement OnCreateRoomFragmentListener")
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a click after detaching sends nothing.
        listener = null
    }
}
