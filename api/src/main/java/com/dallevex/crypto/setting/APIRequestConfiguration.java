package com.dallevex.crypto.setting;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from properties under crypto.api. The token key and secret must equal those the UI signs
 * its tokens with, and each internal key pair those the UI, hot wallet and manage programs sign
 * their requests with; the defaults equal the defaults of those programs.
 */
@Component
@ConfigurationProperties("crypto.api")
public class APIRequestConfiguration {

    private int maxRequestBodySize = 64 * 1024;

    private String tokenKey = "tokenKey";
    private String tokenSecret = "tokenSecret";

    private InternalAuth ui = new InternalAuth("UIInternalKey", "UIInternalSecret");
    private InternalAuth wallet = new InternalAuth("WalletInternalKey", "WalletInternalSecret");
    private InternalAuth manage = new InternalAuth("ManageInternalKey", "ManageInternalSecret");

    public int getMaxRequestBodySize() {
        return maxRequestBodySize;
    }

    public void setMaxRequestBodySize(int maxRequestBodySize) {
        this.maxRequestBodySize = maxRequestBodySize;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public InternalAuth getUi() {
        return ui;
    }

    public void setUi(InternalAuth ui) {
        this.ui = ui;
    }

    public InternalAuth getWallet() {
        return wallet;
    }

    public void setWallet(InternalAuth wallet) {
        this.wallet = wallet;
    }

    public InternalAuth getManage() {
        return manage;
    }

    public void setManage(InternalAuth manage) {
        this.manage = manage;
    }

    /**
     * The API key and secret of one internal caller.
     */
    public static class InternalAuth {

        private String apiKey;
        private String apiSecret;

        public InternalAuth() {
        }

        public InternalAuth(String apiKey, String apiSecret) {
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
        }

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public String getApiSecret() {
            return apiSecret;
        }

        public void setApiSecret(String apiSecret) {
            this.apiSecret = apiSecret;
        }
    }
}
