/*
 * Wraps the Omni node's Bitcoin-style and omni_ JSON-RPC methods. Each method builds a
 * JsonRpcQuery with positional parameters, posts it to "/" and returns the checked result. Block
 * data flows from rpcGetBestBlockHeight to rpcGetBlockHash to rpcGetBlock, and Omni transfers from
 * rpcListBlockTransactions to rpcGetTransaction. The nested response subclasses fix each call's
 * result type so post can deserialize it from a plain Class argument.
 */
package com.dallevex.crypto.hd.omni;

import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.bitcoin.BitcoinRpcService;
import com.dallevex.crypto.hd.bitcoin.BitcoinTransaction;
import com.dallevex.crypto.hd.bitcoin.BitcoinTxOut;
import com.dallevex.crypto.hd.rpc.JsonRpcLongResponse;
import com.dallevex.crypto.hd.rpc.JsonRpcQuery;
import com.dallevex.crypto.hd.rpc.JsonRpcResponse;
import com.dallevex.crypto.hd.rpc.JsonRpcStringResponse;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "crypto.wallet.usdt.enabled", havingValue = "true")
public class OmniRpcService extends AbstractRpcService {

    /**
     * Injected after construction. The RPC methods work only once Spring has set it.
     */
    @Autowired
    OmniRpcClient rpcClient;

    protected RpcClient getRpcClient() {
        return this.rpcClient;
    }

    @Override
    public BlockData rpcGetBlock(String blockHash) {
        logger.info("[RPC] getblock: {}...", blockHash);
        // Passing true asks for the decoded block object, not raw hex, so the response maps onto
        // OmniBlock fields.
        JsonRpcQuery query = new JsonRpcQuery("getblock", blockHash, true);
        UsdtBlockResponse resp = getRpcClient().post(UsdtBlockResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    public BitcoinTxOut rpcGetTxOut(String txId, long outputIndex) {
        logger.info("[RPC] gettxout: {}#{}...", txId, outputIndex);
        // 参数includemempool固定为false，只返回已确认的未花费输出:
        JsonRpcQuery query = new JsonRpcQuery("gettxout", txId, outputIndex, Boolean.FALSE);
        BitcoinRpcService.BtcTxOutResponse resp = getRpcClient().post(BitcoinRpcService.BtcTxOutResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    /**
     * With only the txid given, the node returns the transaction as a hex string. Pass that string
     * to rpcDecodeRawTransaction to get a BitcoinTransaction.
     */
    public String rpcGetRawTransaction(String tx) {
        logger.info("[RPC] getrawtransaction: {}", tx);
        JsonRpcQuery query = new JsonRpcQuery("getrawtransaction", tx);
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    public BitcoinTransaction rpcDecodeRawTransaction(String rawTx) {
        logger.info("[RPC] decoderawtransaction: {}", rawTx);
        JsonRpcQuery query = new JsonRpcQuery("decoderawtransaction", rawTx);
        BtcTransactionResponse resp = getRpcClient().post(BtcTransactionResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public String rpcGetBlockHash(long blockHeight) {
        logger.info("[RPC] getblockhash: {}...", blockHeight);
        JsonRpcQuery query = new JsonRpcQuery("getblockhash", blockHeight);
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    /**
     * The currency argument is only accepted, never used. The raw hex is sent as is, and the
     * node's result string is returned.
     */
    @Override
    public String rpcBroadcastTx(String currency, String tx) {
        logger.info("[RPC] sendrawtransaction: {}...", tx);
        JsonRpcQuery query = new JsonRpcQuery("sendrawtransaction", tx);
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public long rpcGetBestBlockHeight() {
        logger.info("[RPC] getblockcount...");
        JsonRpcQuery query = new JsonRpcQuery("getblockcount");
        JsonRpcLongResponse resp = getRpcClient().post(JsonRpcLongResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    /**
     * Returns the transaction ids the node reports for the block at this height. Each id can be
     * passed to rpcGetTransaction.
     */
    public List<String> rpcListBlockTransactions(int blockNum) {
        logger.info("[RPC] omni_listblocktransactions: {}...", blockNum);
        JsonRpcQuery query = new JsonRpcQuery("omni_listblocktransactions", blockNum);
        ListBlockTransactionResponse resp = getRpcClient().post(ListBlockTransactionResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    public OmniTransaction rpcGetTransaction(String txHash) {
        logger.info("[RPC] omni_gettransaction: {}...", txHash);
        JsonRpcQuery query = new JsonRpcQuery("omni_gettransaction", txHash);
        UsdtTransactionResponse resp = getRpcClient().post(UsdtTransactionResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    /**
     * propertyId selects which Omni token is queried. The result carries both the available and
     * the reserved amount.
     */
    public OmniBalance rpcGetBalance(String address, long propertyId) {
        logger.info("[RPC] omni_getbalance: {}, {}...", address, propertyId);
        JsonRpcQuery query = new JsonRpcQuery("omni_getbalance", address, propertyId);
        OmniBalanceResponse resp = getRpcClient().post(OmniBalanceResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    /**
     * Concrete subclasses keep the generic result type, which a class literal such as
     * JsonRpcResponse.class could not carry.
     */
    public static class UsdtBlockResponse extends JsonRpcResponse<OmniBlock> {
    }

    public static class BtcTransactionResponse extends JsonRpcResponse<BitcoinTransaction> {
    }

    public static class UsdtTransactionResponse extends JsonRpcResponse<OmniTransaction> {
    }

    public static class ListBlockTransactionResponse extends JsonRpcResponse<List<String>> {
    }

    public static class OmniBalanceResponse extends JsonRpcResponse<OmniBalance> {
    }

    /**
     * Maps the result of omni_getbalance by field name.
     */
    public static class OmniBalance {

        public BigDecimal balance;

        public BigDecimal reserved;
    }
}
