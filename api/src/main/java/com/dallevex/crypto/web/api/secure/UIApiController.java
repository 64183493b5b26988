/*
 * Exposes REST endpoints under /ui that act on the user id in the path: creating and updating
 * users, managing API keys, listing spot accounts, and handling deposit addresses and results,
 * withdraw addresses and requests, and order fee refunds. Most handlers resolve any currency
 * string through Currency.valueOf first, then delegate to userService, accountService or
 * walletService (inherited from AbstractSecureApiController) or to ApiKeyAuthService.
 * withdrawGetRules and getOrderFeeRefund query WarpDb directly. Wallet writes carry a trace id
 * built by RandomUtil.createTraceId(userId), and request bodies bind to the public-field beans at
 * the end.
 */
package com.dallevex.crypto.web.api.secure;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.account.ApiKeyAuthService;
import com.dallevex.crypto.bean.DepositRuleBean;
import com.dallevex.crypto.datasource.RoutingWith;
import com.dallevex.crypto.metrics.MetricWith;
import com.dallevex.crypto.store.model.ApiKeyAuth;
import com.dallevex.crypto.store.model.DepositResult;
import com.dallevex.crypto.store.model.HDDepositAddress;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.WithdrawAddress;
import com.dallevex.crypto.store.model.WithdrawRequest;
import com.dallevex.crypto.store.model.WithdrawRule;
import com.dallevex.crypto.store.model.extension.ExtOrderFeeRefund;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.crypto.util.RandomUtil;
import com.dallevex.warpdb.WarpDb;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Restful API for UI to use, i.e. users, api keys, deposits and withdraws.
 */
@RestController
@RequestMapping("/ui")
public class UIApiController extends AbstractSecureApiController {

    /**
     * Used only by withdrawGetRules and getOrderFeeRefund, which read tables without going through
     * a service.
     */
    @Autowired
    WarpDb db;

    @Autowired
    ApiKeyAuthService apiKeyAuthService;

    /**
     * Get user by id.
     */
    @GetMapping("/users/{userId}")
    public User userGet(@PathVariable("userId") long userId) {
        return this.userService.getUserById(userId);
    }

    /**
     * Create a trader user.
     */
    @PostMapping("/users")
    @MetricWith("create_user")
    public User userCreate(@RequestBody UserBean bean) {
        // This endpoint only creates trader users; the three flags in the body set their initial
        // permissions.
        return this.userService.createTraderUser(bean.canSignin, bean.canTrade, bean.canWithdraw);
    }

    /**
     * Update user permission.
     */
    @PostMapping("/users/{userId}")
    public User userUpdatePermission(@PathVariable("userId") long userId, @RequestBody UserBean bean) {
        // Reuses UserBean, so an update must send all three flags, and each one is passed on as
        // given.
        return this.userService.updateTraderUser(userId, bean.canSignin, bean.canTrade, bean.canWithdraw);
    }

    /**
     * Update user level.
     */
    @PostMapping("/users/{userId}/levels/{level}")
    public User userUpdateLevel(@PathVariable("userId") long userId, @PathVariable("level") int level) {
        return this.userService.updateTraderUserLevel(userId, level);
    }

    /**
     * List user's api key auth.
     */
    @GetMapping("/users/{userId}/apiKeys")
    public Map<String, List<ApiKeyAuth>> apiKeyList(@PathVariable("userId") long userId) {
        // Wraps the list under "apiKeys" so the response is a JSON object, not a bare array.
        List<ApiKeyAuth> apiKeyAuths = this.apiKeyAuthService.getApiKeyAuthsForDisplay(userId);
        return MapUtil.of("apiKeys", apiKeyAuths);
    }

    /**
     * Create a new api key for user.
     */
    @PostMapping("/users/{userId}/apiKeys")
    public ApiKeyAuth apiKeyCreate(@PathVariable("userId") long userId, @RequestBody ApiKeyBean bean) {
        // Key restrictions (ip, trade and withdraw rights) come from the body, and the user comes
        // from the path.
        return this.apiKeyAuthService.createApiKey(userId, bean.description, bean.ip, bean.canTrade, bean.canWithdraw);
    }

    /**
     * Delete API key for user.
     */
    @PostMapping("/users/{userId}/apiKeys/{apiKey}/delete")
    public Map<String, Boolean> apiKeyDelete(@PathVariable("userId") long userId, @PathVariable("apiKey") String apiKey) {
        // The key is looked up together with the path's user id before it is deleted.
        ApiKeyAuth aka = this.apiKeyAuthService.getApiKeyAuth(userId, apiKey);
        this.apiKeyAuthService.deleteApiKeyAuth(aka);
        return MAP_RESULT_TRUE;
    }

