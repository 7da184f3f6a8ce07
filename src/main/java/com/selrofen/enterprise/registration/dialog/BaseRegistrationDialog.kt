/*
 * Gives each registration dialog a shared frame, and subclasses supply only the inner content
 * through initializeUI. onCreate picks a title-less light or dark style. onCreateView inflates a
 * pro or routing layout around that content. In pro builds the card is placed by a constraint on
 * tablets or by a top margin on phones. Other builds hide the toolbar instead.
 */
package com.selrofen.enterprise.registration.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.ThemeManager
import com.selrofen.enterprise.util.BuildUtils
import org.jetbrains.anko.dip

abstract class BaseRegistrationDialog : DialogFragment() {

    val isTablet by lazy { resources.getBoolean(R.bool.isTablet) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enterprise builds always get the light style, and other builds follow the current
        // theme's isLight flag.
        setStyle(STYLE_NO_TITLE, if (BuildUtils.isEnterpriseBuild() || ThemeManager.getCurrentTheme().isLight) R.style.AppTheme_Registration_Light else R.style.AppTheme_Registration_Dark)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(
            if (BuildUtils.isProBuild()) R.layout.activity_pro_registration else R.layout.activity_registration_routing,
            container,
            false
        )
        if (BuildUtils.isProBuild()) {
            if (isTablet) {
                val set = ConstraintSet()
                val constraintlayout = rootView.findViewById<ConstraintLayout>(R.id.main_container)
                set.clone(constraintlayout)
                set.connect(R.id.registration_card_view, ConstraintSet.BOTTOM, 2131296901, ConstraintSet.TOP)
                set.applyTo(constraintlayout)
            } else {
                (rootView.findViewById<View>(R.id.registration_card_view).layoutParams as ConstraintLayout.LayoutParams).topMargin = requireActivity().dip(40)
            }
        } else {
            rootView.findViewById<View>(R.id.toolbar).visibility = View.GONE
        }
        val root: ViewGroup = if (BuildUtils.isProBuild()) rootView.findViewById(R.id.container) else rootView.findViewById(R.id.fragment_container)
        // Index 0 puts the subclass view first in the container, ahead of any children the layout
        // already declares.
        root.addView(initializeUI(inflater, root), 0)
        return rootView
    }

    abstract fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View
}
