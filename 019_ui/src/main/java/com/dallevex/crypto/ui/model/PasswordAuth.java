package com.dallevex.crypto.ui.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallevex.crypto.store.EntitySupport;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * Password of a user, stored as the HMAC of the submitted password keyed with a per-user random.
 */
@Entity
@Table(name = "password_auths")
public class PasswordAuth implements EntitySupport {

	// Keyed by userId like UserProfile, so a user has one password row.
	@Id
	@Column(nullable = false, updatable = false)
	public long userId;

	@Column(nullable = false, updatable = false, length = 32)
	public String random;

	@Column(nullable = false, length = 100)
	public String passwd;

	@Column(nullable = false, updatable = false)
	public long createdAt;

	@Column(nullable = false)
	public long updatedAt;

	@Column(nullable = false)
	@JsonIgnore
	public long version;

	@PrePersist
	void preInsert() {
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
