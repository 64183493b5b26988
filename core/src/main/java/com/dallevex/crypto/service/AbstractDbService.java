/*
 * Adds an injected WarpDb handle to the common service base.
 */
package com.dallevex.crypto.service;

import com.dallevex.warpdb.WarpDb;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDbService extends AbstractService {

    @Autowired
    protected WarpDb db;
}
