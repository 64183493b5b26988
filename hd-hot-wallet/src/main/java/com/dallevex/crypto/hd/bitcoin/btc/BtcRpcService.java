/*
 * Supplies BtcRpcClient to the inherited BitcoinRpcService calls, so BTC keeps the base block
 * decoding that the BCH service overrides.
 */
package com.dallevex.crypto.hd.bitcoin.btc;

import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.bitcoin.BitcoinRpcService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.btc.enabled", havingValue = "true")
public class BtcRpcService extends BitcoinRpcService {

    @Autowired
    BtcRpcClient rpcClient;

    @Override
    protected RpcClient getRpcClient() {
        return rpcClient;
    }
}
