/*
 * Declares the operations on a convo's file vault: reading it, adding, renaming and removing files
 * and links, updating its info, and deleting it.
 */
package com.selrofen.files

import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import io.reactivex.rxjava3.core.Single

/**
 * Vaults are keyed by a convo's vGroupID. File and link calls emit a FileVaultPair; info updates
 * emit a Boolean.
 */
interface FileVaultManager {
    fun getFileVault(vGroupID: String): Single<FileVaultPair>
    fun addFilesToFileVault(vGroupID: String, files: List<MessageProto.MessageBody.File>): Single<FileVaultPair>
    /**
     * The file to rename is chosen by guid, not by its current name.
     */
    fun updateExistingFileInFileVault(vGroupID: String, guid: String, newFileName: String): Single<FileVaultPair>
    fun removeFilesAndLinksFromFileVault(vGroupID: String, files: List<MessageProto.MessageBody.File>, links: List<LinkProto.Link>): Single<FileVaultPair>
    fun addLinksToFileVault(vGroupID: String, links: List<LinkProto.Link>, linkImageMeta: LinkProto.LinkImageMeta?): Single<FileVaultPair>
    fun updateFileVaultInfo(vGroupID: String, fileVaultInfo: MessageProto.MessageBody.Control.FileVaultInfo): Single<Boolean>
    /**
     * Unlike the other calls, this returns its result directly instead of through a Single.
     */
    fun deleteFileVault(vGroupID: String): Boolean
}
