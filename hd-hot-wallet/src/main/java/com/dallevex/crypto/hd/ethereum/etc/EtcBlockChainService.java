/*
 * Configures the ETC instance of the shared Ethereum block chain service: the inherited logic
 * reads its RPC service, starting block, confirmation depth and gas factor through the getters
 * here. Each value comes from a crypto.wallet.etc property with a default. The bean exists only
 * when crypto.wallet.etc.enabled is true, the same condition as the ETC RPC client and service
 * beans it depends on.
 */
package com.dallevex.crypto.hd.ethereum.etc;

import com.dallevex.crypto.blockchain.hd.address.EthAddressGenerator;
import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.ethereum.EthereumBlockChainService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.etc.enabled", havingValue = "true")
public class EtcBlockChainService extends EthereumBlockChainService {

    @Autowired
    EtcRpcService etcRpcService;

    /**
     * Spring sets these fields from the properties after the constructor has run. The initializers
     * are what the fields hold before injection or when the class is built outside Spring.
     */
    @Value("${crypto.wallet.etc.start-block-height:6373477}")
    long           startBlockHeight  = 6373477;

    @Value("${crypto.wallet.etc.start-block-hash:0x9a88387c1281bd6b961efc482e12afd58fd15beb9ece31afaf98eda3c68578b5}")
    String         startBlockHash    = "0x9a88387c1281bd6b961efc482e12afd58fd15beb9ece31afaf98eda3c68578b5";
    @Value("${crypto.wallet.etc.safe-block-confirms:20}")
    long safeBlockConfirms    = 20;

    @Value("${crypto.wallet.etc.gas-acceleration-factor:1.5}")
    double         gasAccelerationFactor = 1.5;

    /**
     * Passes "ETC" as the second argument and "ETH" as the third, the same third argument
     * EthBlockChainService passes.
     */
    public EtcBlockChainService(@Autowired EthAddressGenerator addressGenerator) {
        super(addressGenerator, "ETC", "ETH");
    }

    protected AbstractRpcService getRpcService() {
        return this.etcRpcService;
    }

    protected long getStartBlockHeight() {
        return this.startBlockHeight;
    }

    protected String getStartBlockHash() {
        return this.startBlockHash;
    }

    protected long getSafeBlockConfirms() {
        return this.safeBlockConfirms;
    }

    protected double getGasAccelerationFactor() {
        return this.gasAccelerationFactor;
    }
}
