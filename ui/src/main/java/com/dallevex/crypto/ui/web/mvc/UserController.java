/*
 * Serves the signed-in user's account pages: balances, site messages, referrals, deposit and
 * withdrawal history, withdrawal addresses and requests, GA binding, API keys and profile. Each
 * handler reads the current profile from UserProfileContext and calls the inherited restClient on
 * a user-scoped path such as "/ui/users/{id}/...". It decodes the JSON reply through one of the
 * TypeReference constants and pulls a single named entry out of the map for the template. POST
 * handlers catch ApiException or UserException and re-render the form with the message, often by
 * calling the matching GET handler directly. The nested bean classes mirror the JSON shapes sent
 * and received.
 */
package com.dallevex.crypto.ui.web.mvc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.UserException;
import com.dallevex.crypto.bean.SpotAccountBean;
import com.dallevex.crypto.bean.WithdrawRuleBean;
import com.dallevex.crypto.enums.AccountType;
import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.ui.auth.MessageService;
import com.dallevex.crypto.ui.model.BindRequest;
import com.dallevex.crypto.ui.model.GAAuth;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.ui.user.UserProfileContext;
import com.dallevex.crypto.ui.web.mvc.support.AbstractMvcController;
import com.dallevex.crypto.ui.web.mvc.support.RequireSignIn;
import com.dallevex.crypto.util.IpUtil;
import com.dallevex.crypto.util.MapUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class UserController extends AbstractMvcController {

    /**
     * Used as the issuer in the otpauth URI built by gaBindRequest; the default after the colon
     * applies when the property is unset.
     */
    @Value("${crypto.setting.name:KitDAX}")
    String issuer;

    @Value("${crypto.ui.api-host:localhost}")
    String apiHost;

    @Autowired
    MessageService messageService;

    @RequireSignIn
    @GetMapping("/user/balance")
    public ModelAndView myAsset() {
        // Only the currency list is passed here; no account balances are fetched by this handler.
        return prepareModelAndView("user/balance.html", //
                MapUtil.of("currencies", Currency.values()));
    }

    @RequireSignIn
    @GetMapping("/user/message")
    public ModelAndView messages(@RequestParam(value = "offset", defaultValue = "0") int offset) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        // offset defaults to 0 when the query parameter is absent and is handed unchanged to
        // getSiteMessages for paging.
        return prepareModelAndView("user/message.html", "messages",
                this.messageService.getSiteMessages(profile.userId, offset));
    }

    @RequireSignIn
    @GetMapping("/user/referrer")
    public ModelAndView referrer(HttpServletRequest request) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        String scheme = request.getScheme();
        String host = request.getServerName();
        String referrerUrl = String.format("%s://%s/ref/%s", scheme, host, profile.referrerCode);
        // Lists the profiles whose referrer is this user, shown next to the link.
        List<UserProfile> referrerUserProfiles = this.userProfileService.getUserProfilesByReferrer(profile.userId);
        return prepareModelAndView("user/referrer.html", //
                MapUtil.of("referrerUrl", referrerUrl, "referrerUserProfiles", referrerUserProfiles));
    }

    @RequireSignIn
    @GetMapping("/user/deposit")
    public ModelAndView depositResultsAll() {
        // An empty currency means "all currencies": it is sent as an empty query value, and the
        // currency-specific lookups below are skipped.
        return depositResultsOfCurrency("");
    }

    @RequireSignIn
    @GetMapping("/user/deposit/{currency}")
    public ModelAndView depositResultsOfCurrency(@PathVariable("currency") String currency) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        String path = String.format("/ui/users/%s/deposit/results", profile.userId);
        Map<String, List<DepositLogBean>> deposits = this.restClient.get(TYPE_DEPOSIT_MAP, path,
                MapUtil.of("currency", currency));
        String depositAddress = null;
        // With an empty currency there is no single deposit address or account to show, so both
        // stay out of the model.
        if (!currency.isEmpty()) {
            // The result is discarded; valueOf is called only so an unknown currency name throws
            // IllegalArgumentException before the address request is made.
            Currency.valueOf(currency);
            path = String.format("/ui/users/%s/deposit/%s/address", profile.userId, currency);
            AddressBean addr = this.restClient.get(AddressBean.class, path, null);
            depositAddress = addr.address;
        }
        // The backend wraps the list under the key "deposits"; "address" is null when no currency
        // was chosen.
        ModelAndView mv = prepareModelAndView("user/deposit_result.html", //
                MapUtil.of("deposits", deposits.get("deposits"), "currency", currency, "address", depositAddress,
                        "currencies", Currency.values()));
        if (!currency.isEmpty()) {
            mv.addObject("account", getSpotAccount(profile.userId, currency));
        }
        return mv;
    }

    @RequireSignIn
    @GetMapping("/user/withdraw")
    public ModelAndView allWithdrawLogs() {
        // Same empty-currency convention as depositResultsAll.
        return withdrawLogs("");
    }

    @RequireSignIn
    @GetMapping("/user/withdraw/{currency}")
    public ModelAndView withdrawLogs(@PathVariable("currency") String currency) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        ModelAndView mv = prepareModelAndView("user/withdraw_log.html", //
                MapUtil.of("withdraws", getWithdrawRequests(profile.userId, currency), "currency", currency,
                        "currencies", Currency.values()));
        // Rule, saved addresses and balances only make sense for one currency, so the "all" view
        // omits them.
        if (!currency.isEmpty()) {
            mv.addObject("rule", getWithdrawRule(currency));
            mv.addObject("addresses", getWithdrawAddresses(profile.userId, currency));
            mv.addObject("account", getSpotAccount(profile.userId, currency));
        }
        return mv;
    }

    List<WithdrawRequestBean> getWithdrawRequests(long userId, String currency) {
        String path = String.format("/ui/users/%s/withdraw/requests", userId);
        Map<String, List<WithdrawRequestBean>> withdraws = this.restClient.get(TYPE_WITHDRAW_REQUEST_MAP, path,
                MapUtil.of("currency", currency));
        // The reply map carries the list under "requests"; any other key would yield null here.
        return withdraws.get("requests");
    }

    List<AddressBean> getWithdrawAddresses(long userId, String currency) {
        String path = String.format("/ui/users/%s/withdraw/addresses", userId);
        Map<String, List<AddressBean>> addresses = this.restClient.get(TYPE_WITHDRAW_ADDRESS_MAP, path,
                MapUtil.of("currency", currency));
        return addresses.get("withdrawAddresses");
    }

    /**
     * Folds the spot account rows into a map with keys available, frozen, locked and total. Each
     * is seeded with zero so a missing row type still sums. Example: rows SPOT_AVAILABLE 1.5 and
     * SPOT_FROZEN 0.2 with no locked row give total 1.5 + (0.2 + 0) = 1.7. If two rows share a
     * type, the later one overwrites; rows of other types are ignored.
     */
    Map<String, BigDecimal> getSpotAccount(long userId, String currency) {
        String path = String.format("/ui/users/%s/accounts", userId);
        Map<String, List<SpotAccountBean>> result = this.restClient.get(TYPE_SPOT_ACCOUNT_MAP, path,
                MapUtil.of("currency", currency));
        List<SpotAccountBean> list = result.get("spotAccounts");
        Map<String, BigDecimal> account = new HashMap<>();
        account.put("available", BigDecimal.ZERO);
        account.put("frozen", BigDecimal.ZERO);
        account.put("locked", BigDecimal.ZERO);
        list.forEach(acc -> {
            if (AccountType.SPOT_AVAILABLE.name().equals(acc.type)) {
                account.put("available", acc.balance);
            } else if (AccountType.SPOT_FROZEN.name().equals(acc.type)) {
                account.put("frozen", acc.balance);
            } else if (AccountType.SPOT_LOCKED.name().equals(acc.type)) {
                account.put("locked", acc.balance);
            }
        });
        account.put("total", account.get("available").add(account.get("frozen").add(account.get("locked"))));
        return account;
    }

    /**
     * Fetches the whole rule map on every call and picks the entry keyed by currency. Returns null
     * both when no rule exists and when withdrawDisabled is set, so callers and templates see one
     * "no rule" state.
     */
    WithdrawRuleBean getWithdrawRule(String currency) {
        Map<String, WithdrawRuleBean> rules = this.restClient.get(TYPE_WITHDRAW_RULE_MAP, "/ui/withdraw/rules", null);
        WithdrawRuleBean rule = rules.get(currency);
        if (rule != null && !rule.withdrawDisabled) {
            return rule;
        }
        return null;
    }

    @RequireSignIn
    @GetMapping("/user/withdraw/{currency}/request")
    public ModelAndView withdrawRequest(@PathVariable("currency") String currency) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        // Validation only, as in depositResultsOfCurrency.
        Currency.valueOf(currency);
        WithdrawRuleBean rule = getWithdrawRule(currency);
        return prepareModelAndView("user/withdraw_request.html", //
                MapUtil.of("currency", currency, "account", getSpotAccount(profile.userId, currency), "rule", rule,
                        "addresses", getWithdrawAddresses(profile.userId, currency)));
    }

    @RequireSignIn
    @PostMapping("/user/withdraw/{currency}/request")
    public ModelAndView withdrawCreateRequest(@PathVariable("currency") String currency,
            @RequestParam("withdrawAddressId") long withdrawAddressId, @RequestParam("amount") String amount) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        Currency.valueOf(currency);
        WithdrawRequestCreateBean bean = new WithdrawRequestCreateBean();
        // The amount stays a String and is passed through unparsed; any number checks happen on
        // the receiving side.
        bean.amount = amount;
        bean.withdrawAddressId = withdrawAddressId;
        bean.currency = currency;

        String path = String.format("/ui/users/%s/withdraw/requests", profile.userId);
        try {
            // The reply is ignored; success leads to a redirect to the history page, so a browser
            // refresh does not resubmit the POST.
            restClient.post(WithdrawRequestBean.class, path, bean);
            // success
            return new ModelAndView("redirect:/user/withdraw/" + currency);
        } catch (ApiException e) {
            // Rebuilds the whole form model with fresh balance, rule and addresses plus the error
            // text. Exceptions other than ApiException are not caught and propagate.
            return prepareModelAndView("user/withdraw_request.html", //
                    MapUtil.of("currency", currency, "account", getSpotAccount(profile.userId, currency), "rule",
                            getWithdrawRule(currency), "addresses", getWithdrawAddresses(profile.userId, currency),
                            "error", e.getMessage()));
        }
    }

    @RequireSignIn
    @PostMapping("/user/withdraw/request/{id}/cancel")
    @ResponseBody
    public String withdrawCancelRequest(@PathVariable("id") long withdrawAddressId) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        String path = String.format("/ui/users/%s/withdraw/requests/%s/cancel", profile.userId, withdrawAddressId);
        try {
            // The decoded Map<String, Boolean> is discarded; only whether the call throws matters.
            restClient.post(new TypeReference<Map<String, Boolean>>() {
            }, path, null);
            // An empty body signals success; any exception becomes a non-empty message, so the
            // client can tell the two apart by emptiness alone.
            return "";
        } catch (Exception e) {
            return "Cancel withdraw request failed: " + e.getMessage();
        }
    }

    @RequireSignIn
    @GetMapping("/user/withdraw/{currency}/address")
    public ModelAndView withdrawPrepareAddress(@PathVariable("currency") String currency) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        Currency.valueOf(currency);
        String error = null;
        // The form still renders without a GA binding, but carries an error, because the POST
        // below refuses to save an address without one.
        if (gaAuthService.fetchGAAuth(profile.userId) == null) {
            error = "You must bind GA first.";
        }
        return new ModelAndView("user/withdraw_address.html", MapUtil.of("currency", currency, "error", error));
    }

    @RequireSignIn
    @PostMapping("/user/withdraw/{currency}/address")
    public ModelAndView withdrawCreateAddress(@PathVariable("currency") String currency,
            @RequestParam("address") String address, @RequestParam("description") String description,
            @RequestParam("code") String gaCode) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        Currency.valueOf(currency);
        String error = null;
        // The GA binding must exist and the submitted code must validate before the address is
        // posted; the else-if skips validation when there is no binding, so ga.secretKey is never
        // read from null.
        GAAuth ga = gaAuthService.fetchGAAuth(profile.userId);
        if (ga == null) {
            error = "You must bind GA first.";
        } else if (!gaAuthService.validateGAAuth(ga.secretKey, gaCode)) {
            error = "Invalid GA code.";
        }
        if (error == null) {
            try {
                String path = String.format("/ui/users/%s/withdraw/addresses", profile.userId);
                AddressBean bean = new AddressBean();
                bean.address = address;
                bean.currency = currency;
                bean.description = description;
                AddressBean addr = restClient.post(AddressBean.class, path, bean);
                // The logged address is taken from the backend's reply, not from the submitted
                // form value.
                logger.info("create new address ok: {}", addr.address);
            } catch (ApiException e) {
                error = e.getMessage();
            }
        }
        if (error != null) {
            // Echoes the submitted address and description back so the user does not retype them
            // after an error.
            return new ModelAndView("user/withdraw_address.html",
                    MapUtil.of("currency", currency, "address", address, "description", description, "error", error));
        }
        return new ModelAndView("redirect:/user/withdraw/" + currency);
    }

    @RequireSignIn
    @GetMapping("/user/security")
    public ModelAndView gaSecurity() {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        // gaAuth may be null, and the template receives it as is; a HashMap is used here, which
        // accepts a null value.
        GAAuth gaAuth = this.gaAuthService.fetchGAAuth(profile.userId);
        Map<String, Object> map = new HashMap<>();
        map.put("gaAuth", gaAuth);
        return prepareModelAndView("user/ga_security.html", map);
    }

    @RequireSignIn
    @GetMapping("/user/security/bindGA")
    public ModelAndView gaBindRequest(@RequestParam(value = "error", defaultValue = "") String error)
            throws IOException {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        // A new bind request is created on every render, including the re-render after a failed
        // bind from gaDoBind.
        BindRequest request = this.gaAuthService.createBindGARequest(profile.userId);
        Map<String, Object> map = new HashMap<>();
        map.put("issuer", this.issuer);
        map.put("secretKey", request.bindData);
        String encodedIssuer = URLEncoder.encode(this.issuer, "UTF-8");
        map.put("uri", String.format("otpauth://totp/%s:%s?secret=%s&issuer=%s", encodedIssuer, profile.email,
                request.bindData, encodedIssuer));
        // error defaults to "" and is added to the model only when non-empty, so the template can
        // test for its presence.
        if (!error.isEmpty()) {
            map.put("error", error);
        }
        return prepareModelAndView("user/ga_bind.html", map);
    }

    @RequireSignIn
    @PostMapping("/user/security/bindGA")
    public ModelAndView gaDoBind(@RequestParam("code") String code) throws IOException {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            this.gaAuthService.createGAAuth(profile.userId, code);
            return prepareModelAndView("user/ga_bind_ok.html");
        } catch (UserException e) {
            // Reuses the GET handler so the bind page is shown again with the service's message.
            return gaBindRequest(e.getMessage());
        }
    }

    @RequireSignIn
    @GetMapping("/user/security/unbindGA")
    public ModelAndView gaUnbindRequest(@RequestParam(value = "error", defaultValue = "") String error) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        // Uses getGAAuth, not the fetchGAAuth used elsewhere in this controller; the template
        // receives whatever it returns.
        GAAuth gaAuth = this.gaAuthService.getGAAuth(profile.userId);
        Map<String, Object> map = new HashMap<>();
        map.put("gaAuth", gaAuth);
        if (!error.isEmpty()) {
            map.put("error", error);
        }
        return prepareModelAndView("user/ga_unbind.html", map);
    }

    @RequireSignIn
    @PostMapping("/user/security/unbindGA")
    public ModelAndView gaDoUnbind(@RequestParam("code") String code) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            this.gaAuthService.removeGAAuth(profile.userId, code);
            return prepareModelAndView("user/ga_unbind_ok.html");
        } catch (UserException e) {
            // As in gaDoBind, a failure falls back to the GET page carrying the message.
            return gaUnbindRequest(e.getMessage());
        }
    }

    @RequireSignIn
    @GetMapping("/user/api")
    public ModelAndView apiListKeys(@RequestParam(value = "error", defaultValue = "") String error) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        Map<String, List<ApiAuthKeyBean>> r = this.restClient
                .get(new TypeReference<Map<String, List<ApiAuthKeyBean>>>() {
                }, "/ui/users/" + profile.userId + "/apiKeys", null);
        List<ApiAuthKeyBean> apiKeys = r.get("apiKeys");
        // The template receives hasGA as a plain flag rather than the binding itself.
        boolean hasGA = this.gaAuthService.fetchGAAuth(profile.userId) != null;
        Map<String, Object> map = new HashMap<>();
        map.put("apiKeys", apiKeys);
        map.put("hasGA", hasGA);
        if (!error.isEmpty()) {
            map.put("error", error);
        }
        return prepareModelAndView("user/api_keys.html", map);
    }

    @RequireSignIn
    @PostMapping("/user/api/enable")
    public ModelAndView enableApiKey(@RequestParam("apiKey") String apiKey, @RequestParam("enabled") boolean enabled) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            // The key is encoded inside the try, so the ApiException that encodePathSegment throws
            // for "." or ".." also lands in the catch and shows the list with an error.
            this.restClient.post(Boolean.class, //
                    "/ui/users/" + profile.userId + "/apiKeys/" + encodePathSegment(apiKey) + "/"
                            + (enabled ? "enable" : "disable"), //
                    null);
            // On success the redirect reloads the list with fresh state from the backend.
            return redirect("/user/api");
        } catch (ApiException e) {
            return apiListKeys(e.getMessage());
        }
    }

    @RequireSignIn
    @PostMapping("/user/api/remove")
    public ModelAndView apiRemoveKey(@RequestParam("apiKey") String apiKey) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            this.restClient.post(new TypeReference<Map<String, Boolean>>() {
            }, String.format("/ui/users/%s/apiKeys/%s/delete", profile.userId, encodePathSegment(apiKey)), null);
            return redirect("/user/api");
        } catch (ApiException e) {
            return apiListKeys(e.getMessage());
        }
    }

    /**
     * Turns a user-supplied key into a single path segment. "." and ".." are rejected because a
     * URL resolver treats them as relative steps that would change which resource the path names.
     * Everything else is form-encoded, so "/" becomes "%2F" and a space becomes "+". UTF-8 is a
     * charset every Java runtime must support, so the checked exception is only rewrapped.
     */
    static String encodePathSegment(String value) {
        if (".".equals(value) || "..".equals(value)) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "apiKey", "Invalid api key.");
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @RequireSignIn
    @GetMapping("/user/api/add")
    public ModelAndView apiAddKey(@RequestParam(value = "error", defaultValue = "") String error) {
        // The form needs no data apart from an optional error.
        Map<String, Object> map = new HashMap<>();
        if (!error.isEmpty()) {
            map.put("error", error);
        }
        return prepareModelAndView("user/api_add.html", map);
    }

    @RequireSignIn
    @PostMapping("/user/api/add")
    public ModelAndView apiDoAddKey(@RequestParam("description") String description, @RequestParam("ip") String ip,
            @RequestParam(value = "canTrade", defaultValue = "false") boolean canTrade,
            @RequestParam("code") String code) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        try {
            // Kept inside the try so the ApiException for a bad code below is handled by the same
            // catch as backend failures.
            GAAuth auth = this.gaAuthService.getGAAuth(profile.userId);
            if (!this.gaAuthService.validateGAAuth(auth.secretKey, code)) {
                // An invalid code becomes a PARAMETER_INVALID ApiException on the "code" field, so
                // it is reported on the add form like any backend error.
                throw new ApiException(ApiError.PARAMETER_INVALID, "code", "Invalid auth code.");
            }
            // The reply bean, including apiSecret, is rendered straight into the secret page
            // rather than redirecting to the list.
            ApiAuthKeyBean apiKey = this.restClient.post(ApiAuthKeyBean.class, //
                    "/ui/users/" + profile.userId + "/apiKeys", //
                    MapUtil.of("description", description, "ip", ip, "canTrade", canTrade));
            Map<String, Object> map = MapUtil.of("apiKey", apiKey);
            return prepareModelAndView("user/api_secret.html", map);
        } catch (ApiException e) {
            return apiAddKey(e.getMessage());
        } catch (IllegalArgumentException e) {
            return apiAddKey(e.getMessage());
        }
    }

    @RequireSignIn
    @GetMapping("/user/profile")
    public ModelAndView showProfile() {
        return prepareModelAndView("user/profile.html");
    }

    @RequireSignIn
    @PostMapping("/user/profile")
    public ModelAndView addProfileRequest(@RequestParam("name") String name, @RequestParam("lang") String lang,
            @RequestParam("mobile") String mobile, @RequestParam("tel") String tel) {
        UserProfile profile = UserProfileContext.getRequiredCurrentUserProfile();
        // LangType.valueOf throws IllegalArgumentException for an unknown lang; that is not caught
        // here, so such a request fails instead of redirecting.
        this.userProfileService.updateUser(profile.userId, name, mobile, tel, LangType.valueOf(lang));
        return redirect("/user/profile");
    }

    /**
     * Each constant is an anonymous TypeReference subclass, which keeps the full generic type at
     * runtime so Jackson can build the nested Map and List of beans; one shared instance serves
     * every call.
     */
    static final TypeReference<Map<String, List<DepositLogBean>>> TYPE_DEPOSIT_MAP = new TypeReference<Map<String, List<DepositLogBean>>>() {
    };

    static final TypeReference<Map<String, List<WithdrawRequestBean>>> TYPE_WITHDRAW_REQUEST_MAP = new TypeReference<Map<String, List<WithdrawRequestBean>>>() {
    };

    static final TypeReference<Map<String, List<AddressBean>>> TYPE_WITHDRAW_ADDRESS_MAP = new TypeReference<Map<String, List<AddressBean>>>() {
    };

    static final TypeReference<Map<String, WithdrawRuleBean>> TYPE_WITHDRAW_RULE_MAP = new TypeReference<Map<String, WithdrawRuleBean>>() {
    };

    static final TypeReference<Map<String, List<SpotAccountBean>>> TYPE_SPOT_ACCOUNT_MAP = new TypeReference<Map<String, List<SpotAccountBean>>>() {
    };

    /**
     * Public fields match the JSON of an API key record, so Jackson fills them without setters.
     */
    public static class ApiAuthKeyBean {
        public long id;
        public long userId;
        public String apiKey;
        public String apiSecret;
        public String description;
        public int netAddress;
        public int netmask;
        public boolean canTrade;
        public boolean canWithdraw;
        public boolean enabled;
        public long createdAt;

        /**
         * Builds the text form of the IP restriction from the stored netAddress and netmask
         * through IpUtil.
         */
        public String getIpRestriction() {
            return IpUtil.getIPRestriction(netAddress, netmask);
        }
    }

    public static class EnableApiKeyBean {
        public String apiKey;
        public boolean enabled;
    }

    /**
     * Used in both directions: posted with id and createdAt left at their defaults when creating
     * an address, and read back fully populated.
     */
    public static class AddressBean {
        public long id;
        public String currency;
        public String address;
        public String description;
        public long createdAt;
    }

    public static class DepositLogBean {
        public long id;
        public String status;
        public String currency;
        public String toAddress;
        public String uniqueId;
        public BigDecimal amount;
        /**
         * confirms is the current count, and minimumConfirms the count shown as required alongside
         * it.
         */
        public int confirms;
        public int minimumConfirms;
        public long createdAt;
    }

    /**
     * Body of the create-request POST; amount is kept as a String so the submitted text reaches
     * the backend unchanged.
     */
    public static class WithdrawRequestCreateBean {
        public String currency;
        public long withdrawAddressId;
        public String amount;
    }

    public static class WithdrawRequestBean {
        public long id;
        public String status;
        public String errorCode;
        public String errorMessage;
        public String currency;
        public String toAddress;
        public BigDecimal amount;
        public BigDecimal withdrawFee;
        public String tx;
        /**
         * Reported by the backend; this controller does not check it before posting a cancel.
         */
        public boolean cancellable;
        public long createdAt;
    }
}
