/*
 * Mail templates keyed by mail type and language.
 */
package com.dallevex.crypto.ui.model;

import com.dallevex.crypto.bean.AbstractBean;
import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.enums.MailType;
import com.dallevex.crypto.store.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique type and lang pair gives each mail type at most one template per language.
 */
@Entity
@Table(name = "mail_templates", uniqueConstraints = @UniqueConstraint(name = "UNI_TYPE_LANG", columnNames = { "type",
        "lang" }))
public class MailTemplate extends AbstractEntity {

    @Column(nullable = false, updatable = false, length = 32)
    public MailType type;

    @Column(nullable = false, updatable = false, length = 32)
    public LangType lang;

    @Column(nullable = false, length = 1000)
    public String mailSubject;

    // The TEXT column definition leaves the body without the 1000-character cap that the subject
    // has.
    @Column(nullable = false, columnDefinition = "TEXT")
    public String mailBody;

    // Plain bean with the same four fields and no persistence annotations, for passing template
    // data outside the entity.
    public static class MailTemplateBean extends AbstractBean {

        public MailType type;

        public LangType lang;

        public String mailSubject;

        public String mailBody;
    }
}
