/*
 * Names an input file path; @JvmOverloads lets Java callers leave out the optional guid.
 */
package com.selrofen.files

data class FileEncryptionRequest @JvmOverloads constructor(
    val inputFile: String,
    val guid: String? = null
)
