/*
 * Exposes the unreplay operations to callers and delegates each one to UnreplayHandler. It adds a
 * null check on the unique id and runs a scheduled cleanup of expired records.
 */
package com.dallevex.crypto.web.service;

import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.web.Auth;
import com.dallevex.crypto.web.AuthContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UnreplayService extends AbstractDbService {

	@Autowired
	UnreplayHandler handler;

	final static long REMOVE_INTERVAL = 600 * 1000L; // 10 min

	/**
	 * Runs ten minutes after startup, then ten minutes after each previous run finishes, since
	 * fixedDelay counts from completion.
	 */
	@Scheduled(fixedDelay = REMOVE_INTERVAL, initialDelay = REMOVE_INTERVAL)
	public void removeExpired() {
		handler.removeExpired();
	}

	/**
	 * Takes the user and unique id from the current request's Auth; a request without an API
	 * unique id records nothing.
	 */
	public void makeApiUnreplay() {
		Auth auth = AuthContext.getRequiredCurrentAuth();
		if (auth.apiUniqueId != null) {
			handler.unreplay(auth.user.id, auth.apiUniqueId);
		}
	}

	public void makeApiUnreplay(long userId, String apiUniqueId) {
		if (apiUniqueId != null) {
			handler.unreplay(userId, apiUniqueId);
		}
	}

	/**
	 * Check if unique id already exist. If not exist, return false.
	 */
	public boolean exist(long userId, String unique) {
		// Lookup builds the same key as saving but does not apply the 1-to-32-character length
		// check.
		return handler.exist(userId, unique);
	}

}
