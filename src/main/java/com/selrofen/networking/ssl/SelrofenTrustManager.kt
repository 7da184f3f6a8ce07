package com.selrofen.networking.ssl

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.selrofen.networking.util.asCRLEntry
import com.selrofen.networking.util.asX509Certificate
import com.selrofen.utils.HexUtils
import java.io.InputStreamReader
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import timber.log.Timber

/**
 * X509TrustManager impl, provides certificate pinning, Certificate Revocation List (CRL) enforcement,
 * and default OS certificate validation
 */
class SelrofenTrustManager(context: Context, encodedCerts: List<String> = emptyList(), enableCRL: Boolean = true) : X509TrustManager {

    /**
     * Holds only the certs that parsed; it drives both the local trust store and pinning, and when
     * empty the OS trust store is used instead.
     */
    private val certificates = ArrayList<X509Certificate>()

    private val systemTrustManager: X509TrustManager
    val socketFactory: SSLSocketFactory

    init {
        Timber.i("Initializing Trust Manager with ${if (encodedCerts.isNotEmpty()) encodedCerts.size else "OS"} certificates")
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        encodedCerts.forEach {
            it.asX509Certificate()?.let { cert ->
                Timber.d("Loading certificate into keystore: ${cert.subjectDN.name}")
                certificates.add(cert)
                // The alias is the cert's string form, so the same certificate given twice
                // occupies one entry.
                keyStore.setCertificateEntry(cert.toString(), cert)
            }
        }
        val keyManagerFactory = KeyManagerFactory.getInstance("X509")
        // The keystore holds certificate entries only, so these key managers have no private key
        // to offer.
        keyManagerFactory.init(keyStore, null)
        val ksToUse = if (certificates.isNotEmpty()) keyStore else null // Use local keystore if certs present, else use OS
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null keystore makes the factory fall back to the platform's default trust anchors.
        trustManagerFactory.init(ksToUse)
        val trustManagers = trustManagerFactory.trustManagers
        if (trustManagers.isEmpty())
            throw NoSuchAlgorithmException("No system trust manager was found")

        // Use system TM if no certs were given
        systemTrustManager = trustManagers[0] as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        // Registering this instance rather than the system manager routes every handshake through
        // the expiry and revocation checks below.
        sslContext.init(keyManagerFactory.keyManagers, arrayOf<TrustManager>(this),  /* SecureRandom */null)
        socketFactory = sslContext.socketFactory

        // Load CRL entries from json resource file
        if (enableCRL && crlSet.isEmpty()) { loadCRLSet(context,
                DEFAULT_CRL_LIST
        ) }
        else if (!enableCRL) { crlSet.clear() }
    }

    override fun checkClientTrusted(certificates: Array<X509Certificate>, authType: String) {
        systemTrustManager.checkClientTrusted(certificates, authType)
    }

    override fun checkServerTrusted(certificates: Array<X509Certificate>, authType: String) {
        // Check every cert for validity and CRL revocation before the system checks
        certificates.forEach {
            // Every cert in the chain, intermediates and roots included, must be inside its
            // validity period.
            it.checkValidity() // Throws if expired
            checkRevocation(it) // Throws if found in CRL entries
        }
        // Chain-of-trust validation runs only after every cert passed the checks above.
        systemTrustManager.checkServerTrusted(certificates, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return systemTrustManager.acceptedIssuers
    }

    /**
     * Pins an array of certs into an OkHttp Certificate pinner and returns it
     */
    fun pinCertificates(hostname: String): CertificatePinner {
        // Strip a trailing ":port" from the hostname
        val portStart = Regex(":\\d+$").find(hostname)?.range?.start
        val strippedHostname = if (portStart != null) hostname.substring(0, portStart) else hostname
        val apiHostname = strippedHostname.substringAfter("://")
        val pinner = CertificatePinner.Builder()
        certificates.forEach {
            val pin = CertificatePinner.pin(it)
            Timber.d("Pinning certificate: hostname: $strippedHostname, cert: $pin")
            pinner.add(strippedHostname, pin)
            if ( ! strippedHostname.equals(apiHostname, ignoreCase = true)) {
                Timber.d("Pinning certificate: hostname: $apiHostname, cert: $pin")
                pinner.add(apiHostname, pin)
            }
        }
        // With no certificates given, the pinner holds no pins.
        return pinner.build()
    }

    /**
     * Loads a json file from the provided asset filename, deserializes into a List<CRLEntry> object.
     * Entries are then filtered for blank data and stored in memory
     */
    private fun loadCRLSet(context: Context, assetFileName: String) {
        // Deserialize list of CRL entries from json resource
        val list = context.assets.open(assetFileName).use {
            crlGsonParser.getAdapter(CRLList::class.java).fromJson(InputStreamReader(it))
        }
        Timber.i("Loading ${list.entries.size} CRL entries from resource file")

        // Filter out entries with an empty serial
        val filteredList = list.entries.filterNotNull().filter {
            // Only empty serials are dropped; whitespace-only serials are kept.
            val condition = (it.serial.length > 0)
            if (!condition) {
                Timber.d("Filtering out incomplete CRL entry: $condition")
            }
            condition
        }
        Timber.i("Loaded ${filteredList.size} filtered CRL entries from resource data")
        // Entries are keyed by hashCode, so a later entry with the same hash replaces the earlier
        // one.
        filteredList.forEach {
            if (crlSet.containsKey(it.hashCode()))
                Timber.d("Replacing CRL entry: \n${crlSet[it.hashCode()]} \n$it")
            crlSet[it.hashCode()] = it
        }
        Timber.i("Loaded ${crlSet.size} CRL entries into memory")
    }

    private fun checkRevocation(cert: X509Certificate) {
        val entry = cert.asCRLEntry()
        // Revocation is decided by a hashCode match alone.
        if (!crlSet.containsKey(entry.hashCode())) return

        val issuerName = cert.issuerDN.toString()
        // BigInteger.toByteArray is two's complement, so a serial with its high bit set gains a
        // leading zero byte.
        val serialHex = HexUtils.toHexString(cert.serialNumber.toByteArray())
        Timber.d("Certificate $issuerName/${serialHex} is revoked")
        throw CertificateException("Certificate ${HexUtils.toHexString(cert.serialNumber.toByteArray())} is revoked")
    }

    companion object {
        private const val DEFAULT_CRL_LIST = "onecrl.json"
        /**
         * Shared by all instances in the process: filled only while empty, and cleared by any
         * instance built with enableCRL false.
         */
        private val crlSet = HashMap<Int, CRLEntry>()
        private val crlGsonParser: Gson = GsonBuilder()
            .registerTypeAdapter(CRLList::class.java, CRLListDeserializer())
            .create()
    }
}
