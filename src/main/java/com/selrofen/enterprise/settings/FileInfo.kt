/*
 * Holds a file's name, modification time and size as display strings.
 */
package com.selrofen.enterprise.settings

data class FileInfo(
    val name: String,
    val lastModified: String,
    val size: String)
