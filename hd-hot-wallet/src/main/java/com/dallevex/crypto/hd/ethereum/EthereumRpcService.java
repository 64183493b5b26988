/*
 * Wraps Ethereum JSON-RPC calls behind the block-scanning interface of AbstractRpcService, plus
 * queries for transactions, receipts, nonces and balances. Each method builds a JsonRpcQuery,
 * posts it to "/" through the client a subclass supplies via getRpcClient, and unwraps it with
 * checkAndGetResult. Numbers travel as 0x-prefixed hex and are parsed here; both balance paths end
 * at 18 decimal places.
 */
package com.dallevex.crypto.hd.ethereum;

import com.dallevex.crypto.hd.AbstractRpcService;
import com.dallevex.crypto.hd.BlockData;
import com.dallevex.crypto.hd.RpcClient;
import com.dallevex.crypto.hd.RpcException;
import com.dallevex.crypto.hd.rpc.JsonRpcQuery;
import com.dallevex.crypto.hd.rpc.JsonRpcResponse;
import com.dallevex.crypto.hd.rpc.JsonRpcStringResponse;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.MapUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public abstract class EthereumRpcService extends AbstractRpcService {

    protected abstract RpcClient getRpcClient();

    @Override
    public long rpcGetBestBlockHeight() {
        // get latest block height:
        JsonRpcQuery query = new JsonRpcQuery("eth_blockNumber");
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        String str = resp.checkAndGetResult();
        // substring(2) relies on the 0x prefix being present; "0x1b4" parses to 436.
        return Long.parseLong(str.substring(2), 16);
    }

    @Override
    public String rpcGetBlockHash(long blockHeight) {
        // Height goes out as hex, e.g. 1000 becomes "0x3e8"; TRUE asks for full transaction
        // objects, though only the hash is used here.
        JsonRpcQuery query = new JsonRpcQuery("eth_getBlockByNumber", "0x" + Long.toHexString(blockHeight), Boolean.TRUE);
        EthBlockResponse resp = getRpcClient().post(EthBlockResponse.class, "/", query);
        // An unknown height yields a null result, which maps to an empty hash instead of an
        // exception.
        return resp.checkAndGetResult() != null ? resp.checkAndGetResult().hash : "";
    }

    @Override
    public BlockData rpcGetBlock(String blockHash) {
        JsonRpcQuery query = new JsonRpcQuery("eth_getBlockByHash", blockHash, Boolean.TRUE);
        EthBlockResponse resp = getRpcClient().post(EthBlockResponse.class, "/", query);
        // The result may be null, as rpcGetBlockHash allows for.
        return resp.checkAndGetResult();
    }

    public EthereumTransaction rpcGetTransaction(String txHash) {
        JsonRpcQuery query = new JsonRpcQuery("eth_getTransactionByHash", txHash);
        EthTransactionResponse resp = getRpcClient().post(EthTransactionResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    @Override
    public String rpcBroadcastTx(String currency, String tx) {
        JsonRpcQuery query = new JsonRpcQuery("eth_sendRawTransaction", tx);
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        String str = resp.checkAndGetResult();
        if (str.equals("0x000000000000000000000000000000000000000000000000000000000000000")) {
            throw new RpcException("eth_sendRawTransaction failed: " + tx);
        }
        return str;
    }

    public int rpcGetTransactionCount(String address) {
        JsonRpcQuery query = new JsonRpcQuery("eth_getTransactionCount", address, "latest");
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        String str = resp.checkAndGetResult();
        // The nonce comes back as hex, e.g. "0x1a" is 26; Integer.parseInt throws on values past
        // the int range.
        return Integer.parseInt(str.substring(2), 16);
    }

    public EthereumTransactionReceipt rpcGetTransactionReceipt(String txHash) {
        JsonRpcQuery query = new JsonRpcQuery("eth_getTransactionReceipt", txHash);
        EthTransactionReceiptResponse resp = getRpcClient().post(EthTransactionReceiptResponse.class, "/", query);
        return resp.checkAndGetResult();
    }

    public BigDecimal rpcGetBalance(String cur, String address, long blockHeight) {
        // Token currencies are read by calling their contract, all others by eth_getBalance.
        Currency currency = Currency.valueOf(cur);
        if (currency.isToken()) {
            return _rpcCallBalanceOf(currency, address, blockHeight);
        }
        return _rpcGetBalance(address, blockHeight);
    }

    private BigDecimal _rpcGetBalance(String address, long blockHeight) {
        JsonRpcQuery query = new JsonRpcQuery("eth_getBalance", address, "0x" + Long.toHexString(blockHeight));
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        String str = resp.checkAndGetResult();
        // The raw hex integer is divided by 10^18 to 20 places, then cut down to 18.
        BigDecimal balance = EthereumUtils.hexToBigDecimal(str, 18);
        return balance.setScale(18, RoundingMode.DOWN);
    }

    private BigDecimal _rpcCallBalanceOf(Currency erc, String toAddress, long blockHeight) {
        // Data is a fixed prefix followed by the holder address minus its first two characters, so
        // toAddress must carry the 0x prefix.
        Map<String, String> param = MapUtil.of("to", erc.getTokenContractAddress(), "data",
                "0x70a08231000000000000000000000000" + toAddress.substring(2));
        JsonRpcQuery query = new JsonRpcQuery("eth_call", param, "0x" + Long.toHexString(blockHeight));
        JsonRpcStringResponse resp = getRpcClient().post(JsonRpcStringResponse.class, "/", query);
        String str = resp.checkAndGetResult();
        // The raw integer is divided by 10 to the token's own decimals, then truncated to 18
        // places, so a token with more decimals loses its lowest digits.
        BigDecimal balance = EthereumUtils.hexToBigDecimal(str, erc.getTokenDecimals());
        return balance.setScale(18, RoundingMode.DOWN);
    }

    /**
     * These subclasses fix the generic result type so post, which takes a Class, can deserialize
     * into the right payload despite type erasure.
     */
    public static class EthTransactionResponse extends JsonRpcResponse<EthereumTransaction> {
    }

    public static class EthBlockResponse extends JsonRpcResponse<EthereumBlock> {
    }

    public static class EthTransactionReceiptResponse extends JsonRpcResponse<EthereumTransactionReceipt> {
    }
}
