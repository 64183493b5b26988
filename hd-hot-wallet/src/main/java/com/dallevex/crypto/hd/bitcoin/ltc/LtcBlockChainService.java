/*
 * Plugs Litecoin settings into the shared BitcoinBlockChainService: it supplies the LTC RPC
 * service, the height and hash to start scanning from, the confirmation depth and a per-block fee
 * estimate. The bean exists only when crypto.wallet.ltc.enabled is "true", the same condition as
 * LtcRpcService, so the injected ltcRpcService is present whenever this bean is.
 */
package com.dallevex.crypto.hd.bitcoin.ltc;

import com.dallevex.crypto.blockchain.hd.address.LtcAddressGenerator;
import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.bitcoin.BitcoinBlock;
import com.dallevex.crypto.hd.bitcoin.BitcoinBlockChainService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "crypto.wallet.ltc.enabled", havingValue = "true")
public class LtcBlockChainService extends BitcoinBlockChainService {

    @Value("${crypto.wallet.ltc.start-block-height:1474480}")
    long startBlockHeight = 1474480;

    @Value("${crypto.wallet.ltc.start-block-hash:f18b8f5e94278138f796adcb510a3aa97f3f47d57666651b5379c7fda041e4d1}")
    String startBlockHash = "f18b8f5e94278138f796adcb510a3aa97f3f47d57666651b5379c7fda041e4d1";

    @Value("${crypto.wallet.ltc.safe-block-confirms:4}")
    int safeBlockConfirms = 4;

    @Autowired
    LtcRpcService ltcRpcService;

    public LtcBlockChainService(@Autowired LtcAddressGenerator addressGenerator) {
        super(addressGenerator, "LTC", "LTC");
    }

    @Override
    protected AbstractRpcService getRpcService() {
        return ltcRpcService;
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

    @Override
    protected double calculateFee(BitcoinBlock btcBlock) {
        // The subsidy starts at 50 and halves once per full 840,000 blocks; at height 1,474,480, n
        // is 1, so the reward is 25.
        double reward = 50;
        long n = btcBlock.height / 840_000;
        for (int i = 0; i < n; i++) {
            reward = reward / 2;
        }
        // The fee is everything the first transaction pays out minus the subsidy, spread over size
        // minus 80; a size of 80 or less returns 0 instead of dividing by zero.
        double fee = btcBlock.tx.get(0).vout.stream().mapToDouble(out -> out.value.doubleValue()).sum() - reward;
        long bodySize = btcBlock.size - 80;
        return bodySize > 0 ? fee / bodySize : 0;
    }
}
