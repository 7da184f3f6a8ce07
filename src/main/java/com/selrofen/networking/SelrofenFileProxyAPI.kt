/*
 * Implements the file API against an HTTP proxy that accepts requests encrypted with a session
 * cipher. initializeProxy must succeed first, because it fills the endpoint, the clients, the
 * cipher and the cert pinning mode that the other calls read from lateinit fields. uploadFile
 * posts a multipart form holding the encrypted request and the file, then deciphers the JSON
 * reply. downloadFile posts an encrypted envelope to get a download URL, then fetches that URL
 * with a client picked by the pinning mode and streams the bytes into the output file. The
 * remaining interface methods return false or do nothing.
 */
package com.selrofen.networking

import com.google.gson.Gson
import com.selrofen.networking.model.FileProxyDownloadRequest
import com.selrofen.networking.model.FileProxyDownloadResponse
import com.selrofen.networking.model.FileProxyUploadRequest
import com.selrofen.networking.model.FileProxyUploadResponse
import com.selrofen.networking.util.host
import io.reactivex.rxjava3.core.Single
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Instances come only from create(), and each new instance needs its own initializeProxy call
 * before uploading or downloading.
 */
class SelrofenFileProxyAPI private constructor() : SelrofenFileAPI {
    private var endpoint: String = ""
    private lateinit var httpClient: OkHttpClient
    private lateinit var networkClient: NetworkClient
    private lateinit var cipher: NetworkCipher
    /**
     * Three modes: true or false fixes the choice of client for downloads, while null decides per
     * download URL from its host.
     */
    private var forceUseCertPinning: Boolean? = null

    companion object {
        private val MEDIA_TYPE_PLAIN_TEXT = MediaType.parse("text/plain")
        private val MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream")
        private const val HEADER_CONTENT_DISPOSITION = "Content-Disposition"
        private const val HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding"
        /**
         * Compared case-insensitively as a suffix of the download URL's host.
         */
        const val AMAZON_S3 = "amazonaws.com"

        fun create(): SelrofenFileAPI =
            SelrofenFileProxyAPI()

        private const val FILE_PROXY_ENDPOINT = "/fileproxy"
    }

    /**
     * Returns false without touching any field when the endpoint is empty; otherwise stores every
     * argument and returns true.
     */
    override fun initializeProxy(
        networkClient: NetworkClient,
        httpClient: OkHttpClient,
        endpoint: String,
        cipher: NetworkCipher,
        forceUseCertPinning: Boolean?
    ): Boolean {
        // Each log branch matches one of the three pinning modes kept in forceUseCertPinning.
        if (forceUseCertPinning == true) {
            Timber.i("Initializing File API with cert pinning")
        } else if (forceUseCertPinning == false) {
            Timber.i("Initializing File API without cert pinning")
        } else {
            Timber.i("Initializing File API with url based cert pinning")
        }

        Timber.d("endpoint: $endpoint")
        if (endpoint.isEmpty()) {
            Timber.e("Invalid endpoint")
            return false
        }

        this.endpoint = if (endpoint.startsWith("https://")) endpoint else "https://$endpoint"
        this.networkClient = networkClient
        this.httpClient = httpClient
        this.cipher = cipher
        this.forceUseCertPinning = forceUseCertPinning
        Timber.d("Initialized File API with endpoint: ${this.endpoint}")
        return true
    }

    override fun uploadFile(
        userIDHash: String,
        appID: String,
        devID: String,
        ctr: Long,
        inputFile: File,
        progressListener: (Long, Long) -> Unit
    ): Single<FileProxyUploadResponse> {
        // The request is serialized to JSON and encrypted; the cipher's sessionJsonID travels
        // unencrypted beside it as the appId part.
        val request = FileProxyUploadRequest(userIDHash, appID, devID, ctr)
        val body = gson.toJson(request)
        val appIDJson = cipher.sessionJsonID
        val encryptedBody = cipher.cipherSession(body)

        // The file part is added with hand-built headers instead of addFormDataPart, so its field
        // name is blob and its filename is the literal text null.
        val headers: Headers = Headers.of(
            HEADER_CONTENT_DISPOSITION,
            "form-data; name=\"blob\"; filename=\"null\"",
            HEADER_CONTENT_TRANSFER_ENCODING,
            "binary"
        )

        val multiPartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "appId",
                null,
                RequestBody.create(MEDIA_TYPE_PLAIN_TEXT, appIDJson)
            )
            .addFormDataPart(
                "encrypted",
                null,
                RequestBody.create(MEDIA_TYPE_PLAIN_TEXT, encryptedBody)
            )
            .addPart(
                headers,
                RequestBody.create(MEDIA_TYPE_OCTET_STREAM, inputFile)
            )
            .build()

        // The multipart body and progressListener are handed to FileRequestBody together, and that
        // wrapper is what gets posted.
        val fileBody = FileRequestBody(multiPartBody, progressListener)

