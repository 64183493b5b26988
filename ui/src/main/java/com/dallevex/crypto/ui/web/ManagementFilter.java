/*
 * Servlet filter that authenticates management requests by signature. It wraps the request and
 * parses signature data from it. It then recomputes an HMAC-SHA256 of the parsed payload with the
 * configured secret, and lets the request continue only when the two signatures match.
 */
package com.dallevex.crypto.ui.web;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.ApiHeader;
import com.dallevex.crypto.http.ValidatedHttpServletRequest;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.HttpUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ManagementFilter implements Filter {

	final Logger logger = LoggerFactory.getLogger(getClass());

	final String apiKey;
	final String apiSecret;

	ManagementFilter(String apiKey, String apiSecret) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		// The wrapper's request body feeds the signature parsing, and the wrapper rather than the
		// raw request is passed down the chain.
		ValidatedHttpServletRequest requestWrapper = new ValidatedHttpServletRequest(request, 4096);
		// parse:
		ApiHeader header = HttpUtil.parseSignature(request, requestWrapper.getRequestBody());
		String expectedSignature = HashUtil.hmacSha256(header.payload.getBytes(StandardCharsets.UTF_8), apiSecret);
		// On a mismatch the ApiException leaves the filter, so the chain is never called for this
		// request.
		if (!expectedSignature.equals(header.apiSignature)) {
			logger.warn("invalid signature: {}", header.apiSignature);
			throw new ApiException(ApiError.AUTH_SIGNATURE_INVALID);
		}
		chain.doFilter(requestWrapper, resp);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("init filter {}...", getClass().getName());
	}

	@Override
	public void destroy() {
		logger.info("destroy filter {}...", getClass().getName());
	}

}
