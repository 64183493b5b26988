/*
 * Shared base for persisted user messages: subclasses inherit three columns that cannot change
 * after insert, on top of whatever AbstractEntity maps.
 */
package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.store.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * User messages.
 * 
 */
@MappedSuperclass
@SuppressWarnings("unused")
public class AbstractMessage extends AbstractEntity {

	@Column(nullable = false, updatable = false)
	public long userId;

	/**
	 * Capped at 32 characters.
	 */
	@Column(nullable = false, updatable = false, length = 32)
	public String sentBy;

	@Column(nullable = false, updatable = false, length = 200)
	public String name;

	@Override
	public String toString() {
		// The runtime subclass name prefixes the output, so each subclass prints its own type.
		return String.format("{%s: userId=%s, sentBy=%s, name=%s}", this.getClass().getSimpleName(), this.userId,
				this.sentBy, this.name);
	}

}
