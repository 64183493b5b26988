/*
 * Points the shared JSON-RPC client at the ETH node, with no username or password. Its default
 * endpoint is the same localhost:8545 as the ETC client, so with both enabled on defaults they
 * reach one node.
 */
package com.dallevex.crypto.hd.ethereum.eth;

import com.dallevex.crypto.hd.RpcClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.eth.enabled", havingValue = "true")
public class EthRpcClient extends RpcClient {
    public EthRpcClient(@Value("${crypto.wallet.eth.endpoint:http://localhost:8545}") String endpoint) {
        super(endpoint, null, null);
    }
}
