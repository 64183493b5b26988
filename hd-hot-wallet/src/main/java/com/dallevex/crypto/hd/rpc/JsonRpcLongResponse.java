/*
 * Response whose result is a Long, for calls returning numbers.
 */
package com.dallevex.crypto.hd.rpc;

public class JsonRpcLongResponse extends JsonRpcResponse<Long> {

}
