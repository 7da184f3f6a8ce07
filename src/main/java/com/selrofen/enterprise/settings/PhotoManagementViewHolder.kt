/*
 * Holds one row of the photo file management list, inflated from the photo layout, with a
 * GIF-capable image view as its content view.
 */
package com.selrofen.enterprise.settings

import android.view.ViewGroup
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import pl.droidsonroids.gif.GifImageView

// ============== Photo ============
class PhotoManagementViewHolder(parent: ViewGroup) : BaseFileManagementViewHolder(
    parent.inflate(
        R
            .layout
            .layout_file_management_photo
    )
) {
    override val contentView: GifImageView = itemView.findViewById(R.id.contentView)
}
