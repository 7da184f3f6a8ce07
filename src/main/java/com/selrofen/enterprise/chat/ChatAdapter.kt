/*
 * Binds chat message rows. A general message adapter is extended with a table of per-type delegate
 * adapters, and its bind hooks are overridden to style each row from its MessageModel. Most hooks
 * first check a supports flag on the holder, then set the bubble background and width, the sender
 * header, the send and read state, the timestamp and expiry, the error banner, the options button,
 * the star and the reaction chips. Adapter-wide state shared across rows includes searchMessageID
 * and the two stacks of detached reaction views. bindMessageReactions fills those stacks, and the
 * two fetch methods draw from them before inflating new views.
 */
package com.selrofen.enterprise.chat

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.iterator
import androidx.core.widget.ContentLoadingProgressBar

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.adapter.delegates.CallMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.ControlMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.DateHeaderAdapter
import com.selrofen.enterprise.messages.adapter.delegates.DecryptionErrorControlMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.DecryptionErrorMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.DecryptionErrorVerificationMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.FileMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.LocationMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.PhotoMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.RoomHeaderAdapter
import com.selrofen.enterprise.messages.adapter.delegates.SafeAdapter
import com.selrofen.enterprise.messages.adapter.delegates.ScreenshotMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.TextMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.VerificationMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.VoiceMemoAdapter
import com.selrofen.enterprise.messages.errors.MessageErrorDetailActivity
import com.selrofen.enterprise.messages.model.FailState
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.LocationMessageModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.getUploadErrorDeviceType
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.model.RoomHeaderModel
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.model.VoiceMemoModel
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.applyPresence
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.files.FileManager
import com.selrofen.markdown.MarkdownConfiguration
import com.selrofen.markdown.MarkdownRenderer
import com.selrofen.status.UserPresence

import java.util.Stack
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.leftPadding

import timber.log.Timber

/**
 * Most overrides return without touching the row when the holder's matching supports flag is
 * false. Holders lacking a part therefore keep whatever that part's views already show.
 */
open class ChatAdapter(context: Context, messageInteractor: MessageInteractor, fileManager: FileManager) : MessageAdapter(context, messageInteractor, fileManager) {
    companion object {
        /**
         * View-type id that getViewType returns for RoomHeaderModel items and that init maps to
         * RoomHeaderAdapter. It shares one key table with the base class's TYPE_ constants, so it
         * has to differ from them.
         */
        const val TYPE_ROOM_HEADER = 10

        /**
         * Fractions of the parent width used as matchConstraintPercentWidth when stretch-to-fit is
         * off. On a 1000px-wide phone row a bubble can reach 860px, and on a tablet 560px.
         */
        const val MESSAGE_DEFAULT_WRAP_PERCENTAGE_TABLET = 0.56f
        const val MESSAGE_DEFAULT_WRAP_PERCENTAGE_PHONE = 0.86f

        /**
         * Marks the trailing add-reaction button inside a reactions layout. Reaction chips are
         * tagged "messageID::identifier" instead, and this tag is the only test the code uses to
         * tell the two kinds apart when reusing or scrapping children.
         */
        const val ADD_REACTION_TAG = "AddReaction-TAG"

        /**
         * Length budget for reaction tooltip text. The first name is cut at 80 - 6 = 74 characters
         * so that room remains for a "...+N" suffix.
         */
        const val MAX_REACTION_TOOLTIP_CHARACTERS = 80
    }

    /**
     * Message to outline as a search hit. bindMessageLayout resets it to null one second after
     * drawing that outline and rebinds the row, so the outline is temporary.
     */
    var searchMessageID : String? = null

    private val unsentText = context.getString(R.string.msg_unsent_caps)
    private val isTablet = context.resources.getBoolean(R.bool.isTablet)
    private val ttlWarningColor = ContextCompat.getColor(context, R.color.ttl_caution_color)
    private val ttlCriticalColor = ContextCompat.getColor(context, R.color.ttl_critical_color)
    /**
     * Spacing values computed once from the constructor context and reused as paddings and margins
     * in bindMessageSender.
     */
    private val value4dp = ContextUtils.toDp(context, 4)
    private val value8dp = ContextUtils.toDp(context, 8)
    private val value12dp = ContextUtils.toDp(context, 12)
    private val value16dp = ContextUtils.toDp(context, 16)
    private val value32dp = ContextUtils.toDp(context, 32)

    /**
     * Detached views waiting for reuse. bindMessageReactions pushes removed children here, and
     * fetchItemReactionView and fetchAddNewReactionView pop from them before inflating. Because
     * these are stacks, the most recently scrapped view is reused first.
     */
    private val reactionViewPool = Stack<View>()
    private val addReactionViewPool = Stack<View>()

