/*
 * Builds a JSON-RPC 2.0 request from a method name and parameters, taking each id from one static
 * counter shared by all queries.
 */
package com.dallevex.crypto.hd.rpc;

public class JsonRpcQuery {

    protected static final String JSON_RPC_1 = "1.0";
    protected static final String JSON_RPC_2 = "2.0";

    public final String jsonrpc;
    public final String method;
    public final Object[] params;
    public final long id;

    public JsonRpcQuery(String method, Object... params) {
        this.jsonrpc = JSON_RPC_2;
        this.method = method;
        this.params = params;
        this.id = nextId();
    }

    /**
     * Increments the shared counter before returning, so the first query gets id 1.
     */
    private long nextId() {
        _id = _id + 1;
        return _id;
    }

    private static long _id = 0;

}
