/*
 * Builds link previews: parseCoroutine starts one parse per link, and each parse fetches the page
 * and reads its title and og: meta tags into a RichLinkMetaData. When preview images are enabled,
 * the favicon and og:image URLs found are each downloaded once and re-encoded as PNG. They are
 * then packed into a LinkProto.LinkImageData, written to a temporary file, encrypted and uploaded
 * through FileManager, either directly or via proxy. parseCoroutine must run first, because it
 * sets the newHttpClient that parse and downloadImage share. While that client is null, every
 * request is treated as failed.
 */
package com.selrofen.messaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.protobuf.ByteString
import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.files.FileEncryptionRequest
import com.selrofen.files.FileEncryptionResult
import com.selrofen.files.FileManager
import com.selrofen.proto.LinkProto
import com.selrofen.util.domain
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import timber.log.Timber

/**
 * Acts as its own CoroutineScope, so the async calls that start the parses are children of job and
 * run on Dispatchers.IO.
 */
class RichLinkParser : CoroutineScope {

    private val job = Job()
    /**
     * Rebuilt on each access, but it always combines the same job with the IO dispatcher, so all
     * children share one parent.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Replaced on every parseCoroutine call and read by parse and downloadImage while that call
     * runs.
     */
    private var newHttpClient: OkHttpClient? = null

    companion object {
        const val HEADER_CONTENT_TYPE = "Content-Type"
        const val SUPPORTED_CONTENT_TYPE = "text/html"

        private const val USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/601.2.4 (KHTML, like Gecko) Version/9.0.1 Safari/601.2.4 facebookexternalhit/1.1 Facebot Twitterbot/1.0"
    }

