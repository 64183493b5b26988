/*
 * Sends JSON-RPC calls to the BCH node through BchRpcClient. It overrides block retrieval to
 * decode into BchBlock and adds raw transaction fetch and decode, which BchBlockChainService
 * chains for each transaction id.
 */
package com.dallevex.crypto.hd.bitcoin.bch;

import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.bitcoin.BitcoinRpcService;
import com.dallevex.crypto.hd.bitcoin.BitcoinTransaction;
import com.dallevex.crypto.hd.rpc.JsonRpcQuery;
import com.dallevex.crypto.hd.rpc.JsonRpcResponse;
import com.dallevex.crypto.hd.rpc.JsonRpcStringResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.bch.enabled", havingValue = "true")
public class BchRpcService extends BitcoinRpcService {

    @Autowired
    BchRpcClient rpcClient;

    @Override
    protected RpcClient getRpcClient() {
        return rpcClient;
    }

    /**
     * A named subclass gives post a class literal that carries BchBlock as the result type, which
     * a generic JsonRpcResponse<BchBlock>.class cannot express.
     */
    public static class BchBlockResponse extends JsonRpcResponse<BchBlock> {
    }

    @Override
    public BlockData rpcGetBlock(String blockHash) {
        logger.info("[RPC] getblock: {}...", blockHash);
        // The true argument asks for the decoded block as JSON, whose tx array of ids fills
        // BchBlock.tx.
        JsonRpcQuery query = new JsonRpcQuery("getblock", blockHash, true);
        BchBlockResponse resp = getRpcClient().post(BchBlockResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    public static class TransactionResponse extends JsonRpcResponse<BitcoinTransaction> {
    }

    /**
     * Returns the transaction as a hex string, the input rpcDecodeRawTransaction expects.
     */
    public String rpcGetRawTransaction(String tx) {
        logger.info("[RPC] getrawtransaction: {}", tx);
        JsonRpcQuery query = new JsonRpcQuery("getrawtransaction", tx);
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    /**
     * Decodes raw hex into BitcoinTransaction, whose vin and vout drive deposit and UTXO handling.
     */
    public BitcoinTransaction rpcDecodeRawTransaction(String rawTx) {
        logger.info("[RPC] decoderawtransaction: {}", rawTx);
        JsonRpcQuery query = new JsonRpcQuery("decoderawtransaction", rawTx);
        TransactionResponse resp = getRpcClient().post(TransactionResponse.class, "/", query);
        return resp.checkAndGetResult();
    }
}
