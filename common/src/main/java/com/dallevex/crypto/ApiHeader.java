package com.dallevex.crypto;

/**
 * Signature headers of an API request, and the payload text the signature was computed over.
 */
public class ApiHeader {

	public final String apiKey;
	public final String apiSignature;

	/**
	 * Null when the request did not send API-UNIQUE-ID.
	 */
	public final String apiUniqueId;

	public final String payload;

	public ApiHeader(String apiKey, String apiSignature, String apiUniqueId, String payload) {
		this.apiKey = apiKey;
		this.apiSignature = apiSignature;
		this.apiUniqueId = apiUniqueId;
		this.payload = payload;
	}
}
