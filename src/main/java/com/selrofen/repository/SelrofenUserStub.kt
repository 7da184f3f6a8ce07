/*
 * Holds a user's display fields from one table row and loads the full user or avatar through the
 * repository on demand.
 */
package com.selrofen.repository

import com.selrofen.util.Optional

class SelrofenUserStub(
    private val userRepository: UserRepository,
    val idHash: String,
    val alias: String,
    val fullName: String?,
    val customName: String?,
) {
    fun getUser() = userRepository.getByServerIDHash(idHash)
    fun getUserAvatar() = getUser().map { user -> Optional(user.value?.userImage) }
    /**
     * Takes the first non-empty of customName, fullName, then alias; an empty string counts as
     * missing.
     */
    fun getPrimaryName() =
        when {
            !customName.isNullOrEmpty() -> customName
            !fullName.isNullOrEmpty() -> fullName
            else -> alias
        }
}
