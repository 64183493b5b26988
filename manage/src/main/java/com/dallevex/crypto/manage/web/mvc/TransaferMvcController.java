/*
 * Serves the manage pages that browse spot-account flows and credit a user from the asset account.
 * The list handler pages through flows twenty at a time by id, and adds currency names and
 * flow-type strings for the page's filters. transferTo looks up the ASSET user and builds a
 * TransferBean with flow type ASSET_REWARD. It posts the bean to the exchange's
 * "/manage/accounts/transfer" endpoint and then redirects to that user's account page.
 * searchSpotAccountFlow builds a filtered flow query of up to 1000 rows.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.manage.web.mvc.bean.TransferBean;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.SpotAccount;
import com.dallevex.crypto.store.model.SpotAccountFlow;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.symbol.Currency;
import com.dallevex.crypto.util.MapUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/transfer")
public class TransaferMvcController extends AbstractManageController {

    /**
     * With the defaults, id Long.MAX_VALUE and dir "next", the first visit shows the 20 newest
     * flows, because every id is below the cursor.
     */
    @GetMapping("/")
    public ModelAndView list(
            @RequestParam(value = "id", defaultValue = "" + Long.MAX_VALUE) long id,
            @RequestParam(value = "dir", defaultValue = "next") String dir) {
        List<String> flowTypes = getAllFlowTypes();
        // Currency names in the order Currency.values() returns them, used to fill the page's
        // currency choices.
        List<String> currencies = Currency.values().stream().map(Currency::getName).collect(Collectors.toList());
        List<SpotAccountFlow> spotAccountFlowList = listSpotAccountFlow(id, dir);
        return prepareModelAndView("transfer/transfers.html", MapUtil.of("spotAccountFlowList", spotAccountFlowList,
                "currencies", currencies, "flowTypes", flowTypes));
    }

    /**
     * Each branch returns rows in descending id order, so the page always shows newest first. For
     * "next" with cursor 100 it returns up to 20 ids below 100, for example 99..80. Any other dir
     * returns the 20 ids just above the cursor. If a direction finds nothing, the page falls back
     * to the oldest or newest 20 instead of going blank.
     */
    List<SpotAccountFlow> listSpotAccountFlow(long id, String dir) {
        List<SpotAccountFlow> list = null;
        if ("next".equals(dir)) {
            list = this.exDb.from(SpotAccountFlow.class).where(" id < ? ", id).orderBy("id").desc().limit(20).list();
            if (list.isEmpty()) {
                // Past the oldest row, shows the oldest 20 ids, read ascending and reversed below
                // to keep descending order.
                list = this.exDb.from(SpotAccountFlow.class).orderBy("id").limit(20).list();
                // Copies before reversing so the in-place reverse works on a list this method
                // owns.
                list = new ArrayList<>(list);
                Collections.reverse(list);
            }
        } else {
            // Ascending order makes the limit keep the ids nearest the cursor. For example, cursor
            // 100 gives 101..120, which is reversed below to 120..101.
            list = this.exDb.from(SpotAccountFlow.class).where(" id > ? ", id).orderBy("id").limit(20).list();
            if (list.isEmpty()) {
                // Past the newest row, shows the newest 20, already descending, so no reversal is
                // needed.
                list = this.exDb.from(SpotAccountFlow.class).orderBy("id").desc().limit(20).list();
            } else {
                list = new ArrayList<>(list);
                Collections.reverse(list);
            }
        }
        return list;
    }

    /**
     * Placeholders are appended in the same order as their arguments, so each "?" matches its
     * value. The createdAt range is always applied and is half-open: min inclusive, max exclusive.
     * An empty or null filter string is left out of the query. Results are capped at the 1000
     * newest by id.
     */
    List<SpotAccountFlow> searchSpotAccountFlow(String fromUserId, String toUserId, String createdAtMin,
            String createdAtMax, String currency, FlowType flowType) {
        List<SpotAccountFlow> result = new ArrayList<>();
        List<Object> queryArguments = new ArrayList<>();
        String queryString = " ";
        queryString += " createdAt >= ? and createdAt < ? ";
        queryArguments.add(createdAtMin);
        queryArguments.add(createdAtMax);
        if (!StringUtils.isEmpty(fromUserId)) {
            queryString += " and fromUserId = ? ";
            queryArguments.add(fromUserId);
        }
        if (!StringUtils.isEmpty(toUserId)) {
            queryString += " and toUserId = ? ";
            queryArguments.add(toUserId);
        }
        if (!StringUtils.isEmpty(currency)) {
            queryString += " and currency = ? ";
            queryArguments.add(currency);
        }
        // StringUtils.isEmpty(Object) is true only for null or an empty String, so a null flowType
        // skips this filter.
        if (!StringUtils.isEmpty(flowType)) {
            queryString += " and flowType = ? ";
            queryArguments.add(flowType);
        }
        result = exDb.from(SpotAccountFlow.class).where(queryString, queryArguments.toArray()).orderBy("id").desc()
                .limit(1000).list();
        return result;
    }

    @PostMapping("/to/{userId}")
    public String transferTo(@PathVariable("userId") long userId, @RequestParam("currency") String currency,
            @RequestParam("amount") BigDecimal amount,
            @RequestParam(value = "description", defaultValue = "") String description) {
        logger.info("will transfer to user {} with {} {}...", userId, currency, amount);
        // The asset user is the source of every transfer made here, and the flow is tagged
        // ASSET_REWARD.
        User asset = this.exDb.from(User.class).where("type = ?", UserType.ASSET).unique();
        TransferBean transfer = new TransferBean();
        transfer.fromUserId = asset.id;
        transfer.toUserId = userId;
        transfer.currency = currency;
        transfer.flowType = FlowType.ASSET_REWARD;
        transfer.amount = amount;
        transfer.description = description;
        // The response maps "from" and "to" to the two spot accounts after the transfer. Their ids
        // are only logged.
        Map<String, SpotAccount> result = exRestClient.post(new TypeReference<Map<String, SpotAccount>>() {
        }, "/manage/accounts/transfer", transfer);
        SpotAccount from = result.get("from");
        SpotAccount to = result.get("to");
        logger.info("transfer from spot account {} to spot account {}.", from.id, to.id);
        return "redirect:/account/?userId=" + userId;
    }

    /**
     * Returns each FlowType constant's toString() in declaration order, as the options for the
     * page's flow-type filter.
     */
    List<String> getAllFlowTypes() {
        List<String> flowTypes = new ArrayList<>();
        for (FlowType item : FlowType.values()) {
            flowTypes.add(item.toString());
        }
        return flowTypes;
    }
}
