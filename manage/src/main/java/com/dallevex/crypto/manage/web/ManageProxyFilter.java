/*
 * Forwards management requests under /proxy to one of two backend REST clients and writes the
 * backend's reply back as JSON. The path picks the client and the backend path, GET query
 * parameters or a POST JSON body become the call's input, and the returned map is serialized again
 * for the response. The chain is never continued, so this filter ends every request it handles.
 */
package com.dallevex.crypto.manage.web;

import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.util.JsonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ManageProxyFilter implements Filter {

	final Logger logger = LoggerFactory.getLogger(getClass());

	final RestClient exRestClient;
	final RestClient uiRestClient;

	/**
	 * Example: "/proxy/ui/users/list/7" gives dest "ui", operation "users" and rest "list/7". The
	 * operation must be lowercase letters only, so "/proxy/api/Users/x" falls through to the 404.
	 */
	static final Pattern URL_PATTERN = Pattern.compile("^/proxy/(api|ui)/([a-z]+)/(.*)$");

	ManageProxyFilter(RestClient exRestClient, RestClient uiRestClient) {
		this.exRestClient = exRestClient;
		this.uiRestClient = uiRestClient;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;

		String path = request.getRequestURI();

		RestClient client = null;
		String uri = null;

		Matcher m = URL_PATTERN.matcher(path);
		if (!m.matches()) {
			response.sendError(404, "Invalid Destination");
			return;
		}
		String dest = m.group(1);
		String operation = m.group(2);
		String rest = m.group(3);

		if ("api".equals(dest)) {

			client = exRestClient;
			// Both destinations map to the same backend path, "/manage/" + operation + "/" + rest;
			// only the client differs.
			uri = "/manage/" + operation + "/" + rest;

		} else if ("ui".equals(dest)) {

			client = uiRestClient;
			uri = "/manage/" + operation + "/" + rest;

		} else {
			response.sendError(404, "Invalid Destination");
			return;
		}

		logger.info("[MANAGE-PROXY] will proxy {} -> {}...", path, uri);

		String json = "";

		if ("GET".equals(request.getMethod())) {

			Map<String, String> query = new HashMap<>();
			Enumeration<String> en = request.getParameterNames();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				// getParameter returns the first value, so a repeated parameter such as ?id=1&id=2
				// is sent as id=1 only.
				query.put(key, request.getParameter(key));
			}

			// API:
			json = JsonUtil.writeJson(client.get(JsonUtil.TYPE_MAP_STRING_OBJECT, uri, query));
		} else if ("POST".equals(request.getMethod())) {

			Map<String, Object> body = null;
			// The body must be a JSON object; the reader is closed once it has been parsed.
			try (Reader reader = request.getReader()) {
				body = JsonUtil.readJson(reader, JsonUtil.TYPE_MAP_STRING_OBJECT);
			}

			// API:
			json = JsonUtil.writeJson(client.post(JsonUtil.TYPE_MAP_STRING_OBJECT, uri, body));

		} else {

			// error
			response.sendError(405);
			return;
		}

		response.setContentType("application/json");
		PrintWriter pw = response.getWriter();
		pw.write(json);
		pw.flush();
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
