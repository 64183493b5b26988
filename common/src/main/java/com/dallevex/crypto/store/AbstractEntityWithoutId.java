/*
 * Keeps creation and update times and an update counter on a row, filled in by JPA callbacks
 * before each insert and each update.
 */
package com.dallevex.crypto.store;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Timestamps and version of an updatable row whose subclass declares its own id.
 */
@MappedSuperclass
public abstract class AbstractEntityWithoutId implements EntitySupport {

	@Column(nullable = false, updatable = false)
	public long createdAt;

	@Column(nullable = false)
	public long updatedAt;

	@Column(nullable = false)
	@JsonIgnore
	public long version;

	@PrePersist
	void preInsert() {
		// A nonzero createdAt set by the caller is kept, and updatedAt is then left as the caller
		// set it.
		if (this.createdAt == 0) {
			this.createdAt = this.updatedAt = System.currentTimeMillis();
		}
		// Every insert starts the counter at 0, whatever the caller set.
		this.version = 0;
	}

	@PreUpdate
	void preUpdate() {
		this.updatedAt = System.currentTimeMillis();
		// After three updates the stored version is 3.
		this.version++;
	}
}