    /**
     * Enable API key for user.
     */
    @PostMapping("/users/{userId}/apiKeys/{apiKey}/enable")
    public boolean apiKeyEnable(@PathVariable("userId") long userId, @PathVariable("apiKey") String apiKey) {
        // Both enable and disable delegate to the package-private helper below with a fixed flag.
        return apiKeyEnable(userId, apiKey, true);
    }

    /**
     * Disable API key for user.
     */
    @PostMapping("/users/{userId}/apiKeys/{apiKey}/disable")
    public boolean apiKeyDisable(@PathVariable("userId") long userId, @PathVariable("apiKey") String apiKey) {
        return apiKeyEnable(userId, apiKey, false);
    }

    /**
     * Returns the flag it was asked to set, not a value read back from storage.
     */
    boolean apiKeyEnable(long userId, String apiKey, boolean enable) {
        ApiKeyAuth aka = this.apiKeyAuthService.getApiKeyAuth(userId, apiKey);
        this.apiKeyAuthService.enableApiKey(aka, enable);
        return enable;
    }

    /**
     * Get user's accounts.
     */
    @GetMapping("/users/{userId}/accounts")
    public Map<String, List<SpotAccount>> spotAccountGetAll(@PathVariable("userId") long userId,
            @RequestParam(value = "currency", defaultValue = "") String currency) {
        List<SpotAccount> accounts = null;
        // An empty currency parameter, the default, means every currency the user holds.
        if (currency.isEmpty()) {
            accounts = this.accountService.getSpotAccountsByUser(userId);
        } else {
            // Called only so an unknown name fails; the raw string, not the Currency object, is
            // passed on.
            Currency.valueOf(currency); // check currency name
            accounts = this.accountService.getSpotAccountsByUser(userId, currency);
        }
        return MapUtil.of("spotAccounts", accounts);
    }

    /**
     * Get deposit rules.
     */
    @GetMapping("/deposit/{currency}/rules")
    public Map<String, List<DepositRuleBean>> depositGetRules(@PathVariable("currency") String cur) {
        return MapUtil.of("rules", this.walletService.depositGetRules(Currency.valueOf(cur)));
    }

    /**
     * Get deposit address for user.
     */
    @GetMapping("/users/{userId}/deposit/{currency}/address")
    public HDDepositAddress depositGetHDAddress(@PathVariable("userId") long userId,
            @PathVariable("currency") String cur) {
        Currency currency = Currency.valueOf(cur);
        // Makes up to five attempts to fetch or allocate the deposit address, retrying only on
        // DuplicateKeyException; other exceptions propagate at once.
        for (int i = 0; i < 5; i++) {
            try {
                return this.walletService.depositGetHDAddress(userId, currency);
            } catch (DuplicateKeyException e) {
                // retry...
                try {
                    // Waits a random 0 to 49 ms, because Math.random() * 50 is below 50 and the
                    // cast truncates, so retries from competing requests do not line up.
                    Thread.sleep((long) (Math.random() * 50));
                } catch (InterruptedException ie) {
                }
            }
        }
        // Reached only after all five attempts hit a duplicate key.
        throw new ApiException(ApiError.OPERATION_FAILED, null, "Please try later.");
    }

    /**
     * Get user's deposit list.
     */
    @GetMapping("/users/{userId}/deposit/results")
    public Map<String, List<DepositResult>> depositGetResults(@PathVariable("userId") long userId,
            @RequestParam(value = "currency", defaultValue = "") String currency,
            @RequestParam(value = "limit", defaultValue = "100") int limit) {
        // Unlike withdrawGetRequests, an empty currency is passed on as an empty string, not null.
        if (!currency.isEmpty()) {
            Currency.valueOf(currency); // check currency name
        }
        return MapUtil.of("deposits", this.walletService.depositGetResults(userId, currency, limit));
    }

    /**
     * Get all withdraw rules.
     */
    @GetMapping("/withdraw/rules")
    public Map<String, WithdrawRule> withdrawGetRules() {
        // Keyed by each rule's currency field; if two rules share a currency, the one listed later
        // replaces the earlier.
        Map<String, WithdrawRule> rules = new HashMap<>();
        this.db.from(WithdrawRule.class).list().forEach((rule) -> {
            rules.put(rule.currency, rule);
        });
        return rules;
    }

