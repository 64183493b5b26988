/*
 * In-site message on top of AbstractMessage, with a read flag and content that stay updatable.
 */
package com.dallevex.crypto.ui.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Store site messages.
 * 
 */
@Entity
@Table(name = "site_messages")
@SuppressWarnings("unused")
public class SiteMessage extends AbstractMessage {

	@Column(nullable = false)
	public boolean markRead;

	@Column(nullable = false, length = 1000)
	public String content;
}
