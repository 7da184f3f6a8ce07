/*
 * Immutable holder for an attachment Uri, whether it is new, optional file name and MIME type, and
 * voice-memo and confirmation-bypass flags.
 */
package com.selrofen.enterprise.chat

import android.net.Uri

data class ConfirmFileAttachmentData(val uri : Uri,
                                     val isNew : Boolean,
                                     val bypassConfirm : Boolean = false,
                                     val fileName : String? = null,
                                     val mimeType : String? = null,
                                     val isVoiceMemo : Boolean = false)
