/*
 * Holds the views of one inflated contact row. The layout ID is supplied by the caller.
 */
package com.selrofen.enterprise.registration.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import kotterknife.bindView

class NativeContactViewHolder(parent: ViewGroup, layout: Int) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {
    /**
     * Each view is found by ID in the row view the first time it is accessed.
     */
    val headerLayout : View by bindView(R.id.headerLayout)
    val headerText : TextView by bindView(R.id.headerText)
    val contactCheckbox : CheckBox by bindView(R.id.contactCheckbox)
    val contactText : TextView by bindView(R.id.contactText)
}
