package com.dallevex.crypto.match;

import com.dallevex.crypto.util.ByteUtil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 用于根据消息进行HASH计算并自动更新（MessageDigest）
 * 
 */
public class HashStatus {

    final MessageDigest md;

    byte[] status;

    public HashStatus() {
        try {
            this.md = MessageDigest.getInstance("MD5");
            // A fresh instance starts with the digest of no input, so status is never null.
            this.status = this.md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public void updateStatus(ByteBuffer buffer) {
        // Update md with the previous status and buffer, so each new status covers all earlier
        // updates; digest() also resets md.
        md.update(this.status);
        md.update(buffer);
        this.status = md.digest();
    }

    public void updateStatus(byte[] data) {
        // Update md with the previous status and data
        md.update(this.status);
        md.update(data);
        this.status = md.digest();
    }

    public byte[] getStatus() {
        return Arrays.copyOf(status, status.length);
    }

    public String getStatusAsString() {
        return ByteUtil.toHexString(status);
    }

    /**
     * Null keeps the current status; otherwise a copy is stored so the caller's array cannot
     * change it later.
     */
    public void setStatus(byte[] status) {
        if (status != null) {
            this.status = Arrays.copyOf(status, status.length);
        }
    }

}
