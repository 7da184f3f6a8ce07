package com.selrofen.enterprise.viewall.datasources

import android.graphics.Bitmap

/**
 * Base model of one user row on the view all users screen. Every data source hands its users to
 * the screen as this type; a data source adds its own fields in a subclass (see
 * [MessageErrorUserDataSource.MessageErrorUserModel]).
 */
abstract class ViewAllUserModel(
        val serverIdHash: String,
        val primaryName: String?,
        val userAlias: String?,
        val isSelf: Boolean,
        val isHidden: Boolean,
        val isConvoModerator: Boolean,
        val isBot: Boolean,
        val userImage: Bitmap?
)
