/*
 * RecyclerView view holder for one room member row. It inflates the given layout against the
 * parent without attaching it, and it binds the row's views by id. These bindings are not
 * optional, so the layout must contain every id, or the first access to a missing view throws.
 */
package com.selrofen.enterprise.chat.rooms

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import de.hdodenhof.circleimageview.CircleImageView
import kotterknife.bindView

class SecureRoomMemberViewHolder (parent: ViewGroup, layout: Int) : RecyclerView.ViewHolder(LayoutInflater.from(
        parent.context).inflate(layout, parent, false)) {

    val userImageView: CircleImageView by bindView(R.id.contactUserImage)

    val userDeletedImage: CircleImageView by bindView(R.id.deletedImageContentView)

    val userNameTextView: TextView by bindView(R.id.contactUsername)

    val userAliasTextView: TextView by bindView(R.id.contactAlias)

    val userStatusTextView: TextView by bindView(R.id.contactOutOfNetwork)

    val deleteCheckBox: CheckBox by bindView(R.id.deleteCheckBox)

    val botLabel: TextView by bindView(R.id.botText)

    val moderatorLabel: TextView by bindView(R.id.moderatorText)
}
