/*
 * Creates a spot account for a user, currency and type with a zero balance, saves it and returns
 * it.
 */
package com.dallevex.crypto.account;

import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.SpotAccount;

import java.math.BigDecimal;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class NewSpotAccountService extends AbstractDbService {

    /**
     * NESTED runs inside a savepoint of the caller's transaction, so a failed insert can roll back
     * alone without undoing the caller's work; with no active transaction it starts a new one.
     */
    @Transactional(propagation = Propagation.NESTED)
    public SpotAccount createSpotAccount(long userId, String currency, String type) {
        logger.info("creating new {} account {} for user {}...", currency, type, userId);
        SpotAccount spotAccount = new SpotAccount();
        spotAccount.userId = userId;
        spotAccount.currency = currency;
        spotAccount.type = type;
        spotAccount.balance = BigDecimal.ZERO;
        db.save(spotAccount);

        return spotAccount;
    }
}