    /**
     * Blocks the calling thread until every parse, image download and the upload have finished.
     * The metadata list keeps input order and leaves out links whose parse returned null. The
     * image metadata is null when no image was downloaded or any upload step failed.
     */
    @Throws(InterruptedException::class)
    fun parseCoroutine(
        links: ArrayList<String>,
        fileManager: FileManager,
        viaProxy: Boolean
    ): RichLinkInfo {
        val selrofenNetworkClient = SelrofenCore.coreContext.networkClient
        newHttpClient = selrofenNetworkClient.newHttpClient(false, USER_AGENT)

        var innerRichLinkMetaDataList = ArrayList<RichLinkMetaData>()
        var innerLinkImageDataItems = ArrayList<LinkProto.LinkImageDataItem.Builder>()
        var innerRichLinkImageMetaData: RichLinkImageMetaData? = null

        val deferredRichLinkData = arrayListOf<Deferred<RichLinkMetaData?>>()
        val deferredImageFetch = hashMapOf<String, Deferred<ByteArray?>>()

        // Every parse is started before any is awaited, so the pages load concurrently.
        links.forEach { link ->
            deferredRichLinkData.add(async { parse(link) })
        }

        // Inside this block, async resolves to runBlocking's own scope rather than the class
        // scope. The image downloads therefore run on the blocked thread's event loop, and because
        // downloadImage has no suspension points they run one at a time.
        runBlocking {
            deferredRichLinkData.forEach { deferredItem ->
                val dataItem = deferredItem.await()

                // Error records from parse carry no image URLs, so only pages that were actually
                // parsed queue downloads.
                if (SelrofenCore.isLinkPreviewImagesEnabled() && dataItem != null) {
                    val favIconUrl = dataItem.favIconUrl
                    if (!favIconUrl.isNullOrBlank()) {
                        if (!deferredImageFetch.containsKey(favIconUrl)) {
                            deferredImageFetch[favIconUrl] =
                                async { downloadImage(favIconUrl) }
                        }
                    }
                    val ogImageUrl = dataItem.ogImage
                    if (!ogImageUrl.isNullOrBlank()) {
                        if (!deferredImageFetch.containsKey(ogImageUrl)) {
                            deferredImageFetch[ogImageUrl] =
                                async { downloadImage(ogImageUrl, true, 20) }
                        }
                    }
                }

                // Save the dataItem so that LinkDataItems & RichLinks can be correlated easily
                dataItem?.let { innerRichLinkMetaDataList.add(it) }

            }

            // Downloads that returned null are skipped and get no data item. HashMap iteration
            // order means the order of the items is not tied to the order of the links.
            deferredImageFetch.forEach { (linkUrlForImage, deferredImageFetch) ->
                deferredImageFetch.await()?.let { imageData ->
                    val linkImage = ByteString.copyFrom(imageData)

                    // One URL can be both a favicon and an og:image, for example across two links,
                    // and then both fields of one item are set below.
                    val hasFavIcon = innerRichLinkMetaDataList.any { it.favIconUrl == linkUrlForImage }
                    val hasOgImage = innerRichLinkMetaDataList.any { it.ogImage == linkUrlForImage }

                    // if we only have 1 link, create 1 LinkImageDataItem which can store both the favicon and ogImage
                    // Otherwise create a distinct LinkImageDataItem for each image
                    val linkDataItem = if (innerRichLinkMetaDataList.size == 1 && innerLinkImageDataItems.isNotEmpty()) {
                        innerLinkImageDataItems.first()
                    } else {
                        val linkImageItem = LinkProto.LinkImageDataItem.newBuilder()
                        innerLinkImageDataItems.add(linkImageItem)
                        linkImageItem
                    }

                    if (hasFavIcon) {
                        linkDataItem.setFavIconUrl(linkUrlForImage)
                        linkDataItem.setFaviconImage(linkImage)
                    }

                    if (hasOgImage) {
                        linkDataItem.setImageUrl(linkUrlForImage)
                        linkDataItem.setOgImage(linkImage)
                    }
                }
            }

            // When no image was downloaded, nothing is uploaded and the image metadata stays null.
            if (innerLinkImageDataItems.isNotEmpty()) {
                val linkImageData = LinkProto.LinkImageData.newBuilder()
                    .addAllDataItem(innerLinkImageDataItems.map { it.build() }).build()
                innerRichLinkImageMetaData =
                    uploadEncryptedLinkFile(linkImageData, fileManager, viaProxy)
            }

            // At this point we are done processing the links, either with or without images
        }

        return RichLinkInfo(innerRichLinkMetaDataList, innerRichLinkImageMetaData)
    }

