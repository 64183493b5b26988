/*
 * Configures the ETH instance of the shared Ethereum block chain service: the inherited logic
 * reads its RPC service, starting block, confirmation depth and gas factor through the getters
 * here. Each value comes from a crypto.wallet.eth property with a default. The bean exists only
 * when crypto.wallet.eth.enabled is true, the same condition as its ETH RPC client and service.
 */
package com.dallevex.crypto.hd.ethereum.eth;

import com.dallevex.crypto.blockchain.hd.address.EthAddressGenerator;
import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.ethereum.EthereumBlockChainService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.eth.enabled", havingValue = "true")
public class EthBlockChainService extends EthereumBlockChainService {

    @Autowired
    EthRpcService ethRpcService;

    /**
     * Spring overwrites these initializers with the property values after construction. Keep the
     * two defaults equal so both paths agree.
     */
    @Value("${crypto.wallet.eth.start-block-height:6245100}")
    long           startBlockHeight  = 6245100;

    @Value("${crypto.wallet.eth.start-block-hash:0x77b3c769881813ad5d5ea6aaa54b988e1496f972166630535c194601e574f573}")
    String         startBlockHash    = "0x77b3c769881813ad5d5ea6aaa54b988e1496f972166630535c194601e574f573";

    /**
     * Defaults to 10 confirmations, against 20 for ETC.
     */
    @Value("${crypto.wallet.eth.safe-block-confirms:10}")
    long safeBlockConfirms    = 10;

    @Value("${crypto.wallet.eth.gas-acceleration-factor:1.5}")
    double         gasAccelerationFactor = 1.5;

    public EthBlockChainService(@Autowired EthAddressGenerator addressGenerator) {
        super(addressGenerator, "ETH", "ETH");
    }

    protected AbstractRpcService getRpcService() {
        return this.ethRpcService;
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
