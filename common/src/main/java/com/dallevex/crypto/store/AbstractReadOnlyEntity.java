package com.dallevex.crypto.store;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

/**
 * Rows written once and never updated, so there is no updatedAt or version.
 */
@MappedSuperclass
public abstract class AbstractReadOnlyEntity implements EntitySupport {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(nullable = false, updatable = false)
	public long id;

	@Column(nullable = false, updatable = false)
	public long createdAt;

	@PrePersist
	void preInsert() {
		// A createdAt set by the caller (for example the time of a trade) is kept.
		if (this.createdAt == 0) {
			this.createdAt = System.currentTimeMillis();
		}
	}
}
