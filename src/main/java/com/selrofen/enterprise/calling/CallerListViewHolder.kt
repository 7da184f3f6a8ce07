/*
 * Holds the photo, name and audio icon views of one caller row, bound lazily by id.
 */
package com.selrofen.enterprise.calling

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import de.hdodenhof.circleimageview.CircleImageView
import kotterknife.bindView

class CallerListViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {

    val profileImage: CircleImageView by bindView(R.id.callerImage)

    val callerName: TextView by bindView(R.id.callerName)

    val audioIcon: ImageView by bindView(R.id.audioIcon)
}
