package com.selrofen.enterprise.messages.files;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanbetro.config.SelrofenConfig;
import com.lanbetro.util.CoreMediaUtils;
import com.selrofen.enterprise.App;
import com.selrofen.enterprise.R;
import com.selrofen.enterprise.base.ValidSessionActivity;
import com.selrofen.enterprise.util.FileUtil;
import com.selrofen.files.FileImportRequest;
import com.selrofen.files.FileImportResult;
import com.selrofen.files.FileManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifImageView;

import timber.log.Timber;

/**
 * Confirms a file passed as the intent data before it is attached. The file is first imported into
 * local storage, then shown as an image or file preview. The caller gets RESULT_OK with
 * RESULT_DETAILS, or RESULT_CANCELED. A user cancel adds the retake and video extras; a failure
 * carries no extras.
 */
public class FileUploadConfirmationActivity extends ValidSessionActivity {

    /**
     * Extra key for the file name string
     */
    public static final String EXTRA_FILE_NAME = "fileName";

    /**
     * Extra key for the mime type string
     */
    public static final String EXTRA_MIMETYPE = "mimeType";

    /**
     * Extra key for determining if the confirmation can be bypassed.
     */
    public static final String EXTRA_BYPASS_CONFIRM = "bypassConfirm";

    /**
     * Extra key weather or not this file has just been taken from the camera
     */
    public static final String EXTRA_IS_NEW = "isNew";

    /**
     * The extra key for returning whether the media was a video
     */
    public static final String RESULT_IS_VIDEO = "isVideo";

    /**
     * The extra key for returning the result of {@link com.selrofen.enterprise.messages.files.FileUploadConfirmationActivity#EXTRA_IS_NEW}
     * indicating if the media needs to be retaken
     */
    public static final String RESULT_NEEDS_RETAKE = "needsRetake";

    /**
     * The extra key for returning the imported file details
     */
    public static final String RESULT_DETAILS = "details";

    /**
     * The number of bytes in one megabyte
     */
    private static final long ONE_MEGABYTE = 1024L * 1024L;

    /**
     * Button for canceling the confirmation
     */
    @BindView(R.id.cancelButton)
    Button cancelButton;

    /**
     * Button for confirming the file uplodad details
     */
    @BindView(R.id.confirmButton)
    Button confirmButton;

    /**
     * The container for an image preview
     */
    @BindView(R.id.imageContainer)
    View imageContainer;

    /**
     * The image preview
     */
    @BindView(R.id.imageToUpload)
    GifImageView image;

    /**
     * The container for a file attachment preview
     */
    @BindView(R.id.fileContainer)
    View fileContainer;

    /**
     * The label for the file extension
     */
    @BindView(R.id.fileDownloadExtensionText)
    TextView fileExtensionText;

    /**
     * The label for the file name
     */
    @BindView(R.id.fileInfoNameText)
    TextView fileNameText;

    /**
     * The label for the file size
     */
    @BindView(R.id.fileInfoSizeText)
    TextView fileSizeText;

    /**
     * The instance of FileManager to use
     */
    private FileManager fileManager = App.getAppContext().getFileManager();

    /**
     * The running import, disposed when the activity is destroyed
     */
    private Disposable importDisposable;

    @Override
    protected void onDestroy() {
        if (importDisposable != null) {
            importDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_upload_confirmation);
        ButterKnife.bind(this);

        // Both early exits go through onFailure, so the caller gets a plain RESULT_CANCELED with
        // no retake extras.
        if (getIntent() == null) {
            Timber.e("Missing intent");
            onFailure();
            return;
        }

        Uri fileUri = getIntent().getData();
        if (fileUri == null) {
            Timber.e("Missing file uri");
            onFailure();
            return;
        }

        String fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
        String mimeType = getIntent().getStringExtra(EXTRA_MIMETYPE);
        boolean bypassConfirm = getIntent().getBooleanExtra(EXTRA_BYPASS_CONFIRM, false);
        boolean isNew = getIntent().getBooleanExtra(EXTRA_IS_NEW, false);
        // Only a fresh camera capture offers "retake"; that same flag is returned as
        // RESULT_NEEDS_RETAKE on cancel.
        if (isNew) {
            Timber.i("File is new");
            cancelButton.setText(R.string.button_retake);
        } else {
            Timber.i("File is preexisting");
            cancelButton.setText(R.string.button_cancel);
        }
        importFile(fileUri, fileName, mimeType, bypassConfirm, isNew);

    }

