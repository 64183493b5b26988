/*
 * Serves a wallet process through /wallet endpoints: it lists approved withdraw requests, marks
 * them as being processed, records their results and transaction fees, reads deposit logs by
 * offset id, posts deposits, and reports the highest address index per currency. Each handler
 * resolves any currency code through Currency.valueOf and then delegates to walletService
 * inherited from AbstractSecureApiController. Withdraw requests are copied into lighter
 * WithdrawRequestBean objects before they are returned. init loads the single WALLET user once
 * after injection and logs its id.
 */
package com.dallevex.crypto.web.api.secure;

import com.dallevex.crypto.blockchain.VirtualDepositMessage;
import com.dallevex.crypto.blockchain.VirtualDepositResult;
import com.dallevex.crypto.blockchain.WithdrawRequestBean;
import com.dallevex.crypto.blockchain.WithdrawResultBean;
import com.dallevex.crypto.blockchain.WithdrawTxFeeBean;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.store.model.DepositResult;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.store.model.WithdrawRequest;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.JsonUtil;
import com.dallevex.crypto.util.MapUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/wallet")
public class WalletApiController extends AbstractSecureApiController {

    /**
     * Set once by init and not changed afterwards.
     */
    User walletUser;

    @PostConstruct
    public void init() {
        // Loaded at startup, so the bean's initialization fails if the WALLET user lookup fails.
        this.walletUser = this.userService.getUniqueUserByType(UserType.WALLET);
        logger.info("wallet user {} loaded ok.", this.walletUser.id);
    }

    /**
     * Load approved withdraw requests.
     */
    @GetMapping("/withdraws")
    public Map<String, List<WithdrawRequestBean>> withdrawGetRequestsForWallet(
            @RequestParam(value = "currency", defaultValue = "") String currencyCode,
            @RequestParam(value = "limit", defaultValue = "100") int limit) {
        logger.info("[WITHDRAW] load approved withdraw requests and sent to wallet, currency = {}...", currencyCode);
        // An empty currency, the default, becomes null, meaning requests in any currency.
        Currency currency = currencyCode.isEmpty() ? null : Currency.valueOf(currencyCode);
        List<WithdrawRequest> list = this.walletService.withdrawGetRequestsForWallet(currency, limit);
        // Only id, currency, amount, withdrawFee, encryptedToAddress and createdAt are copied, so
        // other WithdrawRequest fields never reach the wallet.
        List<WithdrawRequestBean> beans = list.stream().map(request -> {
            WithdrawRequestBean bean = new WithdrawRequestBean();
            bean.id = request.id;
            bean.currency = request.currency;
            bean.amount = request.amount;
            bean.withdrawFee = request.withdrawFee;
            bean.encryptedToAddress = request.encryptedToAddress;
            bean.createdAt = request.createdAt;
            return bean;
        }).collect(Collectors.toList());
        return MapUtil.of("requests", beans);
    }

    /**
     * Mark withdraw request as being processed by wallet.
     */
    @PostMapping("/withdraws/{withdrawRequestId}/process")
    public Map<String, Boolean> withdrawUpdateRequestByWalletStartProcess(
            @PathVariable("withdrawRequestId") long withdrawRequestId) {
        logger.info("[WALLET] on withdraw begin process {}", withdrawRequestId);
        // Called by the wallet before it processes a request; the result endpoint below reports
        // the outcome afterwards.
        this.walletService.withdrawUpdateRequestByWalletStartProcess(withdrawRequestId);
        return MAP_RESULT_TRUE;
    }

    /**
     * Update withdraw request with the result processed by wallet.
     */
    @PostMapping("/withdraws/{withdrawRequestId}/result")
    public Map<String, Boolean> withdrawUpdateResultByWalletProcessed(
            @PathVariable("withdrawRequestId") long withdrawRequestId, @RequestBody WithdrawResultBean bean) {
        // The full result bean is logged as JSON before it is applied, so the log shows what the
        // wallet reported even if the update then fails.
        logger.info("[WALLET] on withdraw result {}: {}", withdrawRequestId, JsonUtil.writeJson(bean));
        this.walletService.withdrawUpdateResultByWalletProcessed(withdrawRequestId, bean);
        return MAP_RESULT_TRUE;
    }

    /**
     * Unlike the withdraw listing, currency is required here; offsetId defaults to 0 and limit to
     * 100, and both are passed through unchanged.
     */
    @GetMapping("/deposits")
    public Map<String, List<DepositResult>> depositGetLogsByOffsetId(
            @RequestParam("currency") String currencyCode,
            @RequestParam(value = "offsetId", defaultValue = "0") long offsetId,
            @RequestParam(value = "limit", defaultValue = "100") int limit) {
        logger.info(
                "[GET-DEPOSITS] load approved withdraw requests and sent to wallet, currency = {}, offsetId = {}, limit = {}...",
                currencyCode, offsetId, limit);
        // Resolving the code rejects an unknown currency before the query runs.
        Currency currency = Currency.valueOf(currencyCode); // check name
        return MapUtil.of("deposits", this.walletService.depositGetLogsByOffsetId(currency, offsetId, limit));
    }

    /**
     * Virtual deposit from wallet service.
     */
    @PostMapping("/deposits")
    public VirtualDepositResult depositVirtualCurrency(@RequestBody VirtualDepositMessage msg) {
        // FROM_WALLET labels deposits that arrive through this endpoint; the message is passed to
        // walletService unchanged.
        return this.walletService.depositVirtualCurrency("FROM_WALLET", msg);
    }

    @GetMapping("/deposits/{currency}/addresses/maxIndex")
    public Map<String, Integer> depositGetMaxBipIndex(@PathVariable("currency") String currencyCode) {
        logger.info("[GET-DEPOSIT-MAX-BIP] get max bip index of currency {}...", currencyCode);
        Currency currency = Currency.valueOf(currencyCode);
        // Wraps the service's integer result under "max".
        return MapUtil.of("max", this.walletService.depositGetMaxBipIndex(currency));
    }

    @PostMapping("/withdraws/fee")
    public Map<String, Boolean> withdrawOnTransactionFee(@RequestBody WithdrawTxFeeBean bean) {
        // WITHDRAW_FEE labels the fee recorded for the transaction in the body; the response is
        // always the fixed true result.
        this.walletService.withdrawOnTransactionFee("WITHDRAW_FEE", bean);
        return MAP_RESULT_TRUE;
    }

}
