/*
 * Holds typed references to the views of the fragment_base_conversation_new layout, so callers
 * reach them as fields instead of repeated id lookups. Both inflate overloads end in bind, and
 * bind is the only code that builds an instance. It looks up each required id below the root view,
 * wraps each included sub-layout in its own binding class, and passes everything to the private
 * constructor. If any lookup returns null, bind throws instead of returning, so every binding that
 * exists has all of its fields set. The root must be a CoordinatorLayout, since bind casts it.
 */
package com.selrofen.enterprise.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.selrofen.enterprise.R;
import com.selrofen.enterprise.customviews.MessageInputEditText;
import com.selrofen.enterprise.views.AdvanceFloatingActionButton;

/**
 * All fields are final and set once by the constructor. The class keeps no other state and does no
 * work beyond the lookups in bind.
 */
public final class FragmentBaseConversationNewBinding implements ViewBinding {
  /**
   * The root passed to bind and returned by getRoot. It is the same object as the public
   * rootLayout field, because bind casts rootView for both.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A Barrier has no content of its own. It positions itself at the outermost edge of the views it
   * references, so that constraints can attach to it. bottomBarrier, bottomContentBarrier and
   * messageInputBarBarrier work the same way.
   */
  @NonNull
  public final Barrier MessageBarBarrier;

  @NonNull
  public final ImageView addButton;

  /**
   * Binding of an included layout. bind builds it by calling LayoutAddModeratorsBannerBinding.bind
   * on the view found under add_moderators_banner, so that view is the nested binding's root. The
   * same pattern yields callInProgressBanner, classificationBanner, editLayout and replyLayout.
   */
  @NonNull
  public final LayoutAddModeratorsBannerBinding addModeratorsBanner;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView audioDurationText;

  @NonNull
  public final ProgressBar audioProgress;

  @NonNull
  public final View background1;

  @NonNull
  public final ImageView boldButton;

  @NonNull
  public final Barrier bottomBarrier;

  @NonNull
  public final Barrier bottomContentBarrier;

  @NonNull
  public final LayoutCallInProgressBannerBinding callInProgressBanner;

  @NonNull
  public final View chatBlockShadow;

  @NonNull
  public final LayoutUnclassifiedBannerBinding classificationBanner;

  /**
   * Looked up with an id constant from the com.hbb20 R class rather than this app's R. It is found
   * only if a view in this layout carries that same id value.
   */
  @NonNull
  public final ConstraintLayout content;

  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final LayoutMessageEditingBinding editLayout;

  @NonNull
  public final ImageView formattingButton;

  /**
   * A ConstraintLayout Group: setting its visibility applies the same visibility to each view it
   * references, and those references are set in the layout XML, not here. group1, postVoiceGroup
   * and recordGroup behave the same way.
   */
  @NonNull
  public final Group formattingOptionsGroup;

  @NonNull
  public final Group group1;

  /**
   * A placeholder for a layout that is inflated later. ViewStub.inflate removes the stub from the
   * hierarchy and puts the inflated view in its place. After that, this field points at a detached
   * stub, and the view that inflate returns must be used instead. A second inflate call throws,
   * because the stub no longer has a parent. guestChatBlockStub behaves the same way.
   */
  @NonNull
  public final ViewStub guardChatBlockStub;

  @NonNull
  public final ViewStub guestChatBlockStub;

  @NonNull
  public final ImageView indentListButton;

  @NonNull
  public final ImageView italicButton;

  @NonNull
  public final ImageView mentionsButton;

  @NonNull
  public final RecyclerView mentionsList;

  @NonNull
  public final MessageInputEditText messageInput;

  @NonNull
  public final Barrier messageInputBarBarrier;

  @NonNull
  public final View messageInputDivider;

  @NonNull
  public final ConstraintLayout messageTextLayout1;

  @NonNull
  public final ImageView orderedListButton;

  @NonNull
  public final ImageView outdentListButton;

