/*
 * Shows static master key help with a single button that dismisses it; MasterKeyConfirmationDialog
 * opens it when its underlined explanation text is tapped.
 */
package com.selrofen.enterprise.registration.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selrofen.enterprise.R
import kotlinx.android.synthetic.main.fragment_registration_help_master_key.view.*

class MasterKeyExplanationDialog : BaseRegistrationDialog() {

    // No arguments are read; all the content comes from the inflated layout.
    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.fragment_registration_help_master_key, parent, false).apply {
            dismissButton.setOnClickListener {
                dismiss()
            }
        }
    }
    
    companion object {

        fun newInstance() = MasterKeyExplanationDialog()
    }
}
