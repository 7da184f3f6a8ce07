/*
 * Dialog that explains the master recovery key. Its content is built through the base dialog's
 * initializeUI hook, and it closes itself when the dismiss button is tapped.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog

/**
 *  Dialog that explain what is a master recovery key
 */
class MasterKeyExplanationDialog : BaseRegistrationDialog() {

    companion object {
        fun create(): MasterKeyExplanationDialog {
            return MasterKeyExplanationDialog()
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        // Parent supplies layout params only and is not attached; the returned view has its button
        // already wired.
        return layoutInflater.inflate(R.layout.dialog_master_key_explanation, parent, false).apply {
            findViewById<Button>(R.id.dismissButton).setOnClickListener {
                dismiss()
            }
        }
    }
}
