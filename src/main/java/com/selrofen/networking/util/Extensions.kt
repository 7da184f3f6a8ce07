/*
 * Gathers stateless helpers for certificates, hashing, URL parsing and polling. Certificate text
 * is stripped of its PEM markers and decoded into an X509Certificate. That certificate's issuer
 * distinguished name is split by Principal.get into the fields of a CRLEntry. Other helpers derive
 * a host and AWS region from an https URL, format UTC timestamps, poll a condition, and label a
 * network interface.
 */
package com.selrofen.networking.util

import android.net.NetworkInfo
import android.util.Base64
import com.selrofen.networking.ssl.CRLEntry
import com.selrofen.networking.ssl.IssuerField
import com.selrofen.utils.HexUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.Principal
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

private const val CERTIFICATION_BEGIN = "-----BEGIN CERTIFICATE-----"
private const val CERTIFICATION_END = "-----END CERTIFICATE-----"
private const val PUBLIC_KEY_BEGIN = "-----BEGIN PUBLIC KEY-----"
private const val PUBLIC_KEY_END = "-----END PUBLIC KEY-----"

fun String.asX509Certificate(): X509Certificate? {
    try {
        // Markers and newlines are removed so only the Base64 body reaches the decoder.
        val certificateBytes = replace(PUBLIC_KEY_BEGIN, "")
            .replace(PUBLIC_KEY_END, "")
            .replace(CERTIFICATION_BEGIN, "")
            .replace(CERTIFICATION_END, "")
            .replace("\n", "")
            .let { Base64.decode(it, Base64.DEFAULT) }

        return ByteArrayInputStream(certificateBytes).use { inputStream ->
            val certFactory = CertificateFactory.getInstance("X.509")
            // The safe cast yields null if the factory returns a certificate that is not X.509.
            certFactory.generateCertificate(inputStream) as? X509Certificate
        }

    } catch (ex: Exception) {
        // Any failure, such as bad Base64 or a malformed certificate, prints the trace and yields
        // null instead of throwing.
        ex.printStackTrace()
        return null
    }
}

fun String.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this.toByteArray(Charsets.UTF_8))

fun File.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").let { digest ->
    DigestInputStream(FileInputStream(this), digest).use { input ->
        val buffer = ByteArray(8192)
        // Each read already feeds the digest, so the loop body stays empty.
        while (input.read(buffer, 0, 8192) != -1) {}
    }
    // This runs after use has closed the stream, so the hash covers the whole file.
    digest.digest()
}

fun String.host() = substringAfter("https://").substringBefore("/")

fun String.awsRegion() = if (host().endsWith("amazonaws.com")) {
    // The region is the third label from the end. "s3.eu-west-1.amazonaws.com" has 4 labels, so
    // index 1 gives "eu-west-1".
    host().split(".").run { if (size > 3) this[lastIndex - 2] else "us-east-1" }
} else {
    "us-east-1"
}

/**
 * A new formatter is built on each call because SimpleDateFormat is not thread-safe.
 */
fun getTimestamp() = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}.format(Date())

fun Principal.get(field: IssuerField): String =
    field.tag.plus("=").let {
        // The value starts after the first "TAG=" and runs to the next comma or the end. For
        // example, with tag CN, "CN=Foo,O=Bar" gives "Foo". An absent tag gives "".
        if (name.contains(it)) {
            name.indexOf(it)
                .plus(it.length)
                .let { start ->
                    name.indexOf(",", start)
                        .run { if (this < 0) name.length else this }
                        .let { end ->
                            name.substring(start, end)
                        }
                }
        } else ""
    }

/**
 * Issuer fields missing from the distinguished name become empty strings.
 */
fun X509Certificate.asCRLEntry() = CRLEntry(
    serial = HexUtils.toHexString(serialNumber.toByteArray()),
    commonName = issuerDN.get(IssuerField.COMMON_NAME),
    orgName = issuerDN.get(IssuerField.ORG_NAME),
    orgUnitName = issuerDN.get(IssuerField.ORG_UNIT_NAME),
    countryName = issuerDN.get(IssuerField.COUNTRY_NAME),
    state = issuerDN.get(IssuerField.STATE),
    locality = issuerDN.get(IssuerField.LOCALITY),
    email = issuerDN.get(IssuerField.EMAIL)
)

/**
 * Polls get every sleepDelay ms until it returns true. A timeout of 0 or less waits indefinitely.
 */
fun waitFor(sleepDelay:Long = 50, timeout: Long = 0, get: () -> Boolean) {
    val endTime = System.currentTimeMillis() + timeout
    while (!get()) {
        Timber.i("Waiting...")
        try {
            // Interruptions are swallowed, so polling continues.
            Thread.sleep(sleepDelay)
        }catch (e: Exception){
            /* Ignore*/
        }
        // The timeout is checked only after a sleep, so waiting can overrun it by about one
        // sleepDelay.
        if(timeout > 0 && System.currentTimeMillis() >= endTime){
            Timber.e("Timing out")
            break
        }
    }
}

/**
 * Yields typeName alone when there is no subtype.
 */
fun NetworkInfo.iface() = if (subtypeName.isNullOrEmpty())
    typeName
else
    "$typeName/$subtypeName"
