/*
 * Reports a downloaded message count with its average download time.
 */
package com.selrofen.messaging

data class MessageDownloadDetails(val messagesDownloaded: Long, val averageDownloadTime: Double)
