/*
 * One log file with its name, modified time and size as strings.
 */
package com.selrofen.enterprise.logs

import java.io.File

data class LogModel(
        val file: File,
        val name: String,
        val lastModified: String,
        val fileSize: String
)
