// Stand-in for ebson's com.github.kohanyirobert.ebson.BsonDocuments (not served by any registry):
// builds BsonDocuments and reads and writes them as BSON bytes. The encoding is handed on to
// org.mongodb:bson. Field values map to BSON types: String = string, byte[] = binary, null = null,
// Boolean, Integer = int32, Long = int64, Double, Map = embedded document, List = array.
package com.github.kohanyirobert.ebson;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BsonDocuments {

    private BsonDocuments() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The number of bytes writeTo puts for this document. */
    public static int binarySize(BsonDocument document) {
        return encode(document).length;
    }

    /** Puts the document's BSON bytes at the buffer's position and moves the position past them. */
    public static void writeTo(ByteBuffer buffer, BsonDocument document) {
        buffer.put(encode(document));
    }

    /**
     * Reads one document starting at the buffer's position (its first four bytes, little-endian,
     * give its length) and moves the position past it.
     */
    public static BsonDocument readFrom(ByteBuffer buffer) {
        int length = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt(buffer.position());
        if (length < 5 || length > buffer.remaining()) {
            throw new IllegalArgumentException("Bad BSON document length " + length + " with "
                    + buffer.remaining() + " bytes left");
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        org.bson.BsonDocument decoded;
        try (BsonBinaryReader reader = new BsonBinaryReader(ByteBuffer.wrap(bytes))) {
            decoded = new BsonDocumentCodec().decode(reader, DecoderContext.builder().build());
        }
        return fromBson(decoded);
    }

    public static final class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        Builder() {
        }

        public Builder putAll(Map<String, ?> map) {
            fields.putAll(map);
            return this;
        }

        public BsonDocument build() {
            return new BsonDocument(fields);
        }
    }

    private static byte[] encode(BsonDocument document) {
        BasicOutputBuffer out = new BasicOutputBuffer();
        try (BsonBinaryWriter writer = new BsonBinaryWriter(out)) {
            new BsonDocumentCodec().encode(writer, toBson(document), EncoderContext.builder().build());
        }
        return out.toByteArray();
    }

    private static org.bson.BsonDocument toBson(Map<?, ?> map) {
        org.bson.BsonDocument document = new org.bson.BsonDocument();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            document.put(String.valueOf(entry.getKey()), toBsonValue(entry.getValue()));
        }
        return document;
    }

    private static BsonValue toBsonValue(Object value) {
        if (value == null) {
            return BsonNull.VALUE;
        } else if (value instanceof String) {
            return new BsonString((String) value);
        } else if (value instanceof byte[]) {
            return new BsonBinary((byte[]) value);
        } else if (value instanceof Boolean) {
            return BsonBoolean.valueOf((Boolean) value);
        } else if (value instanceof Integer) {
            return new BsonInt32((Integer) value);
        } else if (value instanceof Long) {
            return new BsonInt64((Long) value);
        } else if (value instanceof Double) {
            return new BsonDouble((Double) value);
        } else if (value instanceof Map) {
            return toBson((Map<?, ?>) value);
        } else if (value instanceof List) {
            BsonArray array = new BsonArray();
            for (Object element : (List<?>) value) {
                array.add(toBsonValue(element));
            }
            return array;
        }
        throw new IllegalArgumentException("No BSON type for " + value.getClass().getName());
    }

    private static BsonDocument fromBson(org.bson.BsonDocument document) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
            fields.put(entry.getKey(), fromBsonValue(entry.getValue()));
        }
        return new BsonDocument(fields);
    }

    private static Object fromBsonValue(BsonValue value) {
        switch (value.getBsonType()) {
            case NULL:
                return null;
            case STRING:
                return value.asString().getValue();
            case BINARY:
                return value.asBinary().getData();
            case BOOLEAN:
                return value.asBoolean().getValue();
            case INT32:
                return value.asInt32().getValue();
            case INT64:
                return value.asInt64().getValue();
            case DOUBLE:
                return value.asDouble().getValue();
            case DOCUMENT:
                return fromBson(value.asDocument());
            case ARRAY:
                List<Object> list = new ArrayList<>();
                for (BsonValue element : value.asArray()) {
                    list.add(fromBsonValue(element));
                }
                return list;
            default:
                throw new IllegalArgumentException("Unsupported BSON type " + value.getBsonType());
        }
    }
}
