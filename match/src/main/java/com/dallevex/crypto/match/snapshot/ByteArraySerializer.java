/*
 * Writes a byte array into JSON as one hex string from ByteUtil.toHexString, which
 * ByteArrayDeserializer reads back through ByteUtil.fromHexString.
 */
package com.dallevex.crypto.match.snapshot;

import com.dallevex.crypto.util.ByteUtil;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a byte array as a hex string.
 */
public class ByteArraySerializer extends JsonSerializer<byte[]> {

    @Override
    public void serialize(byte[] value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The bytes go out as a single string value, not as an array of numbers.
        gen.writeString(ByteUtil.toHexString(value));
    }
}
