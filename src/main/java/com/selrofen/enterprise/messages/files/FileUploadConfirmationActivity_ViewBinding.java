/*
 * Assigns each view field of the upload confirmation activity from the view with the matching
 * layout id, and clears those fields again on unbind. A constructor must run before the activity
 * uses its buttons, preview containers or labels. The stored target is shared state: unbind reads
 * it, nulls it and then nulls every bound field.
 */
package com.selrofen.enterprise.messages.files;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selrofen.enterprise.R;

import pl.droidsonroids.gif.GifImageView;

public class FileUploadConfirmationActivity_ViewBinding implements Unbinder {
  private FileUploadConfirmationActivity target;

  public FileUploadConfirmationActivity_ViewBinding(FileUploadConfirmationActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set;
    // the activity calls setContentView before binding.
    this(target, target.getWindow().getDecorView());
  }

  public FileUploadConfirmationActivity_ViewBinding(FileUploadConfirmationActivity target,
      View source) {
    this.target = target;

    // Each lookup requires the id under source, and the AsType calls also check the view's class;
    // the quoted string names the field in the error.
    target.imageContainer = Utils.findRequiredView(source, R.id.imageContainer, "field 'imageContainer'");
    target.image = Utils.findRequiredViewAsType(source, R.id.imageToUpload, "field 'image'", GifImageView.class);
    target.fileContainer = Utils.findRequiredView(source, R.id.fileContainer, "field 'fileContainer'");
    target.fileExtensionText = Utils.findRequiredViewAsType(source, R.id.fileDownloadExtensionText, "field 'fileExtensionText'", TextView.class);
    target.fileNameText = Utils.findRequiredViewAsType(source, R.id.fileInfoNameText, "field 'fileNameText'", TextView.class);
    target.fileSizeText = Utils.findRequiredViewAsType(source, R.id.fileInfoSizeText, "field 'fileSizeText'", TextView.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
    target.confirmButton = Utils.findRequiredViewAsType(source, R.id.confirmButton, "field 'confirmButton'", Button.class);
  }

  @Override
  public void unbind() {
    FileUploadConfirmationActivity target = this.target;
    // Nulling the target before the fields makes unbind work once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageContainer = null;
    target.image = null;
    target.fileContainer = null;
    target.fileExtensionText = null;
    target.fileNameText = null;
    target.fileSizeText = null;
    target.cancelButton = null;
    target.confirmButton = null;
  }
}
