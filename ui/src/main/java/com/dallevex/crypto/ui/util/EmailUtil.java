/*
 * Validates and normalizes an email address. It trims the address, lowercases it and checks the
 * local part and each domain label against fixed patterns. It returns the normalized string, or
 * throws an ApiException with PARAMETER_INVALID for the email parameter.
 */
package com.dallevex.crypto.ui.util;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

import java.util.regex.Pattern;

public class EmailUtil {

	/**
	 * The local part must be at least two characters long, must start with a lowercase letter or
	 * digit, and must end with one of those or an underscore.
	 */
	static final Pattern EMAIL_NAME_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9\\_\\.\\-]*[a-z0-9\\_]$");

	static final Pattern EMAIL_DOMAIN_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9\\-]*$");

	/**
	 * Normalize email.
	 */
	public static String checkEmail(String email) {
		if (email == null) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "email", "Invalid email.");
		}
		email = email.trim();
		if (email.length() > 50) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "email", "Invalid email.");
		}
		email = email.toLowerCase();
		if (email.contains("..") || email.contains("--")) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "email", "Invalid email.");
		}
		int pos = email.indexOf('@');
		if (pos == -1) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "email", "Invalid email.");
		}
		if (!EMAIL_NAME_PATTERN.matcher(email.substring(0, pos)).matches()) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "email", "Invalid email.");
		}
		String[] ss = email.substring(pos + 1).split("\\.");
		// The domain must have two to four dot-separated labels; for example, mail.example.com
		// gives three.
		if (ss.length <= 1 || ss.length >= 5) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "email", "Invalid email.");
		}
		for (String s : ss) {
			if (!EMAIL_DOMAIN_PATTERN.matcher(s).matches()) {
				throw new ApiException(ApiError.PARAMETER_INVALID, "email", "Invalid email.");
			}
		}
		return email;
	}

}
