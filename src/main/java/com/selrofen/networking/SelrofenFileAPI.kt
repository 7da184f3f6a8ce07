package com.selrofen.networking

import com.selrofen.networking.model.FileProxyUploadResponse
import io.reactivex.rxjava3.core.Single
import java.io.File
import okhttp3.OkHttpClient

/**
 * Upload and download of encrypted attachment files. Two families: the S3 one (initialize, files by
 * name in a bucket) served by SelrofenAmazonS3FileAPI, and the file proxy one (initializeProxy,
 * files by guid through the server's file proxy) served by SelrofenFileProxyAPI. Each
 * implementation answers the other family with false / empty results.
 */
interface SelrofenFileAPI {

    fun initialize(
        httpClient: OkHttpClient,
        endpoint: String,
        apiKey: String,
        secretKey: String,
        bucket: String,
        region: String?
    ): Boolean

    fun initializeProxy(
        networkClient: NetworkClient,
        httpClient: OkHttpClient,
        endpoint: String,
        cipher: NetworkCipher,
        forceUseCertPinning: Boolean?
    ): Boolean

    fun cancelFile(fileName: String)

    fun doesFileExist(fileName: String): Single<Boolean>

    fun downloadFile(
        fileName: String,
        outputFile: File,
        progressListener: (downloadedBytes: Long, fileSize: Long) -> Unit
    ): Single<Boolean>

    fun uploadFile(
        fileName: String,
        inputFile: File,
        progressListener: (uploadedBytes: Long, fileSize: Long) -> Unit
    ): Single<Boolean>

    fun uploadFile(
        userIDHash: String,
        appID: String,
        devID: String,
        ctr: Long,
        inputFile: File,
        progressListener: (downloadedBytes: Long, fileSize: Long) -> Unit
    ): Single<FileProxyUploadResponse>

    fun downloadFile(
        userIDHash: String,
        appID: String,
        devID: String,
        ctr: Long,
        guid: String,
        domain: String?,
        outputFile: File,
        progressListener: (downloadedBytes: Long, fileSize: Long) -> Unit
    ): Single<Boolean>
}
