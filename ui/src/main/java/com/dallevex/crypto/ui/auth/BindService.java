/*
 * Keeps at most one pending bind request per user and type by replacing any earlier one on
 * creation, and purges expired requests on a timer. Callers read the pending request back with
 * fetchBindRequest and treat null as none.
 */
package com.dallevex.crypto.ui.auth;

import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.ui.enums.BindType;
import com.dallevex.crypto.ui.model.BindRequest;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provide bind service.
 * 
 */
@Component
@Transactional
public class BindService extends AbstractDbService {

	static final long SCHEDULE_FIXED_DELAY = 15 * 60 * 1000; // 15 mins

	public BindRequest fetchBindRequest(long userId, BindType type) {
		return db.from(BindRequest.class).where("userId = ? AND type = ?", userId, type).first();
	}

	public BindRequest createBindRequest(long userId, BindType type, int expiresInMinutes, String bindData) {
		// Bounding the minutes keeps expiresAt within an hour of now; e.g. 10 gives now plus
		// 600,000 ms.
		if (expiresInMinutes < 1 || expiresInMinutes > 60) {
			throw new IllegalArgumentException("expiresInMinutes must between 1~60.");
		}
		// delete first:
		BindRequest req = fetchBindRequest(userId, type);
		if (req != null) {
			db.remove(req);
		}
		// create new:
		req = new BindRequest();
		req.userId = userId;
		req.type = type;
		req.expiresAt = System.currentTimeMillis() + expiresInMinutes * 60 * 1000;
		req.bindData = bindData;
		db.save(req);
		return req;
	}

	/**
	 * Runs 15 minutes after startup, then 15 minutes after each run finishes.
	 */
	@Scheduled(initialDelay = SCHEDULE_FIXED_DELAY, fixedDelay = SCHEDULE_FIXED_DELAY)
	public void deleteExpiredRequests() {
		// lookback for 10 minutes:
		long t = System.currentTimeMillis() - 10 * 60 * 1000;
		LocalDateTime dt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault()).toLocalDateTime();
		logger.info("[SCHEDULE] Remove expired BindRequest before {}...", dt);
		// Only rows expired for more than ten minutes are deleted, so a request that has just
		// lapsed stays in the table a while longer; the returned row count is logged.
		int n = db.updateSql("DELETE FROM bind_requests WHERE expiresAt < ?", t);
		logger.info("[SCHEDULE] {} expired requests removed.", n);
	}
}
