package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.store.AbstractEntityWithoutId;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Password of a user, stored as the HMAC of the submitted password keyed with a per-user random.
 */
@Entity
@Table(name = "password_auths")
public class PasswordAuth extends AbstractEntityWithoutId {

	// Keyed by userId like UserProfile, so a user has one password row.
	@Id
	@Column(nullable = false, updatable = false)
	public long userId;

	@Column(nullable = false, updatable = false, length = 32)
	public String random;

	@Column(nullable = false, length = 100)
	public String passwd;
}
