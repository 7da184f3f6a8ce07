/*
 * A message input field built on the mentions text view that also accepts images committed by the
 * keyboard, warns about touches through overlapping windows and adjusts mention insertion. Images
 * in the listed MIME types go to the ImageInputCallback with a content URI, label and MIME type
 * once read permission is obtained. Obscured touches are dropped and a warning shown while the
 * overlay preference is on. Mention insertion and the hint lookup use reflection on private
 * members, logging and falling back on failure.
 */
package com.selrofen.enterprise.customviews;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.selrofen.enterprise.base.BaseActivity;
import com.selrofen.enterprise.chat.mentions.MentionTokenizer;
import com.selrofen.enterprise.settings.PreferenceUtil;
import com.selrofen.enterprise.views.TapjackingDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import timber.log.Timber;

public class MessageInputEditText extends MentionsEditText {

  /**
   * Label passed to the callback when the clip description has none.
   */
  private static final String DEFAULT_FILE_LABEL = "clipboard";

  //Supported image types
  private static final String[] SUPPORTED_MIME_TYPES = new String[] {
    "image/png",
    "image/jpg",
    "image/jpeg",
    "image/gif"
  };

  //Holder for the current input content
  private InputContentInfoCompat currentInputContent = null;

  //Holder for the callback which handles selected images
  private ImageInputCallback imageSelectionCallback = null;

  //Whether obscured touches should show the tapjacking warning
  private boolean needsWarning = true;

  /**
   * Each constructor reads the overlay preference once, so a later change affects only newly
   * created views.
   */
  public MessageInputEditText(Context context) {
    super(context);
    needsWarning = PreferenceUtil.preventOverlays(context);
  }