  @NonNull
  public final ImageView overflowMarkdownButton;

  @NonNull
  public final ImageView overflowTimerButton;

  @NonNull
  public final ImageView playbackButton;

  @NonNull
  public final Group postVoiceGroup;

  @NonNull
  public final Chronometer recordChronometer;

  @NonNull
  public final Group recordGroup;

  @NonNull
  public final AVLoadingIndicatorView recordingIndicator;

  @NonNull
  public final TextView recordingText;

  @NonNull
  public final LayoutMessageReplyTextBinding replyLayout;

  /**
   * Not a looked-up child: bind assigns the root view itself here. rootLayout, getRoot() and the
   * private rootView are therefore one object.
   */
  @NonNull
  public final CoordinatorLayout rootLayout;

  @NonNull
  public final AdvanceFloatingActionButton scrollDownFloatingButton;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final ImageView strikethroughButton;

  @NonNull
  public final View typingIndicatorCover1;

  @NonNull
  public final TextView typingIndicatorText1;

  @NonNull
  public final AdvanceFloatingActionButton unAcknowledgedErrorMessageFloatingButton;

  @NonNull
  public final ImageView unorderedListButton;

  @NonNull
  public final AdvanceFloatingActionButton unreadMentionFloatingButton;

  @NonNull
  public final View verticalDivider1;

  @NonNull
  public final View verticalDivider2;

  @NonNull
  public final View verticalDivider3;

  @NonNull
  public final ImageView voiceRecordButton;

