package com.dallevex.crypto.store;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Updatable row with a database-generated id. The version is a plain counter bumped on each
 * update, not an optimistic lock.
 */
@MappedSuperclass
public abstract class AbstractEntity extends AbstractEntityWithoutId {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(nullable = false, updatable = false)
	public long id;
}
