/*
 * Base for rows that need only a database-generated id, without the createdAt, updatedAt and
 * version of the other entity bases.
 */
package com.dallevex.crypto.store;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Only a database-generated id; subclasses declare any timestamps themselves.
 */
@MappedSuperclass
public abstract class AbstractEntityWithIdOnly implements EntitySupport {

	/**
	 * With IDENTITY, the value comes from the database's auto-increment column on insert, and the
	 * column is never updated.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(nullable = false, updatable = false)
	public long id;

}
