/*
 * Holds the views of one saved link row: the container layout goes to the base holder, and init
 * places the content layout inside savedContent. Every view is looked up lazily by ID and may be
 * null when the inflated layouts lack that ID.
 */
package com.selrofen.enterprise.chat.rooms

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

import kotterknife.bindOptionalView

class SavedLinkViewHolder(parent: ViewGroup,
                          containerLayout: Int,
                          contentLayout: Int) : SavedItemViewHolder(parent, containerLayout) {
    /**
     * Callers must null-check each of these before use.
     */
    val linkContent by bindOptionalView<ConstraintLayout>(R.id.linkContent)
    val linkIcon by bindOptionalView<ImageView>(R.id.linkIcon)
    val linkSiteName by bindOptionalView<TextView>(R.id.linkSiteName)
    val linkTitle by bindOptionalView<TextView>(R.id.linkTitle)
    val linkDescription by bindOptionalView<TextView>(R.id.linkDescription)
    val linkImage by bindOptionalView<ImageView>(R.id.linkImage)
    val optionsButton by bindOptionalView<ImageView>(R.id.chatItemOptions)
    val senderTimeText by bindOptionalView<TextView>(R.id.senderTime)
    val senderNameText by bindOptionalView<TextView>(R.id.senderName)
    val savedText by bindOptionalView<TextView>(R.id.savedText)

    /**
     * The base constructor runs first, so savedContent already exists here.
     */
    init {
        savedContent.inflate(contentLayout, true)
    }
}
