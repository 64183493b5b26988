/*
 * Code and message of an RPC error, raised as RpcException.
 */
package com.dallevex.crypto.hd.rpc;

@SuppressWarnings("unused")
public class JsonRpcError {

    public long code;
    public String message;
}
