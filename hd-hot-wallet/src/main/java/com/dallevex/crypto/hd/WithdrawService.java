/*
 * Fetches withdraw requests for a currency from the exchange API through the primary REST client,
 * and counts pending SyncWithdrawRequest rows through the inherited db.
 */
package com.dallevex.crypto.hd;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dallevex.crypto.blockchain.WithdrawRequestBean;
import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.enums.SyncWithdrawStatus;
import com.dallevex.crypto.hd.model.SyncWithdrawRequest;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.util.MapUtil;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WithdrawService extends AbstractDbService {

	@Autowired
	RestClient client;

	public List<SyncWithdrawRequest> getPendingWithdrawRequests(String currency) {
		db.from(SyncWithdrawRequest.class).where("currency = ? AND status = ?", currency,
				SyncWithdrawStatus.PENDING).count();

		return null;
	}

	/**
	 * Sends a GET to /wallet/withdraws with the currency and the current time in milliseconds as
	 * ts, and returns the list stored under the "requests" key. Map.get gives null if that key is
	 * absent.
	 */
	List<WithdrawRequestBean> apiGetWithdrawRequest(final String currency) {
		final Map<String, String> params = MapUtil.of("currency", currency, "ts",
				String.valueOf(System.currentTimeMillis()));
		final Map<String, List<WithdrawRequestBean>> result = client.get(withdrawRequestType, "/wallet/withdraws",
				params);
		return result.get("requests");
	}

	/**
	 * This keeps the generic map-of-lists type so the client can deserialize the JSON body into
	 * it.
	 */
	final static TypeReference<Map<String, List<WithdrawRequestBean>>> withdrawRequestType = new TypeReference<>() {
	};
}
