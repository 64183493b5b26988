package com.dallevex.crypto.hd;

/**
 * Error of a node's JSON-RPC call: the code and message of the reply's error object, or a reply
 * the caller rejects.
 */
public class RpcException extends RuntimeException {

	final long code;

	public RpcException(long code, String message) {
		super(message);
		this.code = code;
	}

	public RpcException(String message) {
		this(0, message);
	}

	public long getCode() {
		return this.code;
	}
}