  private FragmentBaseConversationNewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Barrier MessageBarBarrier, @NonNull ImageView addButton,
      @NonNull LayoutAddModeratorsBannerBinding addModeratorsBanner,
      @NonNull AppBarLayout appbar, @NonNull TextView audioDurationText,
      @NonNull ProgressBar audioProgress, @NonNull View background1, @NonNull ImageView boldButton,
      @NonNull Barrier bottomBarrier, @NonNull Barrier bottomContentBarrier,
      @NonNull LayoutCallInProgressBannerBinding callInProgressBanner,
      @NonNull View chatBlockShadow, @NonNull LayoutUnclassifiedBannerBinding classificationBanner,
      @NonNull ConstraintLayout content, @NonNull ImageView deleteButton,
      @NonNull LayoutMessageEditingBinding editLayout, @NonNull ImageView formattingButton,
      @NonNull Group formattingOptionsGroup, @NonNull Group group1,
      @NonNull ViewStub guardChatBlockStub, @NonNull ViewStub guestChatBlockStub,
      @NonNull ImageView indentListButton, @NonNull ImageView italicButton,
      @NonNull ImageView mentionsButton, @NonNull RecyclerView mentionsList,
      @NonNull MessageInputEditText messageInput, @NonNull Barrier messageInputBarBarrier,
      @NonNull View messageInputDivider, @NonNull ConstraintLayout messageTextLayout1,
      @NonNull ImageView orderedListButton, @NonNull ImageView outdentListButton,
      @NonNull ImageView overflowMarkdownButton, @NonNull ImageView overflowTimerButton,
      @NonNull ImageView playbackButton, @NonNull Group postVoiceGroup,
      @NonNull Chronometer recordChronometer, @NonNull Group recordGroup,
      @NonNull AVLoadingIndicatorView recordingIndicator, @NonNull TextView recordingText,
      @NonNull LayoutMessageReplyTextBinding replyLayout, @NonNull CoordinatorLayout rootLayout,
      @NonNull AdvanceFloatingActionButton scrollDownFloatingButton,
      @NonNull ImageButton sendButton, @NonNull ImageView strikethroughButton,
      @NonNull View typingIndicatorCover1, @NonNull TextView typingIndicatorText1,
      @NonNull AdvanceFloatingActionButton unAcknowledgedErrorMessageFloatingButton,
      @NonNull ImageView unorderedListButton,
      @NonNull AdvanceFloatingActionButton unreadMentionFloatingButton,
      @NonNull View verticalDivider1, @NonNull View verticalDivider2,
      @NonNull View verticalDivider3, @NonNull ImageView voiceRecordButton) {
    this.rootView = rootView;
    this.MessageBarBarrier = MessageBarBarrier;
    this.addButton = addButton;
    this.addModeratorsBanner = addModeratorsBanner;
    this.appbar = appbar;
    this.audioDurationText = audioDurationText;
    this.audioProgress = audioProgress;
    this.background1 = background1;
    this.boldButton = boldButton;
    this.bottomBarrier = bottomBarrier;
    this.bottomContentBarrier = bottomContentBarrier;
    this.callInProgressBanner = callInProgressBanner;
    this.chatBlockShadow = chatBlockShadow;
    this.classificationBanner = classificationBanner;
    this.content = content;
    this.deleteButton = deleteButton;
    this.editLayout = editLayout;
    this.formattingButton = formattingButton;
    this.formattingOptionsGroup = formattingOptionsGroup;
    this.group1 = group1;
    this.guardChatBlockStub = guardChatBlockStub;
    this.guestChatBlockStub = guestChatBlockStub;
    this.indentListButton = indentListButton;
    this.italicButton = italicButton;
    this.mentionsButton = mentionsButton;
    this.mentionsList = mentionsList;
    this.messageInput = messageInput;
    this.messageInputBarBarrier = messageInputBarBarrier;
    this.messageInputDivider = messageInputDivider;
    this.messageTextLayout1 = messageTextLayout1;
    this.orderedListButton = orderedListButton;
    this.outdentListButton = outdentListButton;
    this.overflowMarkdownButton = overflowMarkdownButton;
    this.overflowTimerButton = overflowTimerButton;
    this.playbackButton = playbackButton;
    this.postVoiceGroup = postVoiceGroup;
    this.recordChronometer = recordChronometer;
    this.recordGroup = recordGroup;
    this.recordingIndicator = recordingIndicator;
    this.recordingText = recordingText;
    this.replyLayout = replyLayout;
    this.rootLayout = rootLayout;
    this.scrollDownFloatingButton = scrollDownFloatingButton;
    this.sendButton = sendButton;
    this.strikethroughButton = strikethroughButton;
    this.typingIndicatorCover1 = typingIndicatorCover1;
    this.typingIndicatorText1 = typingIndicatorText1;
    this.unAcknowledgedErrorMessageFloatingButton = unAcknowledgedErrorMessageFloatingButton;
    this.unorderedListButton = unorderedListButton;
    this.unreadMentionFloatingButton = unreadMentionFloatingButton;
    this.verticalDivider1 = verticalDivider1;
    this.verticalDivider2 = verticalDivider2;
    this.verticalDivider3 = verticalDivider3;
    this.voiceRecordButton = voiceRecordButton;
  }

  /**
   * Returns the same view that was given to bind. When the binding was built through inflate, that
   * is the freshly inflated layout root, whether or not it was attached to a parent.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not turned into layout params
   * for any container. The caller must attach the returned getRoot() itself.
   */
  @NonNull
  public static FragmentBaseConversationNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and then attaches by hand, so LayoutInflater.inflate
   * returns the layout root rather than the parent, which is what bind needs. A non-null parent
   * still lets the inflater build layout params for the root from its layout_ attributes. Passing
   * attachToParent as true requires a non-null parent, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentBaseConversationNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_base_conversation_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching. If a required id is missing, the exception is thrown after the
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * Looks up each required view among the descendants of rootView in the fixed order below. Before
   * each lookup it assigns id, so after a failed lookup id names the view that was missing. The
   * labeled block missingId lets every failure jump to one shared throw, so only the first missing
   * id in this order is reported, even when several are absent. If rootView is not a
   * CoordinatorLayout, the cast for rootLayout throws ClassCastException, which is not caught
   * here.
   */
  @NonNull
  public static FragmentBaseConversationNewBinding bind(@NonNull View rootView) {
    // Declared outside the block so that the code after the block can still read the last id
    // tried.
    int id;
    missingId: {
      id = R.id.MessageBarBarrier;
      // ViewBindings.findChildViewById searches only the children of rootView and their
      // descendants, never rootView itself. It returns null when rootView is not a ViewGroup, so a
      // plain View root fails at this first lookup.
      Barrier MessageBarBarrier = ViewBindings.findChildViewById(rootView, id);
      if (MessageBarBarrier == null) {
        break missingId;
      }

      id = R.id.add_button;
      // The result type is inferred from the variable. A view that has this id but is of another
      // class therefore causes a ClassCastException here, not the missing-view error.
      ImageView addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.add_moderators_banner;
      View addModeratorsBanner = ViewBindings.findChildViewById(rootView, id);
      if (addModeratorsBanner == null) {
        break missingId;
      }
      // The include's root is found by the include's id, and the nested bind then looks up that
      // sub-layout's own views. Anything the nested bind throws leaves this method directly,
      // bypassing the missingId reporting below.
      LayoutAddModeratorsBannerBinding binding_addModeratorsBanner = LayoutAddModeratorsBannerBinding.bind(addModeratorsBanner);

      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.audio_duration_text;
      TextView audioDurationText = ViewBindings.findChildViewById(rootView, id);
      if (audioDurationText == null) {
        break missingId;
      }

      id = R.id.audio_progress;
      ProgressBar audioProgress = ViewBindings.findChildViewById(rootView, id);
      if (audioProgress == null) {
        break missingId;
      }

      id = R.id.background1;
      View background1 = ViewBindings.findChildViewById(rootView, id);
      if (background1 == null) {
        break missingId;
      }

      id = R.id.bold_button;
      ImageView boldButton = ViewBindings.findChildViewById(rootView, id);
      if (boldButton == null) {
        break missingId;
      }

      id = R.id.bottom_barrier;
      Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarrier == null) {
        break missingId;
      }

      id = R.id.bottom_content_barrier;
      Barrier bottomContentBarrier = ViewBindings.findChildViewById(rootView, id);
      if (bottomContentBarrier == null) {
        break missingId;
      }

      id = R.id.call_in_progress_banner;
      View callInProgressBanner = ViewBindings.findChildViewById(rootView, id);
      if (callInProgressBanner == null) {
        break missingId;
      }
      LayoutCallInProgressBannerBinding binding_callInProgressBanner = LayoutCallInProgressBannerBinding.bind(callInProgressBanner);

      id = R.id.chatBlockShadow;
      View chatBlockShadow = ViewBindings.findChildViewById(rootView, id);
      if (chatBlockShadow == null) {
        break missingId;
      }

      id = R.id.classification_banner;
      View classificationBanner = ViewBindings.findChildViewById(rootView, id);
      if (classificationBanner == null) {
        break missingId;
      }
      LayoutUnclassifiedBannerBinding binding_classificationBanner = LayoutUnclassifiedBannerBinding.bind(classificationBanner);

      id = com.hbb20.R.id.content;
      ConstraintLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.editLayout;
      View editLayout = ViewBindings.findChildViewById(rootView, id);
      if (editLayout == null) {
        break missingId;
      }
      LayoutMessageEditingBinding binding_editLayout = LayoutMessageEditingBinding.bind(editLayout);

      id = R.id.formatting_button;
      ImageView formattingButton = ViewBindings.findChildViewById(rootView, id);
      if (formattingButton == null) {
        break missingId;
      }

      id = R.id.formatting_options_group;
      // Groups and Barriers are views in the hierarchy, so they are found by id like any other
      // child.
      Group formattingOptionsGroup = ViewBindings.findChildViewById(rootView, id);
      if (formattingOptionsGroup == null) {
        break missingId;
      }

      id = R.id.group1;
      Group group1 = ViewBindings.findChildViewById(rootView, id);
      if (group1 == null) {
        break missingId;
      }

      id = R.id.guard_chatblock_stub;
      // The stub is found only while it has not been inflated, because inflate() takes it out of
      // the hierarchy. Calling bind on a root whose stub was already inflated fails here unless
      // some other view carries this id.
      ViewStub guardChatBlockStub = ViewBindings.findChildViewById(rootView, id);
      if (guardChatBlockStub == null) {
        break missingId;
      }

      id = R.id.guest_chatblock_stub;
      ViewStub guestChatBlockStub = ViewBindings.findChildViewById(rootView, id);
      if (guestChatBlockStub == null) {
        break missingId;
      }

      id = R.id.indent_list_button;
      ImageView indentListButton = ViewBindings.findChildViewById(rootView, id);
      if (indentListButton == null) {
        break missingId;
      }

      id = R.id.italic_button;
      ImageView italicButton = ViewBindings.findChildViewById(rootView, id);
      if (italicButton == null) {
        break missingId;
      }

      id = R.id.mentions_button;
      ImageView mentionsButton = ViewBindings.findChildViewById(rootView, id);
      if (mentionsButton == null) {
        break missingId;
      }

      id = R.id.mentions_list;
      RecyclerView mentionsList = ViewBindings.findChildViewById(rootView, id);
      if (mentionsList == null) {
        break missingId;
      }

      id = R.id.message_input;
      MessageInputEditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messageInputBarBarrier;
      Barrier messageInputBarBarrier = ViewBindings.findChildViewById(rootView, id);
      if (messageInputBarBarrier == null) {
        break missingId;
      }

      id = R.id.message_input_divider;
      View messageInputDivider = ViewBindings.findChildViewById(rootView, id);
      if (messageInputDivider == null) {
        break missingId;
      }

      id = R.id.messageTextLayout1;
      ConstraintLayout messageTextLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (messageTextLayout1 == null) {
        break missingId;
      }

      id = R.id.ordered_list_button;
      ImageView orderedListButton = ViewBindings.findChildViewById(rootView, id);
      if (orderedListButton == null) {
        break missingId;
      }

      id = R.id.outdent_list_button;
      ImageView outdentListButton = ViewBindings.findChildViewById(rootView, id);
      if (outdentListButton == null) {
        break missingId;
      }

      id = R.id.overflow_markdown_button;
      ImageView overflowMarkdownButton = ViewBindings.findChildViewById(rootView, id);
      if (overflowMarkdownButton == null) {
        break missingId;
      }

      id = R.id.overflow_timer_button;
      ImageView overflowTimerButton = ViewBindings.findChildViewById(rootView, id);
      if (overflowTimerButton == null) {
        break missingId;
      }

      id = R.id.playback_button;
      ImageView playbackButton = ViewBindings.findChildViewById(rootView, id);
      if (playbackButton == null) {
        break missingId;
      }

      id = R.id.post_voice_group;
      Group postVoiceGroup = ViewBindings.findChildViewById(rootView, id);
      if (postVoiceGroup == null) {
        break missingId;
      }

      id = R.id.record_chronometer;
      Chronometer recordChronometer = ViewBindings.findChildViewById(rootView, id);
      if (recordChronometer == null) {
        break missingId;
      }

      id = R.id.record_group;
      Group recordGroup = ViewBindings.findChildViewById(rootView, id);
      if (recordGroup == null) {
        break missingId;
      }

      id = R.id.recording_indicator;
      AVLoadingIndicatorView recordingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordingIndicator == null) {
        break missingId;
      }

      id = R.id.recording_text;
      TextView recordingText = ViewBindings.findChildViewById(rootView, id);
      if (recordingText == null) {
        break missingId;
      }

      id = R.id.reply_layout;
      View replyLayout = ViewBindings.findChildViewById(rootView, id);
      if (replyLayout == null) {
        break missingId;
      }
      LayoutMessageReplyTextBinding binding_replyLayout = LayoutMessageReplyTextBinding.bind(replyLayout);

      // No lookup here: the root itself serves as rootLayout, since findChildViewById never
      // returns rootView.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.scrollDownFloatingButton;
      AdvanceFloatingActionButton scrollDownFloatingButton = ViewBindings.findChildViewById(rootView, id);
      if (scrollDownFloatingButton == null) {
        break missingId;
      }

      id = R.id.send_button;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.strikethrough_button;
      ImageView strikethroughButton = ViewBindings.findChildViewById(rootView, id);
      if (strikethroughButton == null) {
        break missingId;
      }

      id = R.id.typingIndicatorCover1;
      View typingIndicatorCover1 = ViewBindings.findChildViewById(rootView, id);
      if (typingIndicatorCover1 == null) {
        break missingId;
      }

      id = R.id.typingIndicatorText1;
      TextView typingIndicatorText1 = ViewBindings.findChildViewById(rootView, id);
      if (typingIndicatorText1 == null) {
        break missingId;
      }

      id = R.id.unAcknowledgedErrorMessageFloatingButton;
      AdvanceFloatingActionButton unAcknowledgedErrorMessageFloatingButton = ViewBindings.findChildViewById(rootView, id);
      if (unAcknowledgedErrorMessageFloatingButton == null) {
        break missingId;
      }

      id = R.id.unordered_list_button;
      ImageView unorderedListButton = ViewBindings.findChildViewById(rootView, id);
      if (unorderedListButton == null) {
        break missingId;
      }

      id = R.id.unreadMentionFloatingButton;
      AdvanceFloatingActionButton unreadMentionFloatingButton = ViewBindings.findChildViewById(rootView, id);
      if (unreadMentionFloatingButton == null) {
        break missingId;
      }

      id = R.id.verticalDivider1;
      View verticalDivider1 = ViewBindings.findChildViewById(rootView, id);
      if (verticalDivider1 == null) {
        break missingId;
      }

      id = R.id.verticalDivider2;
      View verticalDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (verticalDivider2 == null) {
        break missingId;
      }

      id = R.id.verticalDivider3;
      View verticalDivider3 = ViewBindings.findChildViewById(rootView, id);
      if (verticalDivider3 == null) {
        break missingId;
      }

      // This is the last lookup. Once it passes, the constructor below receives only non-null
      // views.
      id = R.id.voice_record_button;
      ImageView voiceRecordButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceRecordButton == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again for the private root
      // field, so both root fields hold the same object.
      return new FragmentBaseConversationNewBinding((CoordinatorLayout) rootView,
          MessageBarBarrier, addButton, binding_addModeratorsBanner, appbar, audioDurationText,
          audioProgress, background1, boldButton, bottomBarrier, bottomContentBarrier,
          binding_callInProgressBanner, chatBlockShadow, binding_classificationBanner, content,
          deleteButton, binding_editLayout, formattingButton, formattingOptionsGroup, group1,
          guardChatBlockStub, guestChatBlockStub, indentListButton, italicButton, mentionsButton,
          mentionsList, messageInput, messageInputBarBarrier, messageInputDivider,
          messageTextLayout1, orderedListButton, outdentListButton, overflowMarkdownButton,
          overflowTimerButton, playbackButton, postVoiceGroup, recordChronometer, recordGroup,
          recordingIndicator, recordingText, binding_replyLayout, rootLayout, scrollDownFloatingButton,
          sendButton, strikethroughButton, typingIndicatorCover1, typingIndicatorText1,
          unAcknowledgedErrorMessageFloatingButton, unorderedListButton, unreadMentionFloatingButton,
          verticalDivider1, verticalDivider2, verticalDivider3, voiceRecordButton);
    }
    // Reached only by a break from the block above. getResourceName gives the full
    // "package:type/entry" form, for example "com.selrofen.enterprise:id/add_button", and itself
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the resolved resource name, so its message names the
    // missing view. Callers that want to handle a mismatched layout must catch
    // NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
