/*
 * Shows a coach-marks intro dialog inside the BaseRegistrationDialog frame and passes the user's
 * choice on to the hosting context. onAttach keeps the host as a CoachmarksHelper when it
 * implements that interface. initializeUI then wires the skip and start controls to call that
 * helper before dismissing.
 */
package com.selrofen.enterprise.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog
import com.selrofen.enterprise.settings.ThemeManager

class CoachMarksDialogFragment : BaseRegistrationDialog() {

    private var coachmarksHelper: CoachmarksHelper? = null

    companion object {
        @JvmStatic
        fun newInstance(): CoachMarksDialogFragment {
            return CoachMarksDialogFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drops the title bar and applies whichever theme resource ThemeManager reports at the
        // time the fragment is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, ThemeManager.getCurrentTheme().themeRes)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement CoachmarksHelper leaves the helper null, so both buttons
        // then only dismiss the dialog.
        if (context is CoachmarksHelper) {
            coachmarksHelper = context
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.layout_coachmarks, parent, false)
        val coachmarksTitle = view.findViewById<TextView>(R.id.coachMarksTitle)
        // The title string takes the app name as its format argument.
        coachmarksTitle.text = getString(R.string.coachmarks_title, getString(R.string.selrofen_app_name))
        view.findViewById<TextView>(R.id.coachmarks_skip).setOnClickListener {
            coachmarksHelper?.skipCoachMarks()
            dismiss()
        }
        view.findViewById<Button>(R.id.startButton).setOnClickListener {
            coachmarksHelper?.startCoachMarks()
            dismiss()
        }
        return view
    }
}
