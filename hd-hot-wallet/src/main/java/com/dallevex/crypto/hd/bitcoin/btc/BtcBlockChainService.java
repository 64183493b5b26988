/*
 * Configures the shared Bitcoin block scanner for BTC and is created only when
 * crypto.wallet.btc.enabled is true. It supplies the RPC service, start block and confirmation
 * depth to BitcoinBlockChainService and keeps the inherited block processing.
 */
package com.dallevex.crypto.hd.bitcoin.btc;

import com.dallevex.crypto.blockchain.hd.address.BtcAddressGenerator;
import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.bitcoin.BitcoinBlockChainService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.btc.enabled", havingValue = "true")
public class BtcBlockChainService extends BitcoinBlockChainService {

    /**
     * Start height and the hash below come from properties with these defaults and are handed to
     * the base class as the scan start.
     */
    @Value("${crypto.wallet.btc.start-block-height:536860}")
    long startBlockHeight = 536860;

    @Value("${crypto.wallet.btc.start-block-hash:0000000000000000001fca30f323105d7098c0ad6da48d949fab5ab3d2e36648}")
    String startBlockHash = "0000000000000000001fca30f323105d7098c0ad6da48d949fab5ab3d2e36648";

    /**
     * Confirmation depth returned by getSafeBlockConfirms, 2 by default.
     */
    @Value("${crypto.wallet.btc.safe-block-confirms:2}")
    int safeBlockConfirms = 2;

    @Autowired
    BtcRpcService btcRpcService;

    public BtcBlockChainService(@Autowired BtcAddressGenerator addressGenerator) {
        // Both currency arguments are BTC here, where the BCH service passes BCH and BTC.
        super(addressGenerator, "BTC", "BTC");
    }

    @Override
    protected AbstractRpcService getRpcService() {
        return btcRpcService;
    }

    @Override
    protected long getStartBlockHeight() {
        return this.startBlockHeight;
    }

    @Override
    protected String getStartBlockHash() {
        return this.startBlockHash;
    }

    @Override
    protected long getSafeBlockConfirms() {
        return this.safeBlockConfirms;
    }

}
