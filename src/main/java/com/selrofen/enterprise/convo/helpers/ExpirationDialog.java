/*
 * Shows a dialog where the user types a number and picks a time unit, converts the pair to seconds
 * and hands it to a caller-supplied callback once it lies within the callback's limits. The
 * callback must be set before the dialog attaches. It decides the title, hint, default unit and
 * limits, and onAttach dismisses the dialog when none is set. Every text edit or unit change
 * re-runs validation to show or clear an error. Only the positive button passes a valid value on
 * and closes the dialog.
 */
package com.selrofen.enterprise.convo.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lanbetro.util.CoreUtils;
import com.selrofen.enterprise.R;
import com.selrofen.enterprise.helpers.TimerType;

import java.util.concurrent.TimeUnit;

public class ExpirationDialog extends DialogFragment {

  private EditText valueInput;
  private Spinner unitSpinner;
  private TextInputLayout valueInputLayout;
  private Callback callback;

  public static ExpirationDialog newInstance() {
    return new ExpirationDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_expiration_input, null);

    unitSpinner = dialogView.findViewById(R.id.unit_spinner);
    valueInputLayout = dialogView.findViewById(R.id.value_input_layout);
    valueInput = dialogView.findViewById(R.id.value_input);

    Button positiveButton = dialogView.findViewById(R.id.buttonPositive);
    Button negativeButton = dialogView.findViewById(R.id.buttonNegative);

    int title = R.string.message_timer_dialog_title;

    if (callback != null) {
      title = (callback.getTimerType() == TimerType.BOR) ? R.string.message_bor_dialog_title : R.string.message_timer_dialog_title;
    }

    if (callback != null) {
      valueInputLayout.setHint(getString((callback.getTimerType() == TimerType.BOR) ? R.string.hint_burn_on_read : R.string.hint_expiration));
    }

    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
      getContext(),
      R.array.dialog_list_expiration,
      R.layout.simple_spinner_item
    );

    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    unitSpinner.setAdapter(adapter);

    // The default unit is spinner position 2 (hours) for burn-on-read and 3 (days) otherwise,
    // matching the mapping in getSpinnerTimeUnit; false turns off the selection animation.
    if (callback != null) {
      if (callback.getTimerType() == TimerType.BOR) {
        unitSpinner.setSelection(2, false);
      } else {
        unitSpinner.setSelection(3, false);
      }
    }

    unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        validateInput(false);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        validateInput(false);
      }
    });

    valueInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        validateInput(false);
      }
    });

    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        validateInput(true);
      }
    });

    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    // The custom layout supplies its own positive and negative buttons, so the builder sets only
    // the title and the view.
    return new AlertDialog.Builder(getContext())
      .setTitle(title)
      .setView(dialogView)
      .show();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Without a callback the dialog cannot read limits or deliver a value, so it closes right
    // away.
    if (this.callback == null) {
      dismiss();
    }
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  private void validateInput(boolean done) {
    valueInputLayout.setError(null);

    // Empty input becomes -1. After unit conversion it stays negative (for example -1 day is
    // -86400 seconds), so the range check rejects it.
    final long inputValue = (!TextUtils.isEmpty(valueInput.getText()))
      ? Long.parseLong(valueInput.getText().toString()) : -1;
    final long inputSeconds = getSpinnerTimeUnit(unitSpinner.getSelectedItemPosition()).toSeconds(inputValue);

    if (validateInput(inputSeconds, callback.getMinimumValueSeconds(), callback.getMaximumValueSeconds(), callback.getTimerType() == TimerType.BOR)) {
      if (done) {
        callback.onValueEntered(inputSeconds);
        dismiss();
      }
    } else {
      // The error appears only when something was typed, so an empty field fails without a
      // message.
      if (!TextUtils.isEmpty(valueInput.getText())) {
        valueInputLayout.setError(getString(R.string.error_message_timer_limitation,
          getString((callback.getTimerType() == TimerType.BOR) ? R.string.error_message_timer_bor : R.string.error_message_timer_ttl),
          CoreUtils.formatTTLForLabel(getContext(), callback.getMinimumValueSeconds(), true),
          CoreUtils.formatTTLForLabel(getContext(), callback.getMaximumValueSeconds(), true)));
      }
    }
  }

  /**
   * Maps the spinner position to a unit: 1 is minutes, 2 hours, 3 days, and 0 or any other
   * position seconds. For example, 5 at position 1 gives 300 seconds.
   */
  private TimeUnit getSpinnerTimeUnit(int position) {
    switch (position) {
      case 1:
        return TimeUnit.MINUTES;
      case 2:
        return TimeUnit.HOURS;
      case 3:
        return TimeUnit.DAYS;
    }

    return TimeUnit.SECONDS;
  }

  private boolean validateInput(long value, long minimum, long maximum, boolean isBurnOnRead) {
    if (value <= -1) {
      return false;
    }

    // Burn-on-read excludes the maximum while the other timer includes it. With limits 60 and
    // 3600, a value of 3600 passes only for the non-burn-on-read type.
    return (isBurnOnRead) ? (value < maximum && value >= minimum) : (value <= maximum && value >= minimum);
  }

  public interface Callback {
    TimerType getTimerType();
    void onValueEntered(long value);
    long getMinimumValueSeconds();
    long getMaximumValueSeconds();
  }
}
