/*
 * Wraps Bitcoin node JSON-RPC calls. Each method builds a JsonRpcQuery from the method name and
 * parameters, posts it to "/" through the subclass's RpcClient, and returns the checked result.
 * The nested response classes give the JSON decoder a concrete result type, BitcoinTxOut or
 * BitcoinBlock.
 */
package com.dallevex.crypto.hd.bitcoin;

import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.rpc.JsonRpcLongResponse;
import com.dallevex.crypto.hd.rpc.JsonRpcQuery;
import com.dallevex.crypto.hd.rpc.JsonRpcResponse;
import com.dallevex.crypto.hd.rpc.JsonRpcStringResponse;

public abstract class BitcoinRpcService extends AbstractRpcService {

    protected abstract RpcClient getRpcClient();

    public static class BtcTxOutResponse extends JsonRpcResponse<BitcoinTxOut> {
    }

    public BitcoinTxOut rpcGetTxOut(String txId, long outputIndex) {
        logger.info("[RPC] gettxout: {}#{}...", txId, outputIndex);
        // The false flag excludes the mempool, so an output spent only by an unconfirmed
        // transaction still reads as unspent. An output already spent in a block yields a null
        // result.
        JsonRpcQuery query = new JsonRpcQuery("gettxout", txId, outputIndex, false);
        BtcTxOutResponse resp = getRpcClient().post(BtcTxOutResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public String rpcGetBlockHash(long blockHeight) {
        logger.info("[RPC] getblockhash: {}...", blockHeight);
        JsonRpcQuery query = new JsonRpcQuery("getblockhash", blockHeight);
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public long rpcGetBestBlockHeight() {
        logger.info("[RPC] getblockcount...");
        JsonRpcQuery query = new JsonRpcQuery("getblockcount");
        JsonRpcLongResponse resp = getRpcClient().post(JsonRpcLongResponse.class, "/", query);
        // The result is read as a number and narrowed to long.
        return resp.checkAndGetResult().longValue();
    }

    public static class BtcBlockResponse extends JsonRpcResponse<BitcoinBlock> {
    }

    @Override
    public BlockData rpcGetBlock(String blockHash) {
        logger.info("[RPC] getblock: {}...", blockHash);
        // Verbosity 2 returns full transaction objects, which BitcoinBlock.tx needs to decode vin
        // and vout.
        JsonRpcQuery query = new JsonRpcQuery("getblock", blockHash, 2);
        BtcBlockResponse resp = getRpcClient().post(BtcBlockResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public String rpcBroadcastTx(String currency, String tx) {
        // The whole raw transaction hex is logged before it is sent.
        logger.info("[RPC] sendrawtransaction: {}...", tx);
        JsonRpcQuery query = new JsonRpcQuery("sendrawtransaction", tx);
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

}
