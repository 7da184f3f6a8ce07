/*
 * Inflates the file management file layout and hands the base holder its contentView container
 * through the overridden property.
 */
package com.selrofen.enterprise.settings

import android.view.ViewGroup
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

class FileManagementViewHolder(parent: ViewGroup) :
    BaseFileManagementViewHolder(parent.inflate(R.layout.layout_file_management_file)){
    override val contentView: ViewGroup = itemView.findViewById(R.id.contentView)
}
