/*
 * Talks to an S3-style object store over HTTPS, addressing each object as
 * endpoint/bucket/fileName. initialize must succeed first: it validates and stores the credentials
 * and builds the V4 signer and client that every later call reads. Each transfer method follows
 * the same path. It hashes the payload, gets headers from the signer, signs the built request, and
 * then executes it synchronously inside a Single, so the blocking I/O runs on whatever scheduler
 * the caller subscribes on. Errors are logged and folded into a false result rather than emitted.
 */
package com.selrofen.networking

import com.selrofen.networking.model.FileProxyUploadResponse
import com.selrofen.networking.util.AwsRequestSigner
import com.selrofen.networking.util.AwsRequestSignerV4
import com.selrofen.networking.util.sha256
import com.selrofen.utils.HexUtils
import io.reactivex.rxjava3.core.Single
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import timber.log.Timber

class SelrofenAmazonS3FileAPI private constructor() : SelrofenFileAPI {
    private var endpoint: String = ""
    private var apiKey: String = ""
    private var secretKey: String = ""
    private var bucket: String = ""
    /**
     * Both lateinit fields are set only by a successful initialize, so calling any request method
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var awsRequestSigner: AwsRequestSigner
    private lateinit var httpClient: OkHttpClient

    override fun initialize(
        httpClient: OkHttpClient,
        endpoint: String,
        apiKey: String,
        secretKey: String,
        bucket: String,
        region: String?
    ): Boolean {
        Timber.i("Initializing File API")
        Timber.d("endpoint: $endpoint, bucket: $bucket, region: $region")
        Timber.d("apiKey: $apiKey")
        Timber.d("secretKey provided: ${secretKey.isNotEmpty()}")

        // The checks run in this order and return at the first empty value, leaving any previously
        // stored configuration untouched.
        if (endpoint.isEmpty()) {
            Timber.e("Invalid endpoint")
            return false
        }
        if (apiKey.isEmpty()) {
            Timber.e("Invalid apiKey")
            return false
        }
        if (secretKey.isEmpty()) {
            Timber.e("Invalid secretKey")
            return false
        }
        if (bucket.isEmpty()) {
            Timber.e("Invalid buckey")
            return false
        }

        this.endpoint = if (endpoint.startsWith("https://")) endpoint else "https://$endpoint"
        this.apiKey = apiKey
        this.secretKey = secretKey
        this.bucket = bucket
        this.httpClient = httpClient
        this.awsRequestSigner = AwsRequestSignerV4(endpoint, apiKey, secretKey, region)
        Timber.d("Initialized File API with endpoint: ${this.endpoint}")
        return true
    }

    override fun cancelFile(fileName: String) {
        // Queued and running calls are searched together, and matching is by substring of the full
        // URL, so "a.txt" also cancels a call for ".../data.txt".
        httpClient.dispatcher().run { listOf(queuedCalls(), runningCalls()).flatten() }
            .filter { it.request().url().toString().contains(fileName) }
            .forEach {
                Timber.e("Cancelling network call for ${it.request().url()}")
                it.cancel()
            }
    }

    override fun doesFileExist(fileName: String): Single<Boolean> {
        // The request has no body, so the payload hash is that of an empty string
        val hash = HexUtils.toHexString("".sha256())
        val headers = awsRequestSigner.generateHeaders(hash)
        val request = Request.Builder()
            .url("$endpoint/$bucket/$fileName")
            .headers(headers)
            .head()
            .build()
        // The same hash goes to header generation and to signing, so the payload hash in the
        // headers matches the one that is signed.
        val signedRequest = awsRequestSigner.signRequest(request, hash)
        // The request is built and signed eagerly, but execute() only blocks once the Single is
        // subscribed.
        return Single.just(signedRequest)
            .map { request ->
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Timber.d(response.body()?.string().toString())
                    }
                    // Any non-2xx status, such as 403 or 404, is reported as false, just like a
                    // missing file.
                    response.isSuccessful
                }
            }
            .doOnError { error ->
                Timber.e("Failed to check if file exists: ${error.message}")
                Timber.e(error)
            }
            .onErrorReturnItem(false)
    }

    override fun downloadFile(
        fileName: String,
        outputFile: File,
        progressListener: (downloadedBytes: Long, fileSize: Long) -> Unit
    ): Single<Boolean> {
        val hash = HexUtils.toHexString("".sha256())
        val headers = awsRequestSigner.generateHeaders(hash)
        val request = Request.Builder().url("$endpoint/$bucket/$fileName").headers(headers).get().build()
        val signedRequest = awsRequestSigner.signRequest(request, hash)
        return Single.just(signedRequest)
            .map { request ->
                val response = httpClient.newCall(request).execute()
                if (!response.isSuccessful) Timber.d(response.body()?.string().toString())
                // Throwing here sends the failure through doOnError and retry below.
                if (!response.isSuccessful) throw Exception("Server returned an error: ${response.code()}")
                response.body() ?: throw Exception("Server returned an empty response")
            }
            .map { responseBody ->
                val inputStream = responseBody.byteStream()
                val fileOutputStream = FileOutputStream(outputFile)
                // contentLength is -1 when the server sends no length, and that value is passed
                // unchanged to progressListener.
                val totalBytes = responseBody.contentLength()
                val success: Boolean = inputStream.use { input ->
                    fileOutputStream.use { outputStream ->
                        var downloadedBytes = 0L
                        // Reads at most 1024 bytes per pass and reports the running total after
                        // each write; for a 3000-byte body, three full reads give 1024, 2048 and
                        // 3000.
                        val buffer = ByteArray(1024)
                        var bytes: Int = input.read(buffer)
                        while (bytes >= 0) {
                            outputStream.write(buffer, 0, bytes)
                            downloadedBytes += bytes
                            progressListener(downloadedBytes, totalBytes)
                            bytes = input.read(buffer)
                        }
                        // Success means the bytes written equal the declared length exactly.
                        downloadedBytes == totalBytes
                    }
                }
                responseBody.close()
                success
            }
            .doOnError { error ->
                Timber.e("Failed to download file: ${error.message}")
                Timber.e(error)
                // Runs on every failed attempt, so a partial file is removed before each retry.
                outputFile.delete()
            }
            .retry(3)
            .onErrorReturnItem(false)
    }

    override fun uploadFile(
        fileName: String,
        inputFile: File,
        progressListener: (uploadedBytes: Long, fileSize: Long) -> Unit
    ): Single<Boolean> {
        // The whole file is read once here to hash it, before the upload streams it again.
        val hash = HexUtils.toHexString(inputFile.sha256())
        val body = FileRequestBody(
            RequestBody.create(MediaType.parse("binary/octet-stream"), inputFile),
            progressListener
        )
        // The content type matches the one given to the request body above.
        val headers = awsRequestSigner.generateHeaders(hash, "binary/octet-stream")
        val request = Request.Builder().url("$endpoint/$bucket/$fileName").headers(headers).put(body).build()
        val signedRequest = awsRequestSigner.signRequest(request, hash)
        return Single.just(signedRequest)
            .map { request ->
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) Timber.d(response.body()?.string().toString())
                    if (!response.isSuccessful) throw Exception("Server returned an error: ${response.code()}")
                    response.isSuccessful
                }
            }
            .retry(3)
            .doOnError { error ->
                Timber.e("Failed to upload file: ${error.message}")
                Timber.e(error)
            }
            .onErrorReturnItem(false)
    }

    override fun uploadFile(
        userIDHash: String,
        appID: String,
        devID: String,
        ctr: Long,
        inputFile: File,
        progressListener: (downloadedBytes: Long, fileSize: Long) -> Unit
    ): Single<FileProxyUploadResponse> {
        return Single.just(FileProxyUploadResponse("", ""))
    }

    override fun downloadFile(
        userIDHash: String,
        appID: String,
        devID: String,
        ctr: Long,
        guid: String,
        domain: String?,
        outputFile: File,
        progressListener: (downloadedBytes: Long, fileSize: Long) -> Unit
    ): Single<Boolean> {
        return Single.just(false)
    }

    override fun initializeProxy(
        networkClient: NetworkClient,
        httpClient: OkHttpClient,
        endpoint: String,
        cipher: NetworkCipher,
        forceUseCertPinning: Boolean?
    ): Boolean {
        return false
    }

    companion object {
        /**
         * This is the only way to get an instance, since the constructor is private.
         */
        fun create(): SelrofenFileAPI {
            return SelrofenAmazonS3FileAPI()
        }
    }
}
