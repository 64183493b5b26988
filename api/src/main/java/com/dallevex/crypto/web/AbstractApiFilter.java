/*
 * Base servlet filter that authenticates API requests and runs the rest of the chain inside an
 * AuthContext. doFilter turns every failure into a JSON error reply. doFilterInternal sets UTF-8
 * and lets exempt paths through. It then calls the subclass preCheck, tries a token, and otherwise
 * falls back to an HMAC-signed API key. Subclasses supply the hooks: which paths need auth, the
 * pre-check, token parsing, which users are allowed and how a key is looked up. The per-request
 * identity sits in a thread-local only while the chain runs.
 */
package com.dallevex.crypto.web;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.ApiHeader;
import com.dallevex.crypto.Source;
import com.dallevex.crypto.Token;
import com.dallevex.crypto.account.ApiKeyAuthService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.http.ValidatedHttpServletRequest;
import com.dallevex.crypto.setting.APIRequestConfiguration;
import com.dallevex.crypto.store.model.ApiKeyAuth;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.HttpUtil;
import com.dallevex.crypto.util.IpUtil;
import com.dallevex.crypto.util.JsonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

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

public abstract class AbstractApiFilter implements Filter {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final UserService userService;
    protected final ApiKeyAuthService apiKeyAuthService;

    /**
     * Size limit handed to the request wrapper that reads the body for signature checks.
     */
    protected final int maxRequestBodySize;

    public AbstractApiFilter(UserService userService, ApiKeyAuthService apiKeyAuthService, int maxRequestBodySize) {
        this.userService = userService;
        this.apiKeyAuthService = apiKeyAuthService;
        this.maxRequestBodySize = maxRequestBodySize;
    }

    /**
     * Builds an enabled key record in memory rather than through the key service. It binds the
     * configured key and secret to the single user of the given type, and that user is looked up
     * when this is called.
     */
    protected ApiKeyAuth initInternalApiKeyAuth(UserType type, APIRequestConfiguration.InternalAuth ia) {
        ApiKeyAuth aka = new ApiKeyAuth();
        aka.userId = userService.getUniqueUserByType(type).id;
        aka.apiKey = ia.getApiKey();
        aka.apiSecret = ia.getApiSecret();
        aka.enabled = true;
        return aka;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        try {
            doFilterInternal(request, response, chain);
        } catch (ApiException e) {
            logger.warn(e.getMessage(), e);
            sendErrorResponse(response, e);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            // An ApiException wrapped in another exception, for example a ServletException, is
            // unwrapped so the client sees its real error. Anything else becomes
            // INTERNAL_SERVER_ERROR carrying the outer exception's message.
            Throwable t = e.getCause();
            if (t instanceof ApiException) {
                sendErrorResponse(response, (ApiException) t);
            } else {
                sendErrorResponse(response, new ApiException(ApiError.INTERNAL_SERVER_ERROR, null, e.getMessage()));
            }
        }
    }

