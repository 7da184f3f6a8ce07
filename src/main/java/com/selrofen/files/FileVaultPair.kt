package com.selrofen.files

import com.selrofen.proto.FileVaultProto
import com.selrofen.proto.MessageProto

/**
 * Holds together a FileVaultInfo and its resulting FileVault.
 */
data class FileVaultPair(
    val fileVaultInfo: MessageProto.MessageBody.Control.FileVaultInfo?,
    val fileVault: FileVaultProto.FileVault?
)