    /**
     * Get withdraw address for user.
     */
    @GetMapping("/users/{userId}/withdraw/addresses")
    public Map<String, List<WithdrawAddress>> withdrawGetAddresses(@PathVariable("userId") long userId,
            @RequestParam(value = "currency", defaultValue = "") String cur) {
        // Null tells the wallet service not to filter by currency.
        Currency currency = null;
        if (!cur.isEmpty()) {
            currency = Currency.valueOf(cur);
        }
        return MapUtil.of("withdrawAddresses", this.walletService.withdrawGetAddressesByUser(userId, currency));
    }

    /**
     * Get withdraw address by id.
     */
    @GetMapping("/users/{userId}/withdraw/addresses/{id}")
    public WithdrawAddress withdrawGetAddressById(@PathVariable("userId") long userId,
            @PathVariable("id") long addrId) {
        return this.walletService.withdrawGetAddressById(userId, addrId);
    }

    /**
     * Add new withdraw address for user.
     */
    @PostMapping("/users/{userId}/withdraw/addresses")
    public WithdrawAddress withdrawAddAddressByUser(@PathVariable("userId") long userId,
            @RequestBody WithdrawAddressBean bean) {
        Currency currency = Currency.valueOf(bean.currency);
        // A fresh trace id per call ties this request to the wallet service's handling of it.
        return this.walletService.withdrawAddNewAddress(RandomUtil.createTraceId(userId), currency, userId,
                bean.address, bean.description);
    }

    /**
     * Delete a withdraw address for user.
     */
    @PostMapping("/users/{userId}/withdraw/addresses/{id}/delete")
    public Map<String, Boolean> withdrawDeleteAddressById(@PathVariable("userId") long userId,
            @PathVariable("id") long addressId) {
        this.walletService.withdrawRemoveAddress(userId, addressId);
        return MAP_RESULT_TRUE;
    }

    /**
     * Get withdraw requests for user.
     */
    @GetMapping("/users/{userId}/withdraw/requests")
    public Map<String, List<WithdrawRequest>> withdrawGetRequests(@PathVariable("userId") long userId,
            @RequestParam(value = "currency", defaultValue = "") String currency,
            @RequestParam(value = "limit", defaultValue = "100") int limit) {
        // An empty currency becomes null here before it reaches the wallet service.
        if (currency.isEmpty()) {
            currency = null;
        } else {
            Currency.valueOf(currency);
        }
        return MapUtil.of("requests", this.walletService.withdrawGetRequests(userId, currency, limit));
    }

    /**
     * Create new withdraw request.
     */
    @PostMapping("/users/{userId}/withdraw/requests")
    public WithdrawRequest withdrawCreateRequest(@PathVariable("userId") long userId,
            @RequestBody WithdrawRequestBean bean) {
        Currency currency = Currency.valueOf(bean.currency);
        // The path's user id, not anything in the body, decides whose withdraw address and balance
        // are used.
        return this.walletService.withdrawCreateVirtualRequest(RandomUtil.createTraceId(userId), currency, userId,
                bean.withdrawAddressId, bean.amount);
    }

    /**
     * Cancel a withdraw request by user.
     */
    @PostMapping("/users/{userId}/withdraw/requests/{id}/cancel")
    public Map<String, Boolean> withdrawCancelRequest(@PathVariable("userId") long userId,
            @PathVariable("id") long withdrawRequestId) {
        // Only the request id and the path's user id identify the request; no body is read.
        this.walletService.withdrawCancelRequest(RandomUtil.createTraceId(userId), userId, withdrawRequestId);
        return MAP_RESULT_TRUE;
    }

    @GetMapping("/orders/{orderId}/refund")
    @RoutingWith("slaveDataSource")
    public ExtOrderFeeRefund getOrderFeeRefund(@PathVariable("orderId") long orderId) {
        return db.from(ExtOrderFeeRefund.class).where("orderId = ?", orderId).first();
    }

    /**
     * Shared by create and permission-update requests.
     */
    public static class UserBean {
        public boolean canSignin;
        public boolean canTrade;
        public boolean canWithdraw;
    }

    public static class WithdrawAddressBean {
        public String currency;
        public String address;
        public String description;
    }

    /**
     * Refers to a saved withdraw address by id instead of carrying a raw address.
     */
    public static class WithdrawRequestBean {
        public String currency;
        public long withdrawAddressId;
        public BigDecimal amount;
    }

    /**
     * The ip text is handed to ApiKeyAuthService as is; any check or parsing happens there.
     */
    public static class ApiKeyBean {
        public String ip;
        public String description;
        public boolean canTrade;
        public boolean canWithdraw;
    }
}
