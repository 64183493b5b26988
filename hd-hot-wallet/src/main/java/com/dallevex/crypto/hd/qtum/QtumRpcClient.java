/*
 * Configures the shared RpcClient for the QTUM node, reading the endpoint, username and password
 * from crypto.wallet.qtum properties with built-in defaults; the bean exists only when
 * crypto.wallet.qtum.enabled is true and is injected into QtumRpcService.
 */
package com.dallevex.crypto.hd.qtum;

import com.dallevex.crypto.hd.RpcClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component("qtumRpcClient")
@ConditionalOnProperty(name = "crypto.wallet.qtum.enabled", havingValue = "true")
public class QtumRpcClient extends RpcClient {

    public QtumRpcClient(@Value("${crypto.wallet.qtum.endpoint:http://localhost:3889}") String endpoint,
            @Value("${crypto.wallet.qtum.username:qtum}") String username,
            @Value("${crypto.wallet.qtum.password:qtum}") String password) {
        super(endpoint, username, password);
    }
}