    /**
     * This will first import the file into the app's local storage, and then present the appropriate UI.
     *
     * @param fileUri       The uri for where the file is
     * @param fileName      The name of the file
     * @param mimeType      The mime type of the file
     * @param bypassConfirm Weather or not the confirmation can be bypassed
     * @param isNew         Weather or not the file has just been some from the camera
     */
    private void importFile(Uri fileUri, String fileName, String mimeType, boolean bypassConfirm, boolean isNew) {
        Timber.i("Importing file into local storage");
        showProgressDialog(getString(R.string.file_importing));


        // The import runs on the io scheduler and the result is handled on the main thread,
        // because the handler touches views and dialogs.
        importDisposable = Observable.just(fileUri)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(uri -> fileManager.importFile(new FileImportRequest(uri, fileName, mimeType, SelrofenConfig.INSTANCE.getMaxUploadSize())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fileImportResult -> {
                    Timber.i("Finished importing file. Success: " + fileImportResult.getSuccess());
                    dismissProgressDialog();
                    if (fileImportResult.getSuccess()) {
                        // With bypass set, no preview or buttons are shown and the import result
                        // is returned at once.
                        if (bypassConfirm) {
                            Timber.w("Bypassing confirmation");
                            onSuccess(fileImportResult);
                        } else {
                            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                            ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
                            activityManager.getMemoryInfo(mi);

                            // An image gets the inline preview only when its size is below the
                            // available memory. A larger image falls through to the generic file
                            // preview with the "choose" label.
                            if (fileImportResult.getMimeType().startsWith("image") && fileImportResult.getFileSize() < mi.availMem) {
                                Timber.i("Reviewing image");
                                confirmButton.setText(getString(R.string.button_use, getString(R.string.photo)));
                                showImage(fileImportResult);
                            } else if (fileImportResult.getMimeType().startsWith("video")) {
                                Timber.i("Reviewing video");
                                confirmButton.setText(getString(R.string.button_use, getString(R.string.video)));
                                showFile(fileImportResult);
                            } else {
                                Timber.i("Reviewing file");
                                confirmButton.setText(R.string.button_choose);
                                showFile(fileImportResult);
                            }

                            cancelButton.setVisibility(View.VISIBLE);
                            // The video flag is taken from the mime type, so the caller knows
                            // which capture mode to reopen on retake.
                            cancelButton.setOnClickListener(x -> onCancel(isNew, fileImportResult.getMimeType().startsWith("video")));
                            confirmButton.setVisibility(View.VISIBLE);
                            confirmButton.setOnClickListener(x -> onSuccess(fileImportResult));
                        }
                    } else {
                        Timber.e("Unable to import file");
                        // Converts the byte limit for the error text, e.g. a limit of 104857600
                        // bytes shows as 100.0.
                        double megabytes = SelrofenConfig.INSTANCE.getMaxUploadSize() / (double) (ONE_MEGABYTE);
                        showAlert(
                                getString(R.string.dialog_title_error),
                                fileImportResult.getSizeTooLarge() ? getString(R.string.error_max_upload_filesize, megabytes) : getString(R.string.error_uploading_attachment),
                                true,
                                getString(R.string.dialog_button_ok),
                                (dialog, which) -> onFailure());
                    }
                });
    }

    /**
     * Shows the given file using the integrated preview container
     *
     * @param fileImportResult The result of the import and details of where the file currently lives
     */
    private void showImage(FileImportResult fileImportResult) {
        imageContainer.setVisibility(View.VISIBLE);

        try {
            // GIFs go through GifDrawable so they animate; every other image is decoded as a
            // static bitmap.
            if (fileImportResult.getMimeType().equalsIgnoreCase("image/gif")) {
                GifDrawable drawable = new GifDrawableBuilder()
                        .from(getContentResolver(), fileImportResult.getImportedUri())
                        .build();
                image.setImageDrawable(drawable);
            } else {
                InputStream in = getContentResolver().openInputStream(fileImportResult.getImportedUri());

                // We need to get the proper dimensions
                BitmapFactory.Options widthOptions = new BitmapFactory.Options();
                // The first pass reads only the image bounds, so no pixel memory is allocated yet.
                widthOptions.inJustDecodeBounds = true;
                widthOptions.inDither = true;
                widthOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeStream(in, null, widthOptions);
                in.close();

                // BitmapFactory leaves -1 when the header cannot be read; in that case no bitmap
                // is set on the view.
                if (widthOptions.outWidth != -1 && widthOptions.outHeight != -1) {

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // The longer display edge is the target size, so orientation of the device
                    // does not matter.
                    int originalSize = (metrics.heightPixels > metrics.widthPixels) ? metrics.heightPixels : metrics.widthPixels;

                    // The ratio compares the image's longer edge to the screen's longer edge.
                    // Example: a 4000 px edge on a 1920 px screen gives 2.
                    double ratio = (widthOptions.outHeight > widthOptions.outWidth) ? widthOptions.outHeight / originalSize : widthOptions.outWidth / originalSize;
                    if (ratio > 1.0) {
                        int scale = (int) Math.floor(ratio);
                        // inSampleSize works in powers of two, so the scale is rounded down. For
                        // example, 7000 / 1920 gives 3, which becomes 2.
                        scale = Integer.highestOneBit(scale);
                        widthOptions.inSampleSize = scale;
                    }
                    // The second pass decodes the pixels. The stream is reopened below because the
                    // bounds pass has already consumed the first one.
                    widthOptions.inJustDecodeBounds = false;
                    widthOptions.inDither = true;
                    widthOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // When the ratio is at most 1, no scale was set; 1 keeps full resolution.
                    if (widthOptions.inSampleSize == 0) {
                        widthOptions.inSampleSize = 1;
                    }

                    in = getContentResolver().openInputStream(fileImportResult.getImportedUri());

                    // Actually process
                    Bitmap rawBitmap = BitmapFactory.decodeStream(in, null, widthOptions);

                    in.close();

                    Bitmap correctedBitmap = CoreMediaUtils.rotateBitmap(this, fileImportResult.getImportedUri(), rawBitmap);

                    image.setImageBitmap(correctedBitmap);
                }
            }
        } catch (Exception e) {
            // Any failure while building the preview ends the activity as a failure, which also
            // removes the temporary file.
            Timber.e(e);
            onFailure();
        }
    }

    /**
     * Shows the generic file preview
     *
     * @param fileImportResult The result import result
     */
    private void showFile(FileImportResult fileImportResult) {
        fileContainer.setVisibility(View.VISIBLE);

        try {
            InputStream input = getContentResolver().openInputStream(fileImportResult.getImportedUri());
            // The shown size is the byte count reported by the import result,
            // converted to megabytes below.
            long fileSize = fileImportResult.getFileSize();
            input.close();

            fileExtensionText.setText(FileUtil.getFileNameExtension(fileImportResult.getFileName(), fileImportResult.getMimeType()).toUpperCase());
            fileNameText.setText(fileImportResult.getFileName());
            fileSizeText.setText(getString(R.string.file_size_format_string, fileSize / (float) ONE_MEGABYTE));
        } catch (Exception e) {
            Timber.e(e);
            onFailure();
        }
    }

    /**
     * Called when the confirmation fails.
     */
    public void onFailure() {
        // Every exit path deletes the temporary shared file before finishing, whether it is
        // failure, cancel or success.
        fileManager.deleteTemporarySharedFile();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Called when the user taps the cancel button in order to take or select again.
     */
    public void onCancel(boolean isNew, boolean isVideo) {
        fileManager.deleteTemporarySharedFile();
        Intent resultIntent = new Intent();
        // Retake is requested only when the file came fresh from the camera.
        resultIntent.putExtra(RESULT_NEEDS_RETAKE, isNew);
        resultIntent.putExtra(RESULT_IS_VIDEO, isVideo);
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Called when the user chooses the confirm button
     */
    public void onSuccess(FileImportResult fileImportResult) {
        fileManager.deleteTemporarySharedFile();
        Intent resultIntent = new Intent();
        // The import result travels to the caller as an intent extra under RESULT_DETAILS.
        resultIntent.putExtra(RESULT_DETAILS, fileImportResult);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

}
