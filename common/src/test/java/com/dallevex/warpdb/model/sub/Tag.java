package com.dallevex.warpdb.model.sub;

import com.dallevex.crypto.store.EntitySupport;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Assigned String id, in a sub-package of the scanned one.
 */
@Entity
@Table(name = "wt_tags")
public class Tag implements EntitySupport {

	@Id
	public String id;

	public String owner;
}
