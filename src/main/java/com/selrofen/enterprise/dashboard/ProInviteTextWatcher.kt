/*
 * Builds a text-change handler that enables the submit button only while the trimmed text is a
 * valid email; null text leaves the button unchanged.
 */
package com.selrofen.enterprise.dashboard

import android.text.Editable
import android.widget.Button

import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

fun ProInviteTextWatcher(submitButton: Button): (Editable?) -> Unit = { editable ->
  editable?.let { submitButton.isEnabled = SelrofenEnterpriseUtil.isValidEmail(it.toString().trim()) }
}
