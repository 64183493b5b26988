/*
 * Binds the signed-in Manager to the current thread for the span of a try-with-resources block;
 * getRequiredCurrentManager throws AUTH_SIGNIN_REQUIRED when called outside such a block.
 */
package com.dallevex.crypto.manage.web;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.manage.model.Manager;

public class ManageContext implements AutoCloseable {

	static final ThreadLocal<Manager> THREAD_LOCAL_MANAGER = new ThreadLocal<>();

	public static Manager getRequiredCurrentManager() {
		Manager manager = THREAD_LOCAL_MANAGER.get();
		if (manager == null) {
			throw new ApiException(ApiError.AUTH_SIGNIN_REQUIRED);
		}
		return manager;
	}

	public ManageContext(Manager manager) {
		THREAD_LOCAL_MANAGER.set(manager);
	}

	@Override
	public void close() {
		// Removing the value keeps a reused pool thread from carrying one request's manager into
		// the next.
		THREAD_LOCAL_MANAGER.remove();
	}

}
