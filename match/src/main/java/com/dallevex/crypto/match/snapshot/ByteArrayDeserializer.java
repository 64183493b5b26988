package com.dallevex.crypto.match.snapshot;

import com.dallevex.crypto.util.ByteUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a hex string written by ByteArraySerializer back into a byte array.
 */
public class ByteArrayDeserializer extends JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return ByteUtil.fromHexString(p.getValueAsString());
    }
}
