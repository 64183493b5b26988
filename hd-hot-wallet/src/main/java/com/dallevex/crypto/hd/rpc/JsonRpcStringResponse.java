/*
 * Response whose result is a String, for calls returning text.
 */
package com.dallevex.crypto.hd.rpc;

public class JsonRpcStringResponse extends JsonRpcResponse<String> {

}
