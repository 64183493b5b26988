package com.dallevex.crypto.store;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Updatable row with a database-generated id. The version is a plain counter bumped on each
 * update, not an optimistic lock.
 */
@MappedSuperclass
public abstract class AbstractEntity implements EntitySupport {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(nullable = false, updatable = false)
	public long id;

	@Column(nullable = false, updatable = false)
	public long createdAt;

	@Column(nullable = false)
	public long updatedAt;

	@Column(nullable = false)
	@JsonIgnore
	public long version;

	@PrePersist
	void preInsert() {
		// A preset createdAt is kept, and updatedAt is then left as given too.
		if (this.createdAt == 0) {
			this.createdAt = this.updatedAt = System.currentTimeMillis();
		}
		this.version = 0;
	}

	@PreUpdate
	void preUpdate() {
		this.updatedAt = System.currentTimeMillis();
		this.version++;
	}
}