  public MessageInputEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    needsWarning = PreferenceUtil.preventOverlays(context);
  }

  public MessageInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    needsWarning = PreferenceUtil.preventOverlays(context);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection ic = super.onCreateInputConnection(outAttrs);
    // Advertising these types lets the keyboard offer image content, and the wrapper routes each
    // commit to the listener below.
    EditorInfoCompat.setContentMimeTypes(outAttrs, SUPPORTED_MIME_TYPES);
    return InputConnectionCompat.createWrapper(ic, outAttrs, new InputConnectionCompat.OnCommitContentListener() {

      @Override
      public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {

        Timber.d("Given Link URI: " + inputContentInfo.getLinkUri());
        Timber.d("Given Content URI: " + inputContentInfo.getContentUri());
        Timber.d("Given description: " + inputContentInfo.getDescription());

        //Release any prior permission we may have had
        if (currentInputContent != null) {
          try {
            currentInputContent.releasePermission();
          }
          catch (Exception e) {
            Timber.e(e);
          }
        }

        //Confirm that the content is a supported type
        boolean isSupported = false;
        for (String mime : SUPPORTED_MIME_TYPES) {
          if (inputContentInfo.getDescription().hasMimeType(mime)) {
            isSupported = true;
          }
        }

        //If unsupported, return false to notify the IME that we could not handle it.
        if(!isSupported) {
          return false;
        }

        //Acquire permission if needed
        if (BuildCompat.isAtLeastNMR1() && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
          try {
            inputContentInfo.requestPermission();
          }
          catch (Exception e) {
            Timber.e(e);
            return false;
          }
        }

        // Without a callback the content is neither stored nor used, yet true is still returned.
        // The description's first MIME type is passed on, which may differ from the type matched
        // above.
        if (imageSelectionCallback != null) {
          currentInputContent = inputContentInfo;
          final ClipDescription description = currentInputContent.getDescription();
          final CharSequence label = (description.getLabel() == null) ? DEFAULT_FILE_LABEL : description.getLabel();
          imageSelectionCallback.handleSelectedImage(currentInputContent.getContentUri(), label.toString(), description.getMimeType(0));
        }

        return true;
      }
    });
  }

  @Override
  public boolean onFilterTouchEventForSecurity(MotionEvent event) {
    boolean filteredEvent = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED;
    // Once the user confirms the dialog, the session flag turns the warning off for every
    // instance, and later obscured touches go to the default filter.
    if (filteredEvent && needsWarning && !BaseActivity.Companion.getSESSION_DISABLE_TAPJACKING_WARNING() ) {
      final TapjackingDialog tapjackingDialog = new TapjackingDialog();
      tapjackingDialog.setPositiveClickListener((dialog, which) -> {
        BaseActivity.Companion.setSESSION_DISABLE_TAPJACKING_WARNING(true);
        return null;
      });
      if(getContext() instanceof BaseActivity) {
        tapjackingDialog.show(((BaseActivity) getContext()).getSupportFragmentManager(), TapjackingDialog.class.getSimpleName());
      }
      // The touch is dropped even when the dialog cannot be shown because the context is not a
      // BaseActivity.
      return false;
    }
    else {
      return super.onFilterTouchEventForSecurity(event);
    }
  }

  public void setImageInputCallback(ImageInputCallback callback) {
    this.imageSelectionCallback = callback;
  }

  public interface ImageInputCallback {
    void handleSelectedImage(final Uri uri, final String label, final String mimeType);
  }

  @SuppressWarnings("unchecked")
  @Override
  public MentionTokenizer getTokenizer() {
    return (MentionTokenizer)super.getTokenizer();
  }

  @Override
  public void insertMention(Mentionable mentionable) {
    MentionTokenizer tokenizer = getTokenizer();

    if (tokenizer == null) {
      return;
    }

    Editable contents = getEditableText();
    int selection = getSelectionStart();

    int start = tokenizer.findTokenStart(contents, selection);
    int end = tokenizer.findTokenEnd(contents, selection);

    // Returns without inserting when the tokenizer finds no token around the cursor, or finds an
    // empty or out-of-range one.
    if (start < 0 || start >= end || end > contents.length()) {
      return;
    }

    try {
      //Move the start back to the last explicit mention character inside the token
      if (contents.length() >= 1) {
        // Scans backward from the token end, so start lands on the last explicit trigger character
        // inside the token. For a token spanning 3..8 with that character at 5, start becomes 5
        // and the trigger is replaced too; if none is found, start is unchanged.
        for (int i = end - 1; i >= start; i--) {
          if (contents.charAt(i) == tokenizer.getConfig().EXPLICIT_CHARS.charAt(0)) {
            start = i;
            break;
          }
        }
      }

      // Calls the library's private insertion routine by reflection; if the method is missing or
      // throws, the error is only logged.
      Method insertMentionInternalMethod = MentionsEditText.class.getDeclaredMethod("insertMentionInternal", Mentionable.class, Editable.class, int.class, int.class);
      insertMentionInternalMethod.setAccessible(true);
      insertMentionInternalMethod.invoke(this, mentionable, contents, start, end);
    }
    catch (Exception e) {
      Timber.e(e);
    }
  }

  @Override
  public CharSequence getHint() {
    // For the two listed manufacturers the hint is read from TextView's private field instead of
    // the public getter; if reflection fails, the normal getter result is used.
    String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
    if(manufacturer.contains("huawei") || manufacturer.contains("meizu")) {
      //On Huawei or Meizu devices, read the hint text directly through reflection.
      try {
        Field hintField = TextView.class.getDeclaredField("mHint");
        hintField.setAccessible(true);
        return (CharSequence) hintField.get(this);
      }
      catch (Exception e) {
        Timber.e(e);
      }
    }

    return super.getHint();
  }

  /**
   * Treats any exception thrown while handling a context menu item as not handled.
   *
   * @param id - menu item id to execute
   * @return whether the item was handled
   */
  @Override
  public boolean onTextContextMenuItem(int id) {
    try {
      return super.onTextContextMenuItem(id);
    }
    catch (Exception exception) {
      return false;
    }
  }
}
