/*
 * A plain RecyclerView holder for conversation rows that subclasses can extend.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class SelrofenConvoModelViewHolder(
    layout: View
) : RecyclerView.ViewHolder(layout)
