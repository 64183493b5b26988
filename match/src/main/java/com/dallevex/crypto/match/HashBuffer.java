/*
 * Reusable 256-byte scratch buffer for digest input: callers clear it, chain put calls, then flip
 * and read the result.
 */
package com.dallevex.crypto.match;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 用于存放最大256字节的ByteBuffer，用于更新MessageDigest
 * 
 */
class HashBuffer {

    ByteBuffer buffer = ByteBuffer.allocate(256);

    public void clear() {
        this.buffer.clear();
    }

    public HashBuffer putLong(long l) {
        this.buffer.putLong(l);
        return this;
    }

    public HashBuffer putInt(int i) {
        this.buffer.putInt(i);
        return this;
    }

    public HashBuffer putBigDecimal(BigDecimal bd) {
        // Sign, 16 decimals, zero-padded to 33 characters; 1.5 becomes
        // +000000000000001.5000000000000000, so values under 10^15 add 33 bytes each.
        String s = String.format("%+033.16f", bd);
        this.buffer.put(s.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public HashBuffer putBigDecimals(BigDecimal bd1, BigDecimal bd2) {
        String s = String.format("%+033.16f%+033.16f", bd1, bd2);
        this.buffer.put(s.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * Limit becomes the written length and position 0, so readers see exactly the bytes put.
     */
    public ByteBuffer flip() {
        this.buffer.flip();
        return this.buffer;
    }
}
