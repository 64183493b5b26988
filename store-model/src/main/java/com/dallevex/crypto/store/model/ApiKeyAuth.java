package com.dallevex.crypto.store.model;

import com.dallevex.crypto.store.AbstractEntity;
import com.dallevex.crypto.util.IpUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * API key of a user. The key is unique, and a user may own several keys.
 */
@Entity
@Table(name = "api_key_auths", uniqueConstraints = {
        @UniqueConstraint(name = "UNI_API_KEY", columnNames = { "apiKey" }) }, indexes = {
                @Index(name = "IDX_USER_ID", columnList = "userId") })
public class ApiKeyAuth extends AbstractEntity {

    @Column(nullable = false, updatable = false)
    public long userId;

    @Column(nullable = false, updatable = false, length = 100)
    public String apiKey;

    @Column(nullable = false, updatable = false, length = 100)
    public String apiSecret;

    @Column(nullable = false, updatable = false, length = 200)
    public String description;

    // enabled is the only column that changes after insert.
    @Column(nullable = false)
    public boolean enabled;

    @Column(nullable = false, updatable = false)
    public boolean canTrade;

    @Column(nullable = false, updatable = false)
    public boolean canWithdraw;

    /**
     * A request is allowed when (ip & netmask) == netAddress. A netAddress of 0 means no
     * restriction.
     */
    @Column(nullable = false, updatable = false)
    public int netAddress;

    @Column(nullable = false, updatable = false)
    public int netmask;

    /**
     * Accepts an empty string (no restriction), an address such as "1.2.3.4", or a network such as
     * "1.2.3.0/24".
     */
    public void setIpRestriction(String ip) {
        if (ip == null || ip.isEmpty()) {
            this.netAddress = 0;
            this.netmask = 0;
            return;
        }
        String[] ss = ip.split("/");
        int bits = ss.length == 1 ? 32 : Integer.parseInt(ss[1]);
        this.netmask = bits == 0 ? 0 : -1 << (32 - bits);
        this.netAddress = IpUtil.ipAddrToInt(ss[0]) & this.netmask;
    }

    @Override
    public String toString() {
        return String.format("{ApiKeyAuth: id=%s, userId=%s, apiKey=%s, enabled=%s, canTrade=%s, canWithdraw=%s}",
                this.id, this.userId, this.apiKey, this.enabled, this.canTrade, this.canWithdraw);
    }
}
