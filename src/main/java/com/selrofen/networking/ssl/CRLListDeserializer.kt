/*
 * Converts revocation list JSON into a CRLList. It first picks the record array, then decodes each
 * record's base64 issuer into an X500Principal and its base64 serial into lower-case hex,
 * producing one CRLEntry or null per record.
 */
package com.selrofen.networking.ssl

import android.util.Base64
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.selrofen.networking.util.get
import java.lang.reflect.Type
import javax.security.auth.x500.X500Principal
import timber.log.Timber

/**
 * Reads a OneCRL-style revocation list: {"data": [{"issuerName": <base64 DER name>,
 * "serialNumber": <base64 serial>}, ...]}. A plain array of such records is read too. Records that
 * cannot be decoded (e.g. subject/public-key entries without an issuer) become null entries.
 */
class CRLListDeserializer : JsonDeserializer<CRLList> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CRLList {
        val records = when {
            json.isJsonArray -> json.asJsonArray
            // An object without "data", a JSON null, or a primitive falls through to an empty list
            // instead of an error.
            json.isJsonObject && json.asJsonObject.has("data") -> json.asJsonObject.getAsJsonArray("data")
            else -> null
        } ?: return CRLList(emptyList())

        // Entries stay positional: a record that is not an object becomes null rather than being
        // dropped, so the list length equals the record count.
        return CRLList(records.map { if (it.isJsonObject) toEntry(it.asJsonObject) else null })
    }

    private fun toEntry(record: JsonObject): CRLEntry? {
        return try {
            // A missing field returns null directly. A JSON-null value makes asString throw, and
            // the catch turns that into null as well.
            val issuer = record.get("issuerName")?.asString ?: return null
            val serial = record.get("serialNumber")?.asString ?: return null
            val principal = X500Principal(Base64.decode(issuer, Base64.DEFAULT))
            // Each serial byte becomes two hex digits, keeping leading zeros; for example, bytes
            // 0x0A and 0xFF give "0aff".
            CRLEntry(
                serial = Base64.decode(serial, Base64.DEFAULT).joinToString("") { "%02x".format(it) },
                commonName = principal.get(IssuerField.COMMON_NAME),
                orgName = principal.get(IssuerField.ORG_NAME),
                orgUnitName = principal.get(IssuerField.ORG_UNIT_NAME),
                countryName = principal.get(IssuerField.COUNTRY_NAME),
                state = principal.get(IssuerField.STATE),
                locality = principal.get(IssuerField.LOCALITY),
                email = principal.get(IssuerField.EMAIL)
            )
        } catch (e: Exception) {
            Timber.d("Skipping unreadable CRL record: $e")
            null
        }
    }
}