        // The request is built right away, but execute() runs inside map, so the blocking network
        // call happens on whichever thread subscribes.
        return Single.just(Request.Builder().url("$endpoint/fileproxy/upload").post(fileBody).build())
            .map {
                httpClient.newCall(it).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("Server returned an error: ${response.code()}")
                    // Stays as a response with two empty strings when the reply has no body.
                    var uploadResponse = FileProxyUploadResponse("", "")
                    response.body()?.let { body ->
                        val encryptedResponse = body.bytes()
                        val decipheredResponse = cipher.decipherSession(encryptedResponse)
                        val jsonResponse = String(decipheredResponse, Charsets.UTF_8)
                        uploadResponse =
                            gson.fromJson(jsonResponse, FileProxyUploadResponse::class.java)
                    }
                    uploadResponse
                }
            }
            .doOnError {
                Timber.e("Failed to upload file: ${it.message}")
                Timber.e(it)
            }
    }

    @Throws(JSONException::class)
    override fun downloadFile(
        userIDHash: String,
        appID: String,
        devID: String,
        ctr: Long,
        guid: String,
        domain: String?,
        outputFile: File,
        progressListener: (Long, Long) -> Unit
    ): Single<Boolean> {
        val fileProxyRequest = FileProxyDownloadRequest(userIDHash, appID, devID, ctr, guid, domain)
        val body = gson.toJson(fileProxyRequest)

        // Encrypt the request body
        val appIDJson = cipher.sessionJsonID
        val encryptedBody = cipher.cipherSession(body)

        // Create JSON object with app ID and encrypted body
        val envelopeObj = JSONObject().apply {
            put("appId", appIDJson)
            put("encrypted", encryptedBody)
        }

        // Carries the same appId and encrypted fields as the upload form, but as one JSON object.
        val requestBody = RequestBody.create(MediaType.parse("application/json"), envelopeObj.toString())

        // The URL lookup and the download both run only when the returned Single is subscribed,
        // on the subscribing thread; any failure of the lookup gives false.
        return Single.defer {
            // blockingGet makes the deferred block wait for the URL before it picks a client.
            val downloadURL = Single.just(Request.Builder().url("$endpoint/fileproxy/download").post(requestBody).build())
                .map {
                    val response = httpClient.newCall(it).execute()
                    if (!response.isSuccessful) {
                        response.close()
                        throw Exception("Server returned an error: ${response.code()}")
                    }
                    var downloadFileResponse = ""
                    if (it.body() != null) {
                        val encryptedResponse = response.body()!!.bytes()
                        val decipheredResponse = cipher.decipherSession(encryptedResponse)
                        val jsonResponse = String(decipheredResponse, Charsets.UTF_8)
                        // Only the url field of the deciphered reply is kept.
                        downloadFileResponse = gson.fromJson(jsonResponse, FileProxyDownloadResponse::class.java).url
                        Timber.d("DOWNLOAD URL = $downloadFileResponse")
                    }
                    downloadFileResponse
                }
                .doOnError {
                    Timber.e("Failed to upload file: ${it.message}")
                    Timber.e(it)
                }
                .onErrorReturnItem("")
                .blockingGet()

            // An empty URL, from a failed lookup or a reply without one, ends the call with false
            // before any download starts.
            if (downloadURL.isNullOrEmpty()) {
                return@defer Single.just(false)
            }

            // Without an explicit setting, cert pinning is skipped only for S3 download URLs
            val useExistingHttpClient = forceUseCertPinning ?: !downloadURL.host().endsWith(AMAZON_S3, true)
            // Example: with forceUseCertPinning null and a URL host ending in amazonaws.com,
            // useExistingHttpClient is false, so a client built by newHttpClient(false) is used.
            val newHttpClient = if (useExistingHttpClient) {
                Timber.i("Using existing http client")
                networkClient.httpClient
            } else {
                Timber.i("Creating new http client without cert pinning")
                networkClient.newHttpClient(false)
            }.newBuilder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()

            return@defer Single.just(Request.Builder().url(downloadURL).get().build())
                .map {
                    val response = newHttpClient.newCall(it).execute()
                    if (!response.isSuccessful) {
                        response.close()
                        throw Exception("Server returned an error: ${response.code()}")
                    }
                    // A successful status without a body becomes an error, which gives false.
                    return@map response.body() ?: throw Exception("Server returned an empty response")
                }.map { responseBody ->
                    val byteStream = responseBody.byteStream()
                    // Opening the stream creates or truncates outputFile before any bytes arrive.
                    val fileStream = FileOutputStream(outputFile)
                    // This declared length is passed to the listener as the total, and success is
                    // judged against it.
                    val count = responseBody.contentLength()
                    var totalRead: Long = 0
                    byteStream.use { inputStream ->
                        fileStream.use { outputStream ->
                            val buffer = ByteArray(1024)
                            var read = inputStream.read(buffer)
                            // read returns -1 at end of stream, which ends the loop.
                            while (read >= 0) {
                                outputStream.write(buffer, 0, read)
                                totalRead += read
                                progressListener.invoke(totalRead, count)
                                read = inputStream.read(buffer)
                            }
                        }
                    }
                    responseBody.close()
                    // True only when the bytes written equal the declared length.
                    return@map totalRead == count
                }.doOnError {
                    Timber.e("Failed to download file: ${it.message}")
                    Timber.e(it)
                    // Removes a partly written file when a request or copy error occurs; a false
                    // result from a length mismatch leaves the file in place.
                    outputFile.delete()
                }.onErrorReturnItem(false)
        }
    }

    /**
     * This and the next three methods fulfil the interface with fixed results.
     */
    override fun doesFileExist(fileName: String): Single<Boolean> {
        return Single.just(false)
    }

    override fun downloadFile(
        fileName: String,
        outputFile: File,
        progressListener: (Long, Long) -> Unit
    ): Single<Boolean> {
        return Single.just(false)
    }

    override fun uploadFile(
        fileName: String,
        inputFile: File,
        progressListener: (Long, Long) -> Unit
    ): Single<Boolean> {
        return Single.just(false)
    }

    /**
     * Does nothing; uploads and downloads here have no cancel hook.
     */
    override fun cancelFile(fileName: String) {

    }

    /**
     * Always returns false; this class is set up through initializeProxy instead.
     */
    override fun initialize(
        httpClient: OkHttpClient,
        endpoint: String,
        apiKey: String,
        secretKey: String,
        bucket: String,
        region: String?
    ): Boolean {
        return false
    }

    /**
     * Created on first use and shared by uploadFile and downloadFile.
     */
    private val gson: Gson by lazy {
        Gson()
    }
}
