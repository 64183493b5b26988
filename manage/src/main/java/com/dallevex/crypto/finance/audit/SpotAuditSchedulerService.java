/*
 * Runs the spot account audits on a timer: first one minute after startup, then three minutes
 * after each run ends, checking balances before frozen accounts.
 */
package com.dallevex.crypto.finance.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SpotAuditSchedulerService {

    final Logger logger = LoggerFactory.getLogger(getClass());

    static final long ONE_MIN = 60000;

    @Autowired
    SpotAuditService spotAuditService;

    /**
     * fixedDelay is measured from the end of the previous run, so runs never overlap.
     */
    @Scheduled(initialDelay = ONE_MIN, fixedDelay = 3 * ONE_MIN)
    public void auditSpotAccounts() {
        logger.info("[finance] start audit...");
        spotAuditService.auditSpotAccountsBalance();
        spotAuditService.auditSpotFrozenAccounts();
    }
}
