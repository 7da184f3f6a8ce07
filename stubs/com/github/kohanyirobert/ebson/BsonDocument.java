// Stand-in for ebson's com.github.kohanyirobert.ebson.BsonDocument (not served by any registry): a
// BSON document as a map of field names to values, in field order. BsonDocuments reads and writes it.
package com.github.kohanyirobert.ebson;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BsonDocument extends LinkedHashMap<String, Object> {

    BsonDocument(Map<String, ?> fields) {
        super(fields);
    }
}
