package com.dallevex.crypto.ui.web.mvc.support;

import com.dallevex.crypto.ApiException;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Base for the JSON controllers called by other programs. An ApiException is answered with 400 and
 * the error body that RestClient reads back.
 */
public abstract class AbstractApiController {

	protected static final Map<String, Boolean> RESULT_TRUE = Collections.singletonMap("result", Boolean.TRUE);

	@ExceptionHandler(ApiException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public Object handleApiException(ApiException e) {
		return e.toErrorResponse();
	}
}
