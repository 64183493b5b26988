/*
 * Base class for the v1 API controllers. It gives each subclass injected user, spot-account, fee,
 * order and wallet services and two fixed one-entry result maps. It also inherits what
 * AbstractService provides, such as the logger the market controller uses.
 */
package com.dallevex.crypto.web.api.v1;

import com.dallevex.crypto.account.FeeService;
import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.account.UserService;
import com.dallevex.crypto.order.OrderService;
import com.dallevex.crypto.service.AbstractService;
import com.dallevex.crypto.wallet.WalletService;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractApiController extends AbstractService {

    @Autowired
    protected UserService userService;

    @Autowired
    protected SpotAccountService accountService;

    @Autowired
    protected FeeService feeService;

    @Autowired
    protected OrderService orderService;

    @Autowired
    protected WalletService walletService;

    /**
     * Immutable one-key maps, shared by all requests, for replying with result true or result
     * false.
     */
    protected static final Map<String, Boolean> MAP_RESULT_TRUE = Collections.singletonMap("result", Boolean.TRUE);
    protected static final Map<String, Boolean> MAP_RESULT_FALSE = Collections.singletonMap("result", Boolean.FALSE);
}
