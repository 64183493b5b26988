/*
 * Gives subclasses a GET "/trades" endpoint that returns all symbols and all currencies read from
 * the database in one map.
 */
package com.dallevex.crypto.web.api.secure;

import com.dallevex.crypto.store.model.CurrencyEntity;
import com.dallevex.crypto.store.model.SymbolEntity;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.crypto.web.api.v1.AbstractApiController;
import com.dallevex.warpdb.WarpDb;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;

public abstract class AbstractSecureApiController extends AbstractApiController {

    @Autowired
    private WarpDb db;

    @GetMapping("/trades")
    public Map<String, Object> getTradesForRemoteSymbolLoader() {
        // Symbols are sorted by displayOrder, with ties broken by baseName and then quoteName.
        // Currencies keep whatever order the store returns.
        return MapUtil.of("symbols", db.from(SymbolEntity.class).orderBy("displayOrder").orderBy("baseName")
                .orderBy("quoteName").list(), "currencies", db.from(CurrencyEntity.class).list());
    }
}