    /**
     * Parse the given url and return the meta data.
     */
    fun parse(url: String): RichLinkMetaData? {
        // Computed before the try so the fallback records can carry it; getBaseDomain catches its
        // own exceptions.
        val siteName = getBaseDomain(url, false)

        try {
            // If url is empty we want to skip the network call and just return a rich link
            // record with the base domain as the site name
            var title: String? = null
            var ogSiteName: String? = null
            var description: String? = null
            var ogImage: String? = null
            var titleTag: String? = null
            var favIconUrl: String? = null

            // An empty url makes no request and yields a record with every tag field null.
            if (url.isNotEmpty()) {
                val request = Request.Builder()
                    .url(url)
                    .build()
                // A blocking call, which is why parse runs on the IO dispatcher. A null client
                // gives a null response, which the next check treats as failure.
                val response = newHttpClient?.newCall(request)?.execute()
                val contentTypes = response?.headers(HEADER_CONTENT_TYPE)
                // Matched by substring, so a header value such as "text/html; charset=utf-8"
                // counts as supported.
                val hesSupportedContentType = contentTypes?.any { it.contains(SUPPORTED_CONTENT_TYPE) } ?: false
                // A missing or non-2xx response is closed and gives either a url-and-siteName
                // record or null, depending on enableLinkPreviewsWithErrors.
                if (response?.isSuccessful != true) {
                    response?.close()
                    return if (SelrofenCore.enableLinkPreviewsWithErrors) {
                        RichLinkMetaData(
                            url = url,
                            siteName = siteName
                        )
                    } else {
                        null
                    }
                }

                // A successful non-HTML response skips parsing, yet it still returns a full record
                // with null tags and no favicon URL rather than null.
                if (response.isSuccessful && response.body() != null && hesSupportedContentType) {
                    response.body()?.run {
                        // string() reads the whole body into memory before Jsoup parses it.
                        val document = Jsoup.parse(string())
                        titleTag = document.title()

                        // we also want the content attribute of property="og:title" and other og tags
                        val optionalTags = document.select("meta[property^=og:]")

                        // A repeated property keeps its last occurrence, and a later blank one
                        // sets the field back to null.
                        for (tag in optionalTags) {

                            when (tag.attr("property")) {
                                "og:title" -> title = tag.attr("content").takeIf { it.isNotBlank() }
                                "og:site_name" -> ogSiteName =
                                    tag.attr("content").takeIf { it.isNotBlank() }
                                "og:description" -> description =
                                    tag.attr("content").takeIf { it.isNotBlank() }
                                "og:image" -> ogImage =
                                    tag.attr("content").takeIf { it.isNotBlank() }
                            }
                        }

                        // The favicon URL is always the host root's /favicon.ico and is never read
                        // from the page's link tags.
                        favIconUrl = getFavIconUrl(url)
                    }
                }
                response.close()
            }

            Timber.d("OG tags: ogSiteName = \"${ogSiteName}\", ogTitle = \"$title\", ogDecription = \"$description\", ogImage = \"$ogImage\", favIconUrl = \"$favIconUrl\", titleTag = \"$titleTag\", siteName = \"$siteName\"")

            return RichLinkMetaData(
                // General info
                url = url,
                siteName = siteName,

                // OG tags
                ogTitle = title?.let {
                    // Trace: a 1500-character title is trimmed, cut to its first 1000 characters,
                    // then trimmed again, while a title of 1000 characters or fewer is only
                    // trimmed.
                    if (it.length > 1000) {
                        it.trim().take(1000)
                    } else {
                        it
                    }
                }?.trim(),
                ogSiteName = ogSiteName?.trim(),
                ogDescription = description?.let {
                    // Same rule as the title, with a limit of 2000 characters.
                    if (it.length > 2000) {
                        it.trim().take(2000)
                    } else {
                        it
                    }
                }?.trim(),
                ogImage = ogImage,

                // Extra info
                titleTag = titleTag?.trim(),
                favIconUrl = favIconUrl
            )
        } catch (e: Exception) {
            // Any failure, such as a malformed URL rejected by Request.Builder or an I/O error,
            // gets the same fallback as an HTTP error.
            Timber.d(e)

            return if (SelrofenCore.enableLinkPreviewsWithErrors) {
                RichLinkMetaData(
                    url = url,
                    siteName = siteName
                )
            } else {
                null
            }
        }
    }

    private fun getHost(url: String?): String {
        url?.let {
            val len = url.length
            if (len == 0) {
                return ""
            }

            // Skip past the scheme separator, if there is one
            val startIndex = url.indexOf("//")
            val start = if (startIndex == -1) 0 else startIndex + 2
            val end: Int = url.indexOf('/', start).let { returnValue -> if (returnValue < 0) len else returnValue }

            val port = url.indexOf(':', start)
            // A colon after the first '/' belongs to the path and is ignored.
            val portIndex = if (port in 1 until end) port else end
            return url.substring(start, portIndex)
        }
        return ""
    }

    private fun getBaseDomain(url: String, forFavIcon: Boolean): String {
        return try {
            val host = getHost(url)
            var start = 0
            // For favicons, the full host including www is kept, so the icon is requested from the
            // exact host.
            if (host.startsWith("www") && !forFavIcon) {
                var next = host.indexOf('.')
                val last = host.lastIndexOf('.')
                while (next < last) {
                    start = next + 1
                    next = host.indexOf('.', start)
                }
            }
            if (start > 0) {
                host.substring(start)
            } else {
                host
            }
        } catch (e: Exception) {
            Timber.d("Error parsing base domain")
            ""
        }
    }

