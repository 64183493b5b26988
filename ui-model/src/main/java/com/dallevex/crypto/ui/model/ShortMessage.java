/*
 * Persisted text message with a sent flag; it extends AbstractEntity directly, so it has no
 * userId, sentBy or name columns.
 */
package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.store.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Send short message.
 * 
 */
@Entity
@Table(name = "sms_messages")
@SuppressWarnings("unused")
public class ShortMessage extends AbstractEntity {

	@Column(nullable = false)
	public boolean sent;

	@Column(nullable = false, length = 200)
	public String content;

}
