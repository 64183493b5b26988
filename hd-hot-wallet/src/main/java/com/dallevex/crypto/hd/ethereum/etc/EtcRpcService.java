/*
 * Adapts the generic Ethereum RPC service to ETC by supplying the ETC client and replacing the
 * balance lookup. Every other call is inherited unchanged.
 */
package com.dallevex.crypto.hd.ethereum.etc;

import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.ethereum.EthereumRpcService;
import com.dallevex.crypto.hd.ethereum.EthereumUtils;
import com.dallevex.crypto.hd.rpc.JsonRpcQuery;
import com.dallevex.crypto.hd.rpc.JsonRpcStringResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.etc.enabled", havingValue = "true")
public class EtcRpcService extends EthereumRpcService {
    @Autowired
    EtcRpcClient rpcClient;

    protected RpcClient getRpcClient() {
        return this.rpcClient;
    }

    @Override
    public BigDecimal rpcGetBalance(String cur, String address, long blockHeight) {
        logger.info("[ETC] rpcGetBalance: cur: {}, address: {}, blockHeight: {}",
                cur, address, blockHeight);
        // eth_getBalance takes the block as a hex quantity, so a height of 255 is sent as "0xff".
        // The cur argument is only logged and never sent to the node.
        JsonRpcQuery query = new JsonRpcQuery("eth_getBalance", address, "0x" + Long.toHexString(blockHeight));
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        final String str = resp.checkAndGetResult();
        BigDecimal balance = EthereumUtils.hexToBigDecimal(str, 18);
        // Scale 18 with RoundingMode.DOWN truncates instead of rounding, so 1.0000000000000000009
        // becomes 1.000000000000000000. A reported balance is never rounded up.
        return balance.setScale(18, RoundingMode.DOWN);
    }
}
