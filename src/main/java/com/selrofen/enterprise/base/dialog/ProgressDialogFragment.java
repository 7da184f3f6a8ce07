/*
 * Shows a non-cancelable, indeterminate progress dialog. newInstance stores a message only when it
 * is non-empty, and onCreateDialog picks between a ProgressDialog showing that message and a bare
 * Dialog holding a tinted spinner.
 */
package com.selrofen.enterprise.base.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.selrofen.enterprise.R;
import com.selrofen.enterprise.util.ViewUtil;

public class ProgressDialogFragment extends DialogFragment {
	private static final String EXTRA_MESSAGE = "message";

	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
		// A null or empty message leaves the arguments unset, which is why onCreateDialog checks
		// getArguments for null.
		if (!TextUtils.isEmpty(message)) {
			Bundle args = new Bundle();
			args.putString(EXTRA_MESSAGE, message);
			progressDialogFragment.setArguments(args);
		}

		return progressDialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		String message = null;

		if (getArguments() != null) {
			message = getArguments().getString(EXTRA_MESSAGE);
		}

		if (!TextUtils.isEmpty(message)) {
			dialog = createMessageProgressDialog(getActivity(), message);
		} else {
			dialog = createEmptyProgressDialog(getActivity());
		}

		// Both the dialog and the fragment are marked non-cancelable, so back presses and outside
		// touches cannot close it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		setCancelable(false);

		return dialog;
	}

	private Dialog createMessageProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);

		Window window = progressDialog.getWindow();
		if (window != null) {
			// From Lollipop on, the window background is cleared with null; older versions get a
			// transparent color resource instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.setBackgroundDrawable(null);
			} else {
				window.setBackgroundDrawableResource(android.R.color.transparent);
			}
		}

		return progressDialog;
	}

	private Dialog createEmptyProgressDialog(Context context) {
		ProgressBar progressBar = new ProgressBar(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		progressBar.setLayoutParams(layoutParams);

		// Converts 16dp to pixels: at a density of 2.0, one dp is 2 pixels, giving 32 pixels of
		// padding on each side.
		int padding = (int) (16 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics()));
		progressBar.setPadding(padding, padding, padding, padding);
		progressBar.setIndeterminate(true);

		Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
		// Tints the spinner with the theme's colorAccent; SRC_ATOP keeps the drawable's own shape
		// and replaces only its color.
		indeterminateDrawable.setColorFilter(ViewUtil.getAttributeColor(context, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP);
		progressBar.setIndeterminateDrawable(indeterminateDrawable);

		Dialog dialog = new Dialog(context);
		// The no-title feature is requested before setContentView, which is the order the window
		// requires.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(progressBar);

		return dialog;
	}
}
