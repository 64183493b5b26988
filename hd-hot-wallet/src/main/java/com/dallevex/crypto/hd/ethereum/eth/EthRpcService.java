/*
 * Binds the generic Ethereum RPC service to the ETH client. All RPC behaviour, including the
 * balance lookup that ETC overrides, comes from EthereumRpcService, which reaches the node through
 * getRpcClient.
 */
package com.dallevex.crypto.hd.ethereum.eth;

import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.ethereum.EthereumRpcService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.eth.enabled", havingValue = "true")
public class EthRpcService extends EthereumRpcService {
    @Autowired
    EthRpcClient rpcClient;

    protected RpcClient getRpcClient() {
        return this.rpcClient;
    }
}
