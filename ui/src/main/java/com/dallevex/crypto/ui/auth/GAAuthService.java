/*
 * Manages Google Authenticator binding for a user. A pending bind request holds a fresh secret; a
 * passcode checked against it turns that secret into a stored GAAuth, and a passcode checked
 * against the stored secret removes it again. Passcodes are HOTP tokens for the current or
 * previous 30-second step.
 */
package com.dallevex.crypto.ui.auth;

import com.dallevex.crypto.UserException;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.ui.enums.BindType;
import com.dallevex.crypto.ui.model.BindRequest;
import com.dallevex.crypto.ui.model.GAAuth;
import com.dallevex.crypto.util.HotpUtil;
import com.dallevex.crypto.util.RandomUtil;

import org.apache.commons.codec.binary.Base32;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class GAAuthService extends AbstractDbService {

	@Autowired
	BindService bindService;

	public BindRequest createBindGARequest(long userId) {
		// check if BIND_GA already set:
		GAAuth auth = fetchGAAuth(userId);
		if (auth != null) {
			throw new UserException("GA is already bind.");
		}
		// The secret is 20 random bytes Base32-encoded into 32 characters and stays pending for 10
		// minutes; calling again replaces it.
		return bindService.createBindRequest(userId, BindType.BIND_GA, 10,
				new Base32().encodeAsString(RandomUtil.createRandomBytes(20)));
	}

	public GAAuth createGAAuth(long userId, String passCode) {
		// check if BIND_GA already set:
		if (fetchGAAuth(userId) != null) {
			throw new UserException("GA is already bind.");
		}
		if (passCode == null) {
			throw new UserException("Invalid passcodes.");
		}
		BindRequest request = bindService.fetchBindRequest(userId, BindType.BIND_GA);
		// Without a live request there is no secret to confirm, so the user must start a new bind.
		if (request == null || request.isExpired()) {
			throw new UserException("Request was expired. Try refresh page.");
		}
		String secretKey = request.bindData;
		if (validateGAAuth(secretKey, passCode)) {
			GAAuth auth = new GAAuth();
			// Saves the pending request's secret, so the authenticator app must have been set up
			// with that same value.
			auth.userId = request.userId;
			auth.secretKey = secretKey;
			db.save(auth);
			return auth;
		}
		throw new UserException("Invalid code.");
	}

	public void removeGAAuth(long userId, String passCode) {
		// check if BIND_GA already set:
		GAAuth auth = fetchGAAuth(userId);
		if (auth == null) {
			throw new UserException("GA is not bind.");
		}
		if (passCode == null) {
			throw new UserException("Invalid passcodes.");
		}
		if (validateGAAuth(auth.secretKey, passCode)) {
			db.remove(auth);
			return;
		}
		throw new UserException("Invalid code.");
	}

	/**
	 * Validate a passcode for google authenticator, accepting the current and
	 * the previous 30-second time step.
	 * 
	 * @return true if validate pass, or false.
	 */
	public boolean validateGAAuth(String secretKey, String passCode) {
		// 8 bytes value:
		long ts = System.currentTimeMillis() / 30000L;
		byte[] key = new Base32().decode(secretKey);
		String token = HotpUtil.hotp(key, ts);
		// Exact string equality, so the passcode must match the token's format, leading zeros
		// included.
		if (token.equals(passCode)) {
			logger.info("validate GA ok.");
			return true;
		}
		ts--;
		token = HotpUtil.hotp(key, ts);
		if (token.equals(passCode)) {
			logger.info("validate GA ok.");
			return true;
		}
		logger.info("validate GA failed.");
		return false;
	}

	public GAAuth fetchGAAuth(long userId) {
		return db.from(GAAuth.class).where("userId = ?", userId).first();
	}

	public GAAuth getGAAuth(long userId) {
		GAAuth auth = fetchGAAuth(userId);
		if (auth == null) {
			throw new UserException("GAAuth not found.");
		}
		return auth;
	}
}
