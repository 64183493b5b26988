/*
 * Reuses the calls of BitcoinRpcService against the Litecoin node by returning the injected
 * LtcRpcClient from getRpcClient; like that client, it exists only when crypto.wallet.ltc.enabled
 * is "true".
 */
package com.dallevex.crypto.hd.bitcoin.ltc;

import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.bitcoin.BitcoinRpcService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "crypto.wallet.ltc.enabled", havingValue = "true")
public class LtcRpcService extends BitcoinRpcService {

    @Autowired
    LtcRpcClient rpcClient;

    @Override
    protected RpcClient getRpcClient() {
        return this.rpcClient;
    }
}
