/*
 * Guards every management request. It lets static files and the sign-in and sign-out pages through
 * without a session, and loads the Manager from the session cookie for other GET and POST
 * requests. It then checks read or write permission for the operation named by the path and runs
 * the rest of the chain inside a ManageContext. Requests without a valid session are redirected to
 * /signin, and other HTTP methods get a 405.
 */
package com.dallevex.crypto.manage.web;

import com.dallevex.crypto.manage.model.Manager;
import com.dallevex.crypto.manage.web.mvc.support.ManageUtil;
import com.dallevex.warpdb.WarpDb;

import java.io.IOException;
import java.util.regex.Matcher;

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

class ManagementFilter implements Filter {

	final Logger logger = LoggerFactory.getLogger(getClass());

	final WarpDb manageDb;

	ManagementFilter(WarpDb manageDb) {
		this.manageDb = manageDb;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		// Both encodings are set before anything reads parameters or writes the body, because the
		// request encoding only affects parameters parsed afterwards.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		String method = request.getMethod();
		String path = request.getRequestURI();

		if ("GET".equals(method) || "POST".equals(method)) {
			if (path.startsWith("/static/")) {
				chain.doFilter(request, response);
				return;
			}
			if (path.equals("/signin") || path.equals("/signout")) {
				// signin
				chain.doFilter(request, response);
				return;
			}
			Manager manager = null;
			try {
				manager = ManageUtil.parseSessionCookie(request, response, manageDb, true);
				// 解析成功后屏蔽掉password:
				if (manager == null) {
					// 未登录:
					response.sendRedirect("/signin");
					return;
				}
				// The random value is masked along with the password, on the same object that
				// ManageContext then hands to downstream handlers.
				manager.passwd = "******";
				manager.random = "******";
			} catch (Exception e) {
				// A parse failure is only logged; manager stays null and the check below redirects
				// to /signin.
				logger.warn("Error when parse cookie: " + e.getMessage(), e);
			}
			if (manager == null) {
				response.sendRedirect("/signin");
				return;
			}

			String operation = null;
			// Proxy paths use their second segment, so the permission matches the proxied
			// operation. Other paths use the first segment: "/users/list" gives "users", "/users"
			// gives "users".
			Matcher m = ManageProxyFilter.URL_PATTERN.matcher(path);
			if (m.matches()) {
				operation = m.group(2);
			} else {
				int pos = path.indexOf('/', 1);
				if (pos > 1) {
					operation = path.substring(1, pos);
				} else {
					// For "/" pos is -1 and operation becomes the empty string, which no
					// permission entry can name, so only a root manager or the own exemption lets
					// it through.
					operation = path.substring(1);
				}
			}
			// GET requires read permission and POST requires write permission; every manager may
			// open the home page (it redirects to the first readable module) and its own profile.
			boolean own = path.equals("/") || path.equals("/profile");
			if ("GET".equals(method) && !own && !manager.hasReadPermission(operation)) {
				response.sendError(403, "No read permission for " + operation);
				return;
			}
			if ("POST".equals(method) && !own && !manager.hasWritePermission(operation)) {
				response.sendError(403, "No write permission for " + operation);
				return;
			}
			// create thread-local:
			try (ManageContext ctx = new ManageContext(manager)) {
				// Closing the context in the try-with-resources removes the thread-local even if
				// the chain throws.
				chain.doFilter(request, response);
			}
			return;
		}
		// other method:
		response.sendError(405);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("init filter {}...", getClass().getName());
	}

	public void destroy() {
		logger.info("destroy filter {}...", getClass().getName());
	}

}