    /**
     * Joining word placed before the last name in a tooltip. Its length is also counted in the fit
     * check in getReactionToolTip.
     */
    private val tooltipParticalAnd by lazy { context.getString(R.string.tooltip_and) }
    /**
     * Built once with two theme colours and handed only to TextMessageAdapter, so all text rows
     * share one renderer.
     */
    private val markdownRenderer = MarkdownRenderer(MarkdownConfiguration(
            ViewUtil.getAttributeColor(context, R.attr.primary_7),
            ViewUtil.getAttributeColor(context, R.attr.utility_1)))

    /**
     * Each addAdapter call pairs a view-type constant with the delegate that creates and binds
     * rows of that type. getViewType must return one of these keys for every item.
     */
    init {
        addAdapter(TYPE_UNKNOWN, SafeAdapter(this))
        addAdapter(TYPE_ROOM_HEADER, RoomHeaderAdapter(this))
        addAdapter(TYPE_DECRYPTION_ERROR, DecryptionErrorMessageAdapter(this))
        addAdapter(TYPE_DECRYPTION_ERROR_CONTROL, DecryptionErrorControlMessageAdapter(this, context))
        addAdapter(TYPE_DECRYPTION_ERROR_VERIFICATION, DecryptionErrorVerificationMessageAdapter(this, context))
        addAdapter(TYPE_DATE_HEADER, DateHeaderAdapter(this))
        addAdapter(TYPE_TEXT, TextMessageAdapter(this, context, messageInteractor, fileManager, markdownRenderer))
        addAdapter(TYPE_FILE, FileMessageAdapter(this, context, fileManager))
        addAdapter(TYPE_PHOTO, PhotoMessageAdapter(this, context, fileManager))
        addAdapter(TYPE_VOICE_MEMO, VoiceMemoAdapter(this, context, fileManager))
        addAdapter(TYPE_CALL, CallMessageAdapter(this, context, messageInteractor))
        addAdapter(TYPE_CONTROL, ControlMessageAdapter(this, context, messageInteractor))
        addAdapter(TYPE_VERIFICATION, VerificationMessageAdapter(this))
        addAdapter(TYPE_LOCATION, LocationMessageAdapter(this, context))
        addAdapter(TYPE_SCREENSHOT, ScreenshotMessageAdapter(this, context))

    }

    /**
     * RoomHeaderModel is tested first. Every other item is typed by the base class.
     */
    override fun getViewType(item: Any): Int {
        return if (item is RoomHeaderModel) {
            TYPE_ROOM_HEADER
        } else {
            super.getViewType(item)
        }
    }

    /**
     * Acts only when the container sits in a ConstraintLayout. Stretch mode uses a centred
     * MATCH_PARENT width. Wrap mode uses MATCH_CONSTRAINT with a percent width, where bias 0 pins
     * inbox messages to the start and bias 1 pins outgoing ones to the end. constrainedWidth keeps
     * wide content inside the constraints in both modes.
     */
    private fun updateMessageLayout(holder: MessageViewHolder, item: MessageModel) {
        if (holder.messageContainer.layoutParams is ConstraintLayout.LayoutParams) {
            val params = holder.messageContainer.layoutParams as ConstraintLayout.LayoutParams
            params.constrainedWidth = true
            // The preference is read on every bind, so a change takes effect as rows are rebound.
            if (PreferenceUtil.enableStretchToFitMessages(context)) {
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.horizontalBias = 0.5f
                params.matchConstraintPercentWidth = 0.0f
            } else {
                params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                params.horizontalBias = if (item.inbox) 0f else 1f
                params.matchConstraintPercentWidth = if (isTablet) MESSAGE_DEFAULT_WRAP_PERCENTAGE_TABLET else MESSAGE_DEFAULT_WRAP_PERCENTAGE_PHONE
            }
        }
    }

