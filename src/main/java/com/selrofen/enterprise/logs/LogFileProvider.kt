/*
 * Exposes the AndroidX FileProvider under its own class for log files.
 */
package com.selrofen.enterprise.logs

import androidx.core.content.FileProvider

class LogFileProvider : FileProvider()
