/*
 * Outgoing mail queued as a message row, with a send flag and retry bookkeeping.
 */
package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.enums.MailType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Send mail message.
 * 
 */
@Entity
@Table(name = "mail_messages", indexes = { @Index(name = "IDX_RETRY", columnList = "nextRetryAt") })
@SuppressWarnings("unused")
public class MailMessage extends AbstractMessage {

	@Column(nullable = false, updatable = false, length = 32)
	public MailType type;

	// Along with retry and nextRetryAt, this is one of the fields declared here that can be
	// updated after insert.
	@Column(nullable = false)
	public boolean sent;

	@Column(nullable = false, updatable = false, length = 100)
	public String mailTo;

	@Column(nullable = false, updatable = false, length = 1000)
	public String mailSubject;

	@Column(nullable = false, updatable = false, length = 1000)
	public String mailData;

	@Column(nullable = false)
	public int retry;

	@Column(nullable = false)
	public long nextRetryAt;
}
