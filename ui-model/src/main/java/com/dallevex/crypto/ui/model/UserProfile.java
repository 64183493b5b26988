/*
 * Per-user profile row whose primary key is the userId itself. It implements EntitySupport
 * directly rather than extending a shared base, so it sets its own timestamps and version through
 * lifecycle callbacks.
 */
package com.dallevex.crypto.ui.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.store.EntitySupport;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * User Profiles.
 * 
 */
@Entity
@Table(name = "user_profiles", uniqueConstraints = { @UniqueConstraint(name = "UNI_EMAIL", columnNames = "email"),
		@UniqueConstraint(name = "UNI_REFERRERCODE", columnNames = "referrerCode") })
public class UserProfile implements EntitySupport {

	// No generated value is declared, so the caller must assign the id before persisting.
	@Id
	@Column(nullable = false, updatable = false)
	public long userId;

	@Column(nullable = false, updatable = false)
	public long referrerId;

	@Column(nullable = false, updatable = false, length = 32)
	public String referrerCode;

	@Column(nullable = false, updatable = false)
	public long organizationId;

	@Column(nullable = false, updatable = false)
	public long createdAt;

	@Column(nullable = false)
	public long updatedAt;

	// A plain counter column maintained by the callbacks below, not a JPA optimistic-lock version,
	// and hidden from JSON output.
	@Column(nullable = false)
	@JsonIgnore
	public long version;

	@Column(nullable = false, length = 32)
	public LangType lang;

	@Column(nullable = false, updatable = false, length = 50)
	public String email;

	@Column(nullable = false, length = 50)
	public String name;

	@Column(nullable = false, length = 32)
	public String mobile;

	@Column(nullable = false, length = 32)
	public String tel;

	@Column(nullable = false)
	public long withdrawUntil;

	@PrePersist
	void preInsert() {
		// A caller-supplied createdAt is kept, and updatedAt is then left as given. When createdAt
		// is 0, an insert at time T sets both fields to T.
		if (this.createdAt == 0) {
			this.createdAt = this.updatedAt = System.currentTimeMillis();
		}
		// Every insert starts the counter at 0, whatever value the caller set.
		this.version = 0;
	}

	@PreUpdate
	void preUpdate() {
		this.updatedAt = System.currentTimeMillis();
		// Each update adds one, so after two updates the counter is 2 and updatedAt holds the time
		// of the second update.
		this.version++;
	}

	@Override
	public String toString() {
		// Mobile, tel and the referrer fields are left out of the text form.
		return String.format("{UserProfile: userId=%s, lang=%s, email=%s, name=%s}", this.userId, this.lang, this.email,
				this.name);
	}
}