    /**
     * Backgrounds are chosen in priority order: selected, then search or highlight hit, then
     * mention, then screenshot photo, then plain. For example, a selected message that is also the
     * search hit shows only the selected outline, and no reset is scheduled for it.
     */
    override fun bindMessageLayout(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsBubbleLayout) {
            updateMessageLayout(holder, item)

            if (selectedMessages.contains(item)) {
                holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_selected)
            } else if (searchMessageID == item.messageID || highlightMessageID == item.messageID) {
                if (item.inbox) {
                    holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_searched_sender)
                } else {
                    holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_searched_user)
                }

                // The no-argument Handler posts to the current thread's Looper. When it fires, the
                // adapter position is read from the holder at that moment. Only searchMessageID is
                // reset here.
                Handler().postDelayed({
                    searchMessageID = null
                    notifyItemChanged(holder.adapterPosition)
                }, 1000)
            } else if (highlightMentionMessageID == item.messageID) {
                if (item.inbox) {
                    holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_mentioned_sender)
                } else {
                    holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_mentioned_user)
                }
            } else if (item is PhotoMessageModel && item.metaData.isScreenshot) {
                // message has been screenshotted
                if (item.inbox) {
                    holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_screenshot_sender)
                } else {
                    holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_screenshot_user)
                }
            } else {
                if (item.inbox) {
                    holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_sender)
                } else {
                    holder.messageContainer.setBackgroundResource(R.drawable.msg_stroked_border_user)
                }
            }
        }

        // Sits outside the bubble check, so any holder with this view gets it. The label is shown
        // only inside MessageErrorDetailActivity and only when getUploadErrorDeviceType returns a
        // value. Otherwise the text is cleared so a recycled row shows nothing stale.
        holder.deviceSourceTextView?.apply {
            val deviceType = item.getUploadErrorDeviceType(context)
            visible = context is MessageErrorDetailActivity && deviceType != null
            text = if (deviceType != null) context.getString(R.string.message_device_source_text, deviceType) else null
        }
    }

    /**
     * The date container is always hidden here, although the date text is still filled in.
     */
    override fun bindMessageDate(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsDateHeader) {
            holder.dateContainer?.visibility = View.GONE
            holder.date?.text = item.date
        }
    }

    /**
     * Requires holders that support sender info to provide senderContainer, senderAvatarContainer
     * and senderNameContainer, because these are dereferenced with !! below.
     */
    override fun bindMessageSender(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsSenderInfo) {
            holder.senderName?.text = item.senderName
            holder.senderName?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            holder.senderName?.setTextColor(ViewUtil.getAttributeColor(context, R.attr.chat_bubble_text_color))
            holder.senderBotLabel?.visible = item.senderIsBot
            holder.senderBotIcon?.visible = false

            // Inbox rows show the sender's status and hide the icon when that status is OFFLINE.
            // Outgoing rows show ONLINE when presenceEnabled is set and are hidden otherwise.
            holder.senderPresenceIcon?.apply {
                if (item.inbox) {
                    applyPresence(item.senderPresenceStatus)
                    visibility = if (item.senderPresenceStatus == UserPresence.OFFLINE) View.GONE else View.VISIBLE
                } else {
                    if (presenceEnabled) {
                        applyPresence(UserPresence.ONLINE)
                        visibility = View.VISIBLE
                    } else {
                        applyPresence(UserPresence.OFFLINE)
                        visibility = View.GONE
                    }
                }
            }

            holder.senderVerifiedIcon?.visibility = if (item.senderIsVerified) View.VISIBLE else View.GONE

            // The avatar's user is looked up by the sender's server id hash.
            ViewUtil.setupProfileImageView(context, ContextUtils.getFragmentManager(context), holder.senderAvatar, holder.senderDeletedIcon, SelrofenUser.getUserWithServerIDHash(item.senderIDHash))

            val senderContainer = holder.senderContainer!!
            // Outgoing rows get 8dp of left padding and inbox rows 32dp. The extra space on inbox
            // rows holds the avatar, which is pulled left by a negative margin further down.
            if (!item.inbox) {
                senderContainer.setPadding(value8dp, senderContainer.paddingTop, senderContainer.paddingRight, senderContainer.paddingBottom)
            } else {
                senderContainer.setPadding(value32dp, senderContainer.paddingTop, senderContainer.paddingRight, senderContainer.paddingBottom)
            }

            // Photo, file, voice memo and location rows keep their own content padding.
            if (item !is PhotoMessageModel && item !is FileMessageModel && item !is VoiceMemoModel && item !is LocationMessageModel) {
                // Inbox rows in wrap mode also get 8dp of right padding. In stretch mode, and on
                // outgoing rows, the existing right padding is kept.
                if (!PreferenceUtil.enableStretchToFitMessages(holder.messageContent.context) && item.inbox) {
                    holder.messageContent.setPadding(value32dp, holder.messageContent.paddingTop, value8dp, holder.messageContent.paddingBottom)
                } else if (item.inbox) {
                    holder.messageContent.setPadding(value32dp, holder.messageContent.paddingTop, holder.messageContent.paddingRight, holder.messageContent.paddingBottom)
                } else {
                    holder.messageContent.setPadding(value8dp, holder.messageContent.paddingTop, holder.messageContent.paddingRight, holder.messageContent.paddingBottom)
                }
            }

            // With a visible header, the row gets 12dp of top padding and the sender container a
            // -16dp top margin, so the header overlaps the top of the bubble.
            if (item.senderVisible) {
                holder.itemView.setPadding(holder.itemView.paddingLeft, value12dp, holder.itemView.paddingRight, holder.itemView.paddingBottom)

                val containerParams = holder.senderContainer!!.layoutParams as LinearLayout.LayoutParams
                containerParams.topMargin = -value16dp

                val params = holder.senderAvatarContainer!!.layoutParams as RelativeLayout.LayoutParams
                // Outgoing rows put the avatar at the right edge with a -12dp right margin. Inbox
                // rows put it at the left edge with a -(32dp + 12dp) = -44dp left margin.
                if (!item.inbox) {
                    params.leftMargin = 0
                    params.rightMargin = -value12dp
                    // LayoutParams survive recycling, so the opposite rule is removed each time.
                    // Otherwise a reused holder could keep both left and right parent alignment.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                } else {
                    params.leftMargin = -(value32dp + value12dp)
                    params.rightMargin = 0
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }

                // The name sits to the left of the avatar only on outgoing rows. The rule is
                // removed for inbox rows so that a recycled holder drops it.
                val nameParams = holder.senderNameContainer!!.layoutParams as RelativeLayout.LayoutParams
                if (!item.inbox) {
                    nameParams.addRule(RelativeLayout.LEFT_OF, R.id.userAvatarContainer)
                } else {
                    nameParams.removeRule(RelativeLayout.LEFT_OF)
                }

                holder.senderContainer?.visibility = View.VISIBLE
            } else {
                // Without a header the row gets only 4dp of top padding, and the sender container
                // is removed from layout.
                holder.itemView.setPadding(holder.itemView.paddingLeft, value4dp, holder.itemView.paddingRight, holder.itemView.paddingBottom)
                holder.senderContainer?.visibility = View.GONE
            }
        }
    }

    /**
     * SENT shows the tick only for outgoing rows with no failState. SENDING shows the spinner
     * instead. SAVED and FAILED hide both. Any other state leaves both views as they were.
     */
    override fun bindMessageSentState(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsSentState) {
            when (item.sendState) {
                SendState.SENT -> {
                    holder.sendState.visible = !item.inbox && item.failState == null
                    holder.sendProgress.visible = false
                }

                SendState.SENDING -> {
                    holder.sendState.visible = false

                    // The spinner is set visible only when it is not already visible.
                    if (!holder.sendProgress.visible) {
                        holder.sendProgress.visible = true
                    }
                }

                SendState.SAVED -> {
                    holder.sendState.visible = false
                    holder.sendProgress.visible = false
                }

                SendState.FAILED -> {
                    holder.sendState.visible = false
                    holder.sendProgress.visible = false
                }

                else -> {}
            }
        }
    }

    /**
     * INVISIBLE rather than GONE hides content while keeping its space, so a locked bubble keeps
     * the size of its content.
     */
    override fun bindMessageReadState(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsUnlocking) {
            // autoUnlock treats every message as read. A restricted message still stays covered by
            // the lock, showing the feature-disabled text instead of the unlock prompt.
            if (item.readState == ReadState.READ || autoUnlock) {
                if (item.isRestricted) {
                    for (v in holder.messageContent.iterator()) {
                        v.visibility = View.INVISIBLE
                    }
                    holder.readLock?.visible = true
                    holder.lockText?.text = context.getString(R.string.permissions_feature_disabled_message)
                } else {
                    for (v in holder.messageContent.iterator()) {
                        v.visibility = View.VISIBLE
                    }

                    holder.readLock?.visible = false
                }

                // Drops any unlock listener a recycled holder may carry from an earlier unread
                // message.
                holder.readLock?.setOnClickListener(null)
            } else if (item.readState == ReadState.UNREAD) {
                for (v in holder.messageContent.iterator()) {
                    v.visibility = View.INVISIBLE
                }

                holder.readLock?.visible = true
                holder.lockText?.text = context.getString(R.string.msg_click_to_unlock)

                // Tapping the lock hands the message to the interactor. The row changes only when
                // it is later rebound with the new read state.
                holder.readLock?.setOnClickListener {
                    messageInteractor.readMessage(item)
                }
            }
        }
    }

    override fun bindMessageTimestamp(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsTimestamp) {
            // The time is hidden for failed sends and decryption errors, except inside
            // MessageErrorDetailActivity, where it always shows.
            if (context is MessageErrorDetailActivity ||
                    (item.sendState != SendState.FAILED && item.failState != FailState.DecryptionError)) {

                val timestampBuilder = StringBuilder()

                // Builds the text as an optional edited label and a space, then the time, then " |
                // " when an expiry exists. For example, an edited message sent at 14:05 that
                // expires becomes "<edited label> 2:05 PM | ", and the separator leads into the
                // expirationTime view.
                if (item.isContentEdited) {
                    timestampBuilder.append(context.getString(R.string.message_edited_label))
                    timestampBuilder.append(" ")
                }

                // item.timestamp is treated as seconds and formatted as a 12-hour clock with an
                // AM/PM marker.
                val formattedTimestamp = SelrofenEnterpriseUtil.formatTimestamp(item.timestamp, TimeUnit.SECONDS, "h:mm a")
                timestampBuilder.append(formattedTimestamp)

                if (item.expirationTimestamp > 0) {
                    timestampBuilder.append(" | ")
                }

                holder.sendTime.text = timestampBuilder.toString()
            } else {
                holder.sendTime.text = null
            }
        }
    }

    /**
     * Uses the same failed-send and decryption-error test as bindMessageTimestamp but has no
     * detail-activity exception, so expiry is hidden in those cases even on that screen.
     */
    override fun bindMessageExpiration(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsTimestamp) {
            if (item.sendState != SendState.FAILED && item.failState != FailState.DecryptionError) {
                // The remaining time is the expiry minus the app clock's current time. For
                // example, an expiry of 1000 at a current time of 400 passes 600. The two colours
                // are handed to formatTTL for its caution and critical levels.
                holder.expirationTime.text = SelrofenEnterpriseUtil.formatTTL(
                        item.expirationTimestamp - App.appContext.appClock.currentTime,
                        ttlWarningColor, ttlCriticalColor, false)
                holder.expirationTime.visibility = View.VISIBLE
            } else {
                holder.expirationTime.text = null
                holder.expirationTime.visibility = View.GONE
            }
        }
    }

    /**
     * Wires one of two click targets. With fullView the whole bubble is clickable and its ripple
     * is tinted with the highlight colour; without it only the error banner is clickable. Calling
     * with only the holder clears both targets. Inside MessageErrorDetailActivity both are always
     * cleared and nothing is attached.
     */
    private fun bindMessageErrorClick(
        holder: MessageViewHolder,
        fullView: Boolean = false,
        clickListener: View.OnClickListener? = null
    ) {
        // The banner is cleared unless it is about to get the listener. This happens when there is
        // no listener or when the bubble takes the click instead.
        if (clickListener == null || fullView || context is MessageErrorDetailActivity) {
            holder.errorLayout.setOnClickListener(null)
            holder.errorLayout.isClickable = false
        }

        // The bubble is cleared unless it takes the listener. Setting the ripple colour to 0
        // (transparent) stops an unclickable bubble from showing press feedback.
        if (clickListener == null || !fullView || context is MessageErrorDetailActivity) {
            holder.messageContainer.setOnClickListener(null)
            holder.messageContainer.isClickable = false
            (holder.messageContainer.background as? RippleDrawable)?.setColor(ColorStateList.valueOf(0))
        }

        // setOnClickListener also makes the view clickable, so no separate isClickable = true is
        // needed.
        if (clickListener != null && context !is MessageErrorDetailActivity) {
            if (fullView) {
                val color = ViewUtil.getAttributeColor(context, android.R.attr.colorControlHighlight)

                holder.messageContainer.setOnClickListener(clickListener)
                (holder.messageContainer.background as? RippleDrawable)?.setColor(ColorStateList.valueOf(color))
            } else {
                holder.errorLayout.setOnClickListener(clickListener)
            }
        }
    }

    /**
     * Shows a tap-for-details banner for failed messages and chooses what a tap on the bubble
     * does. Every branch calls bindMessageErrorClick, so a recycled holder never keeps an earlier
     * listener.
     */
    override fun bindMessageErrorView(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsErrors) {
            // The banner stays hidden in the detail activity, while sending, and when there is
            // neither a failState nor a FAILED send state. For example, FAILED with a null
            // failState falls through to the generic send-failed text and opens the detail screen.
            if (context is MessageErrorDetailActivity ||
                    (item.sendState == SendState.SENDING || (item.failState == null && item.sendState != SendState.FAILED))) {
                holder.errorLayout.visibility = View.GONE
                bindMessageErrorClick(holder)
            } else {
                // The text used by the final branch: SkippedUserError and DecryptionError each
                // have their own wording, and every other state uses the send-failed text.
                val messageStringRes = when (item.failState) {
                    FailState.SkippedUserError -> R.string.msg_tap_for_info
                    FailState.DecryptionError -> R.string.msg_message_failed_tap_for_info
                    else -> R.string.msg_send_failed_tap_for_info
                }

                // RetryError resends on tap. SuspendedError shows an alert. Any other state opens
                // MessageErrorDetailActivity for item.id.
                when (item.failState) {
                    FailState.RetryError -> {
                        holder.messageErrorText.setText(R.string.msg_send_failed_tap_to_retry)
                        holder.messageErrorText.setTextColor(ViewUtil.getAttributeColor(context, R.attr.chat_bubble_time_tint))
                        holder.errorLayout.visibility = View.VISIBLE

                        bindMessageErrorClick(holder, fullView = true, clickListener = View.OnClickListener {
                            if (context !is MessageErrorDetailActivity) {
                                messageInteractor.resendMessage(item)
                            }
                        })
                    }

                    FailState.SuspendedError -> {
                        holder.messageErrorText.setText(R.string.msg_send_failed_tap_for_info)
                        holder.messageErrorText.setTextColor(ViewUtil.getAttributeColor(context, R.attr.chat_bubble_time_tint))
                        holder.errorLayout.visibility = View.VISIBLE

                        bindMessageErrorClick(holder, fullView = true, clickListener = View.OnClickListener {
                            // The alert is shown only when the context is a BaseActivity, because
                            // showAlert is called on that type.
                            if (context is BaseActivity && context !is MessageErrorDetailActivity) {
                                context.showAlert("", context.getString(R.string.error_message_failed_due_suspension), true, context.getString(R.string.dialog_button_ok), DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                })
                            }
                        })
                    }

                    else -> {
                        holder.messageErrorText.setText(messageStringRes)
                        holder.messageErrorText.setTextColor(ViewUtil.getAttributeColor(context, R.attr.chat_bubble_time_tint))
                        holder.errorLayout.visibility = View.VISIBLE

                        bindMessageErrorClick(holder, fullView = true, clickListener = View.OnClickListener {
                            if (context !is MessageErrorDetailActivity) {
                                MessageErrorDetailActivity.start(context, item.id)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * The options button is shown only if at least one action applies. For example, an outgoing
     * text in SAVED state can be resent, so the button shows. A FAILED screenshot photo hides it
     * even when it could be deleted.
     */
    override fun bindMessageOptionsLayout(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsMoreOptions) {
            // The visible = true set on the button just below is overwritten by canSelect at the
            // end of this branch.
            holder.optionsLayout?.visible = false

            holder.optionsButtonLayout?.visible = true
            holder.optionsButtonLayout?.setOnClickListener {
                messageInteractor.showMessageOptions(it, holder, item)
            }


            // Reacting also needs the message to be read, so a locked unread message offers no
            // reactions.
            val canReact = holder.supportsReactions &&
                    item.sendState == SendState.SENT &&
                    item.readState == ReadState.READ

            val canStar = holder.supportsStar && item.sendState == SendState.SENT

            // Pinning also needs moderator rights and files enabled in SelrofenConfig.
            val canPin = holder.supportsPin && item.sendState == SendState.SENT &&
                    item.isModerator && SelrofenConfig.areFilesEnabled()

            val canReply = holder.supportsReply && item.sendState == SendState.SENT

            // Resend and recall apply only to outgoing messages and never to screenshot photos.
            // Resend needs SAVED or FAILED, and recall needs SENT.
            val canResend = holder.supportsResend &&
                    !item.inbox && (item.sendState == SendState.SAVED || item.sendState == SendState.FAILED) &&
                    (item !is PhotoMessageModel || !item.metaData.isScreenshot)

            val canRecall = holder.supportsRecall &&
                    !item.inbox && item.sendState == SendState.SENT &&
                    (item !is PhotoMessageModel || !item.metaData.isScreenshot)

            val canDelete = holder.supportsDelete &&
                    item.sendState != SendState.SENDING

            // A failed screenshot photo suppresses the button regardless of the other flags.
            val isScreenshot = item is PhotoMessageModel && item.metaData.isScreenshot &&
                    item.sendState == SendState.FAILED

            val canSelect = (canReact || canStar || canPin || canReply || canResend || canRecall || canDelete) && !isScreenshot

            holder.optionsButtonLayout?.visible = canSelect
        } else {
            holder.optionsButtonLayout?.visible = false
        }
    }

    override fun bindMessageStarState(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsStar) {
            holder.messageStarIcon?.visible = item.isStarred
        }
    }

    /**
     * Holders without a reactions layout are skipped entirely. The layout's children are reaction
     * chips followed by one add button as its last child.
     */
    override fun bindMessageReactions(holder: MessageViewHolder, item: MessageModel) {
        val reactionLayout = holder.reactionsLayout ?: return

        // A locked unread message, or one with no reactions, hides the layout and strips it of all
        // children. Each child goes to the pool that matches its tag, with its tooltip cleared
        // first.
        if ((holder.supportsUnlocking && !autoUnlock && item.readState == ReadState.UNREAD) || item.reactions.isEmpty()) {
            reactionLayout.visible = false
            while (reactionLayout.childCount > 0) {
                val view = reactionLayout.getChildAt(0)
                reactionLayout.removeView(view)
                if (view.tag != ADD_REACTION_TAG) {
                    TooltipCompat.setTooltipText(view, null)
                    reactionViewPool.push(view)
                    Timber.d("Scrapped an ItemReactionView into the recyclePool: ${reactionViewPool.size}")
                } else {
                    addReactionViewPool.push(view)
                    Timber.d("Scrapped an AddReactionView into the recyclePool: ${addReactionViewPool.size}")
                }
            }
            return
        }

        // Without an active session the hash is null, so no chip is marked as the current user's.
        val currentUser = App.appContext.sessionManager.activeSession?.user
        val currentUserServerIdHash = currentUser?.serverIdHash

        val inflater = LayoutInflater.from(context)

        // isInbox is true when the sender's hash equals the current user's. Such rows get 4dp of
        // left padding and all others 30dp.
        val isInbox = item.senderIDHash == currentUserServerIdHash
        reactionLayout.visible = true
        reactionLayout.leftPadding = if (isInbox) ContextUtils.toDp(reactionLayout.context, 4) else ContextUtils.toDp(reactionLayout.context, 30)

        // Fill content
        item.reactions.forEachIndexed { index, data ->
            fetchItemReactionView(reactionLayout, inflater, index).apply {
                // Every property below is rewritten on each bind, because reused and pooled chips
                // still carry the previous message's tag, state, listener and texts.
                tag = "${item.messageID}::${data.identifier}"
                // Selected when the current user's hash is among the reaction's user keys. The
                // count label below uses the same test.
                isSelected = data.users.any { it.key == currentUserServerIdHash }
                isEnabled = !data.loading
                setOnClickListener { messageInteractor.updateReaction(item.messageID, data.identifier) }
                // Tooltip names are the map's values sorted. While a reaction is loading, the chip
                // is disabled and a progress bar replaces the count.
                TooltipCompat.setTooltipText(this, getReactionToolTip(data.users.values.sorted()))

                // Add icon to Reaction Layout
                findViewById<TextView>(R.id.reactionIconTextView).text = data.identifier.toString()

                // Add data to Reaction Layout
                findViewById<TextView>(R.id.reactionTextView).apply {
                    text = data.users.size.toString()
                    isSelected = data.users.any { it.key == currentUserServerIdHash }
                    visibility = if (data.loading) View.INVISIBLE else View.VISIBLE
                }

                findViewById<ContentLoadingProgressBar>(R.id.reactionProgressBar).apply {
                    visibility = if (data.loading) View.VISIBLE else View.GONE
                }
            }
        }

        // Clear previous leftover views
        if (reactionLayout.childCount >= item.reactions.size) {
            (item.reactions.size..reactionLayout.childCount).mapNotNull {
                // Indices run from reactions.size up to childCount inclusive. The last index has
                // no child, so getChildAt returns null and mapNotNull drops it, and the add button
                // is skipped by its tag. For example, 3 old chips plus the add button with 1 new
                // reaction gives indices 1..4, removing two chips. The list is built before any
                // removal, so the indices stay valid.
                reactionLayout.getChildAt(it)?.takeIf { it.tag != ADD_REACTION_TAG }
            }.forEach {
                reactionLayout.removeView(it)
                reactionViewPool.push(it)
                TooltipCompat.setTooltipText(it, null)
                Timber.d("Scrapped an ItemReactionView into the recyclePool: ${reactionViewPool.size}")
            }
        }

        // Always called last, so the add button ends up as the final child. Its listener is
        // replaced on every bind.
        fetchAddNewReactionView(reactionLayout, inflater).setOnClickListener {
            messageInteractor.showMessageReactionOptions(it, holder, item)
        }
    }

    /**
     * Returns null when there are no users. Otherwise the names are joined with ", " and the last
     * one with the joining word, stopping early with a "...+N" count once the 80-character budget
     * is hit.
     */
    private fun getReactionToolTip(users: List<String>): CharSequence? {
        if (users.isEmpty()) {
            return null
        }

        val reactionTooltip = SpannableStringBuilder()
        var handled = false
        var i = 0
        while (i < users.size && !handled) {
            val user = users[i]
            val isLast = i == users.size - 1

            // Trace for ["Ann", "Bob", "Cy"]: "Ann", then ", Bob" because 5 + 3 <= 80, then "
            // <and> Cy", giving "Ann, Bob <and> Cy".
            if (i == 0) {
                // If user name is too long, then truncate.
                if (user.length > MAX_REACTION_TOOLTIP_CHARACTERS - 6 && users.size > 1) {
                    // Used only when there is more than one user. The first 74 characters are kept
                    // and then "...+N" with N = size - 1; a single user's name is never cut.
                    reactionTooltip.append(
                            user.subSequence(0, MAX_REACTION_TOOLTIP_CHARACTERS - 6))
                    reactionTooltip.append("...+${users.size - i - 1}")
                    handled = true
                } else {
                    reactionTooltip.append(user)
                }
            } else {
                // Middle names append ", " first. If the name would then push the length past 80,
                // "...+(size - i)" counts this user and all later ones; for example, 5 users
                // overflowing at i = 2 give "...+3".
                if (!isLast) {
                    reactionTooltip.append(", ")
                    if (reactionTooltip.length + user.length <= MAX_REACTION_TOOLTIP_CHARACTERS) {
                        reactionTooltip.append(user)
                    } else {
                        reactionTooltip.append("...+${users.size - i}")
                        handled = true
                    }
                } else {
                    // The fit check counts the joining word, its two spaces and at most five
                    // characters of the last name. A long last name can therefore still be
                    // appended in full.
                    if (reactionTooltip.length + (tooltipParticalAnd.length + 2 + Math.min(5, user.length)) <= MAX_REACTION_TOOLTIP_CHARACTERS) {
                        reactionTooltip.append(" $tooltipParticalAnd ")
                        reactionTooltip.append(user)
                    } else {
                        // When the last name does not fit, it is replaced by a count of one.
                        reactionTooltip.append(", ...+1")
                        handled = true
                    }
                }
            }
            i++
        }
        return reactionTooltip
    }

    /**
     * Returning a view to use as an ItemReactionView.
     *
     * First try to return the recycled view.
     * If don't have a recycled view, then create and return a new one.
     *
     * @param parent
     * @param inflater
     * @param index: the index where the view should display at.
     * @return a new or recycled view.
     */
    private fun fetchItemReactionView(
        parent: ViewGroup,
        inflater: LayoutInflater,
        index: Int
    ): View {
        // The child at index is reused unless it is the add button. In that case a chip is
        // inserted at index and pushes the button right, so the button stays last.
        if (parent.childCount > 0 && parent.childCount > index) {
            parent.getChildAt(index).let {
                if (it.tag != ADD_REACTION_TAG) {
                    Timber.d("Found previous ItemReactionView: $index")
                    return it
                }
            }
        }

        // A pooled view is inserted at the requested index, and so is a freshly inflated one.
        if (reactionViewPool.isNotEmpty()) {
            return reactionViewPool.pop().also {
                Timber.d("Used an ItemReactionView from the recyclePool: ${reactionViewPool.size}")
                parent.addView(it, index)
            }
        }

        Timber.d("Creating a new ItemReactionView: $index")
        return inflater.inflate(R.layout.item_reaction_message_icon, parent, false).also {
            parent.addView(it, index)
        }
    }

    private fun fetchAddNewReactionView(parent: ViewGroup, inflater: LayoutInflater): View {
        // The existing last child is reused if it carries the tag. Pooled and inflated buttons are
        // appended at the end and re-tagged.
        if (parent.childCount > 0) {
            parent.getChildAt(parent.childCount - 1).let {
                if (it.tag == ADD_REACTION_TAG) {
                    Timber.d("Found previous addReactionView")
                    return it
                }
            }
        }

        if (addReactionViewPool.isNotEmpty()) {
            Timber.d("Used an addReactionView from the recyclePool: ${addReactionViewPool.size - 1}")
            return addReactionViewPool.pop().apply {
                tag = ADD_REACTION_TAG
                parent.addView(this)
            }
        }

        Timber.d("Created a new AddReactionView")
        return inflater.inflate(R.layout.item_reaction_message_add, parent, false).apply {
            tag = ADD_REACTION_TAG
            parent.addView(this)
        }
    }
}
