/*
 * Shows an alert dialog whose title and message travel in the fragment arguments, while the button
 * listeners and texts are plain fields set through chainable setters. newInstance stores the
 * strings and the cancelable flag, and onCreateDialog reads them back and chooses how each button
 * is built. The setters must be called before the dialog is created, because onCreateDialog reads
 * the fields only at that point.
 */
package com.selrofen.enterprise.base.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selrofen.enterprise.R;

public class AlertDialogFragment extends DialogFragment {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_MESSAGE = "message";
	private DialogInterface.OnClickListener positiveButtonListener;
	private DialogInterface.OnClickListener negativeButtonListener;
	private String positiveButtonText;
	private String negativeButtonText;

	public static AlertDialogFragment newInstance(String title, String message, final boolean isModal) {
		final AlertDialogFragment fragment = new AlertDialogFragment();

		final Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, message);
		fragment.setArguments(args);

		// A modal dialog is made non-cancelable, so the back key and outside touches do not
		// dismiss it.
		fragment.setCancelable(!isModal);

		return fragment;
	}

	public static AlertDialogFragment newInstance(String title, String message) {
		// Defaults to a non-modal, cancelable dialog.
		return newInstance(title, message, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString(EXTRA_TITLE);
		String message = getArguments().getString(EXTRA_MESSAGE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Custom text is used only together with a listener; a text set without a listener is
		// ignored, and the default OK button that just dismisses is shown.
		if (positiveButtonListener != null && !TextUtils.isEmpty(positiveButtonText)) {
			//create positive button with the specified text
			builder.setPositiveButton(positiveButtonText, positiveButtonListener);
		} else if (positiveButtonListener != null) {
			//create a positive button with the specified listener and default text
			builder.setPositiveButton(getString(R.string.dialog_button_ok), positiveButtonListener);
		} else {
			//create a positive button with default text and dismiss the dialog on click event
			builder.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		// With no negative listener, no negative button is added at all, even if a negative text
		// was set.
		if (negativeButtonListener != null && !TextUtils.isEmpty(negativeButtonText)) {
			//create negative button with the specified text
			builder.setNegativeButton(negativeButtonText, negativeButtonListener);
		} else if (negativeButtonListener != null) {
			//create a negative button with the specified listener and default text
			builder.setNegativeButton(R.string.dialog_button_cancel, negativeButtonListener);
		}

		// A null or empty title is skipped, so the dialog shows no title.
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}

		return builder.create();
	}

	/**
	 * Each setter returns this so calls can be chained after newInstance.
	 */
	public AlertDialogFragment setPositiveButtonListener(DialogInterface.OnClickListener clickListener) {
		this.positiveButtonListener = clickListener;
		return this;
	}

	public AlertDialogFragment setNegativeButtonListener(DialogInterface.OnClickListener clickListener) {
		this.negativeButtonListener = clickListener;
		return this;
	}

	public AlertDialogFragment setPositiveButtonText(String positiveButtonText) {
		this.positiveButtonText = positiveButtonText;
		return this;
	}

	public AlertDialogFragment setNegativeButtonText(String negativeButtonText) {
		this.negativeButtonText = negativeButtonText;
		return this;
	}
}