    private fun getFavIconUrl(url: String): String {
        return "https://${getBaseDomain(url, true)}/favicon.ico"
    }

    /**
     * Only called for widths above 656, so it always shrinks. For example, 1312x800 gives a ratio
     * of 2.0 and a size of 656x400. The height rounds down, so 2000x1 gives height 0, which
     * createScaledBitmap rejects with an exception that downloadImage catches.
     */
    private fun scaleImage(bitmap: Bitmap): Bitmap {
        val newWidth = 656
        val ratio = bitmap.width.toFloat() / newWidth
        val newHeight = (bitmap.height / ratio).toInt()

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    /**
     * Returns PNG bytes, or null for an HTTP failure, data BitmapFactory cannot decode, or any
     * exception. Any decodable format is re-encoded as PNG.
     */
    private fun downloadImage(
        imageUrl: String,
        scaleDown: Boolean = false,
        quality: Int = 100
    ): ByteArray? {
        try {
            val request = Request.Builder()
                .url(imageUrl)
                .build()
            val response = newHttpClient?.newCall(request)?.execute()
            if (response?.isSuccessful != true) {
                response?.close()
                return null
            }

            if (!response.isSuccessful || response.body() == null) {
                return null
            }
            response.body()?.run {
                val byteStream = this.byteStream()
                // use closes the stream after decoding. decodeStream returns null when the bytes
                // are not an image.
                var bitmap = byteStream.use { BitmapFactory.decodeStream(it) }

                if (scaleDown && (bitmap?.width ?: 0) > 656) {
                    bitmap = scaleImage(bitmap)
                }

                if (bitmap == null) return null

                ByteArrayOutputStream().use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream)
                    return outputStream.toByteArray()
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
        return null
    }

    /**
     * Each step can fail and return null. A failed write deletes the temp file, and the plaintext
     * copy is deleted as soon as encryption returns, whether or not it succeeded.
     */
    private fun uploadEncryptedLinkFile(
        linkImageData: LinkProto.LinkImageData,
        fileManager: FileManager,
        viaProxy: Boolean
    ): RichLinkImageMetaData? {
        Timber.d("Uploading link file. ViaProxy: $viaProxy")
        var fileResult: FileEncryptionResult

        val file = fileManager.createTemporaryFile()
        try {
            FileOutputStream(file).use {
                it.write(linkImageData.toByteArray())
            }
        } catch (ex: Exception) {
            Timber.d("Unable to save rich link file to temp file")
            // delete the temp file
            file.delete()
            return null
        }

        // Encrypt the file
        val path = file.absolutePath
        val encryptionRequest = FileEncryptionRequest(path)
        // Get file encryption result
        fileResult = fileManager.encryptFile(encryptionRequest)
        // delete the temp file
        file.delete()

        if (!fileResult.success) {
            Timber.d("Unable to encrypt rich link file")
            return null
        }

        // Upload the file
        if (!viaProxy) {
            val fileUploadResult = fileManager.uploadFile(fileResult.guid)
            if (!fileUploadResult) {
                Timber.d("Unable to upload encrypted rich link file")
                return null
            }
            Timber.d("successfully managed to upload encrypted rich link file")
            return RichLinkImageMetaData(
                fileResult.guid,
                fileResult.decryptionKey,
                fileResult.fileHash,
                SelrofenUser.getSelfUser().domain()
            )
        } else {
            val response = fileManager.uploadFileWithProxy(fileResult.guid)
            // An empty guid from the proxy is treated the same as no response.
            if (response == null || response.guid.isEmpty()) {
                Timber.d("Unable to upload encrypted rich link file via proxy")
                return null
            }
            Timber.d("successfully managed to upload encrypted link file via proxy")

            return RichLinkImageMetaData(
                response.guid,
                fileResult.decryptionKey,
                fileResult.fileHash,
                response.domain
            )
        }
    }
}
