/*
 * Wraps the QTUM node's JSON-RPC calls used by block sync and withdrawals. Each method builds a
 * JsonRpcQuery from the method name and its parameters, posts it to the root path through
 * QtumRpcClient, and unwraps the reply with checkAndGetResult. The nested response classes fix the
 * generic result type so replies bind to QtumBlock, QtumTxOut or QtumTransaction.
 */
package com.dallevex.crypto.hd.qtum;

import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.rpc.JsonRpcLongResponse;
import com.dallevex.crypto.hd.rpc.JsonRpcQuery;
import com.dallevex.crypto.hd.rpc.JsonRpcResponse;
import com.dallevex.crypto.hd.rpc.JsonRpcStringResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.qtum.enabled", havingValue = "true")
public class QtumRpcService extends AbstractRpcService {

    @Autowired
    QtumRpcClient rpcClient;

    protected RpcClient getRpcClient() {
        return rpcClient;
    }

    public QtumTxOut rpcGetTxOut(String txId, long outputIndex) {
        logger.info("[RPC] gettxout: {}#{}...", txId, outputIndex);
        // The final false leaves out the mempool, so an output spent only by an unconfirmed
        // transaction is still returned; a null result means spent or unknown.
        JsonRpcQuery query = new JsonRpcQuery("gettxout", txId, outputIndex, false);
        QtumTxOutResponse resp = this.getRpcClient().post(QtumTxOutResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    public QtumTransaction rpcGetRawTransaction(String txId) {
        logger.info("[RPC] getrawtransaction: {}...", txId, true);
        // Verbose true asks for the decoded transaction with vin and vout instead of raw hex,
        // which is the shape QtumTransaction binds.
        JsonRpcQuery query = new JsonRpcQuery("getrawtransaction", txId, true);
        QtumTransactionResponse resp = this.getRpcClient().post(QtumTransactionResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public String rpcGetBlockHash(long blockHeight) {
        logger.info("[RPC] getblockhash: {}...", blockHeight);
        JsonRpcQuery query = new JsonRpcQuery("getblockhash", blockHeight);
        JsonRpcStringResponse resp = this.getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public long rpcGetBestBlockHeight() {
        logger.info("[RPC] getblockcount...");
        JsonRpcQuery query = new JsonRpcQuery("getblockcount");
        JsonRpcLongResponse resp = this.getRpcClient().post(JsonRpcLongResponse.class, "/", query);
        // getblockcount returns the height of the best chain tip.
        return resp.checkAndGetResult().longValue();
    }

    @Override
    public BlockData rpcGetBlock(String blockHash) {
        logger.info("[RPC] getblock: {}...", blockHash);
        // Verbose true returns JSON whose tx field lists transaction ids, which is what
        // QtumBlock.tx holds.
        JsonRpcQuery query = new JsonRpcQuery("getblock", blockHash, true);
        QtumBlockResponse resp = this.getRpcClient().post(QtumBlockResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public String rpcBroadcastTx(String currency, String tx) {
        logger.info("[RPC] sendrawtransaction: {}...", tx);
        JsonRpcQuery query = new JsonRpcQuery("sendrawtransaction", tx);
        JsonRpcStringResponse resp = this.getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    /**
     * Concrete subclasses keep the generic type available at runtime, which JSON binding needs
     * because erasure drops it from JsonRpcResponse<QtumBlock>.
     */
    public static class QtumBlockResponse extends JsonRpcResponse<QtumBlock> {}

    public static class QtumTxOutResponse extends JsonRpcResponse<QtumTxOut> {}

    public static class QtumTransactionResponse extends JsonRpcResponse<QtumTransaction> {}

}