    void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // set to UTF-8:
        request.setCharacterEncoding("UTF-8");
        // Set before any hook or the wrapper reads parameters or the body, since the servlet
        // encoding only takes effect before reading starts.
        response.setCharacterEncoding("UTF-8");
        // Exempt paths skip preCheck and the token and signature checks, so no AuthContext exists
        // for them downstream.
        if (!isRequireAuthenticate(request.getRequestURI())) {
            // skip authentication:
            chain.doFilter(request, response);
            return;
        }
        // Runs before any credential is parsed, and a failing check throws ApiException so the
        // chain never runs.
        preCheck(request, response);
        Token token = parseTokenFromRequest(request);
        // A token takes precedence. When one parses, no signature is checked and the raw request
        // goes down the chain.
        if (token != null) {
            // got a valid token:
            User user = userService.getUserById(token.userId);
            checkUser(user);
            // Try-with-resources clears the thread-local even if the chain throws, so a pooled
            // thread does not carry this user into its next request. The token path has no API
            // request id, hence the null.
            try (AuthContext ctx = new AuthContext(
                    new Auth(user, null, token.canTrade, token.canWithdraw, token.source))) {
                // run api:
                chain.doFilter(request, response);
            }
        } else {
            // wrap request:
            ValidatedHttpServletRequest requestWrapper = new ValidatedHttpServletRequest(request, this.maxRequestBodySize);
            // The signature is checked over the body read by the wrapper, and the wrapper, not the
            // raw request, is what goes down the chain.
            ApiUser apiUser = parseApiUserFromSignature(request, requestWrapper.getRequestBody());
            User user = apiUser.user;
            checkUser(user);
            // Only traders get an AuthContext. Another type that passed checkUser, such as the
            // manager, runs with none, so AuthContext.getCurrentUser returns null for it.
            if (user.type == UserType.TRADER) {
                // auth:
                try (AuthContext ctx = new AuthContext(
                        new Auth(user, apiUser.apiUniqueId, apiUser.canTrade, apiUser.canWithdraw, Source.API))) {
                    chain.doFilter(requestWrapper, response);
                }
            } else {
                chain.doFilter(requestWrapper, response);
            }
        }
    }

    /**
     * Determin should check authentication for given requestURI.
     * 
     * @param requestURI The request URI in full path.
     * @return true if should check authentication. Default is true.
     */
    protected boolean isRequireAuthenticate(String requestURI) {
        return true;
    }

    /**
     * Check request filter pass or not.
     * 
     * @param request   HttpServletRequest instance.
     * @param response  HttpServletResponse instance.
     * @throws ApiException If check is failed with an ApiException instance.
     */
    protected abstract void preCheck(HttpServletRequest request, HttpServletResponse response);

    /**
     * Parse token from HttpServletRequest.
     * 
     * @param request The HttpServletRequest instance.
     * @return Valid token or null.
     */
    protected Token parseTokenFromRequest(HttpServletRequest request) {
        return null;
    }

    /**
     * Check if given user allows accessing api.
     * 
     * @throws ApiException if given user is not allowed.
     */
    protected abstract void checkUser(User user);

    /**
     * Get ApiKeyAuth based on API key.
     */
    protected abstract ApiKeyAuth getApiKeyAuth(String apiKey);

    /**
     * Parse user by apiKey and check signature. Throw ApiException if signature is invalid.
     */
    ApiUser parseApiUserFromSignature(HttpServletRequest request, String body) {
        ApiHeader header = HttpUtil.parseSignature(request, body);
        ApiKeyAuth aka = getApiKeyAuth(header.apiKey);
        // Key state is checked before IP and signature, so a disabled key is rejected even with a
        // correct signature.
        if (!aka.enabled) {
            throw new ApiException(ApiError.AUTH_APIKEY_DISABLED);
        }
        // check ip white list:
        if (aka.netAddress != 0) {
            // need check ip:
            String ip = HttpUtil.getIPAddress(request);
            int targetIp = IpUtil.ipAddrToInt(ip);
            logger.info("Test ip: net={}/{}, mask={}/{}, target={}/{}", aka.netAddress,
                    IpUtil.intAddrToString(aka.netAddress), aka.netmask, IpUtil.intAddrToString(aka.netmask), targetIp,
                    IpUtil.intAddrToString(targetIp));
            if ((targetIp & aka.netmask) != aka.netAddress) {
                logger.warn("api auth failed for ip is forbidden: {}", ip);
                throw new ApiException(ApiError.AUTH_IP_FORBIDDEN, "ip", "Forbidden by IP address.");
            }
        }
        // The expected value is HMAC-SHA256 over the UTF-8 bytes of the parsed payload, keyed with
        // the record's secret. It must equal the header signature as a string, so any change to
        // the payload fails.
        String expectedSignature = HashUtil.hmacSha256(header.payload.getBytes(StandardCharsets.UTF_8), aka.apiSecret);
        if (!expectedSignature.equals(header.apiSignature)) {
            logger.warn("invalid signature: {}", header.apiSignature);
            throw new ApiException(ApiError.AUTH_SIGNATURE_INVALID, "API-SIGNATURE", "Invalid signature.");
        }
        // The user comes from the key record, not from anything the client sent.
        User user = this.userService.getUserById(aka.userId);
        return new ApiUser(user, aka, header.apiUniqueId);
    }

    /**
     * Every ApiException, including INTERNAL_SERVER_ERROR, is reported with status 400 and a JSON
     * body.
     */
    void sendErrorResponse(HttpServletResponse resp, ApiException e) throws IOException {
        // Once the response is committed its status and headers can no longer change, so the error
        // is only logged.
        if (!resp.isCommitted()) {
            logger.warn("process ApiException: {}", e.getMessage());
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("application/json");
            PrintWriter pw = resp.getWriter();
            JsonUtil.OBJECT_MAPPER.writeValue(pw, e.toErrorResponse());
            pw.flush();
        } else {
            logger.warn("Cannot send error response for response is already committed.", e);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info("init filter: " + getClass().getName());
    }

    @Override
    public void destroy() {
        logger.info("destroy filter: " + getClass().getName());
    }

    /**
     * Result of a passed signature check: the user, plus the trade and withdraw permissions copied
     * from the key record, plus the client's request id.
     */
    static class ApiUser {

        final User user;
        final boolean canTrade;
        final boolean canWithdraw;
        final String apiUniqueId;

        ApiUser(User user, ApiKeyAuth aka, String apiUniqueId) {
            this.user = user;
            this.canTrade = aka.canTrade;
            this.canWithdraw = aka.canWithdraw;
            this.apiUniqueId = apiUniqueId;
        }
    }
}
