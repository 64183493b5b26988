/*
 * Generic JSON-RPC reply. checkAndGetResult throws RpcException with the error's code and message
 * when error is set, otherwise returns result, possibly null.
 */
package com.dallevex.crypto.hd.rpc;

import com.dallevex.crypto.hd.RpcException;

public abstract class JsonRpcResponse<T> {

    public String jsonrpc;
    public JsonRpcError error;
    public T result;
    public long id;

    public T checkAndGetResult() {
        if (this.error != null) {
            throw new RpcException(this.error.code, this.error.message);
        }
        return this.result;
    }
}
