/*
 * Renders mail templates into stored messages, sends them over SMTP, and offers create, read,
 * update and delete operations for the templates. createMail looks up a template by type and
 * language, renders its subject and body with Pebble using the caller's data, and saves a
 * MailMessage that is due at once. The scheduled sendMail then polls due unsent messages, sends
 * each one as HTML, and records either success or a delayed retry. sendMailAsync skips the
 * database and sends on a new thread with no retry.
 */
package com.dallevex.crypto.ui.mail;

import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.enums.MailType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.ui.model.MailMessage;
import com.dallevex.crypto.ui.model.MailTemplate;
import com.dallevex.crypto.ui.model.UserProfile;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.loader.StringLoader;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MailService extends AbstractDbService {

	/**
	 * The mail "from" address.
	 */
	@Value("${crypto.smtp.from}")
	String from;

	@Autowired
	JavaMailSender javaMailSender;

	/**
	 * Milliseconds. The first poll starts 10 s after startup, and each later one starts 10 s after
	 * the previous run ends, because the schedule uses fixedDelay.
	 */
	static final long SEND_DELAY = 10_000;

	/**
	 * 10 × 60,000 = 600,000 ms, so a failed message waits ten minutes before it is due again.
	 */
	static final long RETRY_DELAY = 10 * 60_000;

	/**
	 * The query tests retry < 3, so a message that has failed three times is never selected again
	 * and stays unsent.
	 */
	static final int MAX_RETRY = 3;

	// A template's subject and body are Pebble templates themselves; only the HTML body is escaped:
	final PebbleEngine mailTemplateEngine = new PebbleEngine.Builder().loader(new StringLoader()).build();

	/**
	 * Subjects are plain header text, so auto-escaping is off here; with it on, a value like "A &
	 * B" would appear as "A &amp; B".
	 */
	final PebbleEngine mailSubjectEngine = new PebbleEngine.Builder().loader(new StringLoader()).autoEscaping(false)
			.build();

	/**
	 * Sends the due messages. A failed message is tried again RETRY_DELAY later, at most MAX_RETRY
	 * times in all.
	 */
	@Scheduled(initialDelay = SEND_DELAY, fixedDelay = SEND_DELAY)
	public void sendMail() {
		// Each run picks at most 100 due messages in id order; any others wait for later runs.
		List<MailMessage> messages = db.from(MailMessage.class)
				.where("sent = ? AND retry < ? AND nextRetryAt <= ?", false, MAX_RETRY, System.currentTimeMillis())
				.orderBy("id").limit(100).list();
		for (MailMessage message : messages) {
			try {
				// Stored messages are always sent as HTML, which matches the auto-escaped
				// rendering of the body.
				javaMailSender.send(createMimeMessage(message.mailTo, message.mailSubject, message.mailData, true));
				message.sent = true;
				// Only the sent column is written, so the other stored fields stay as they are.
				db.updateProperties(message, "sent");
				logger.info("mail {} sent to {}.", message.id, message.mailTo);
			} catch (MessagingException | MailException e) {
				logger.warn("send mail " + message.id + " failed.", e);
				// Each failure counts toward MAX_RETRY and moves nextRetryAt ten minutes ahead; a
				// failure at time t is next tried at the first run after t + 600,000.
				message.retry++;
				message.nextRetryAt = System.currentTimeMillis() + RETRY_DELAY;
				db.updateProperties(message, "retry", "nextRetryAt");
			}
		}
	}

	/**
	 * Send mail without save to database.
	 */
	public void sendMailAsync(String to, String subject, String text) throws MessagingException {
		// Sends the text as plain text, not HTML.
		this.sendMailAsync(to, subject, text, false);
	}

	public void sendMailAsync(String to, String subject, String text, boolean isHtml) throws MessagingException {
		// The message is built on the caller's thread, so a MessagingException from building
		// reaches the caller; failures while sending on the new thread are not reported back and
		// not retried.
		MimeMessage mime = createMimeMessage(to, subject, text, isHtml);
		new Thread(() -> {
			javaMailSender.send(mime);
		}).start();
	}

	MimeMessage createMimeMessage(String to, String subject, String text, boolean isHtml) throws MessagingException {
		MimeMessage mime = javaMailSender.createMimeMessage();
		// Without the multipart flag the helper builds a single-part message that holds only the
		// text.
		MimeMessageHelper helper = new MimeMessageHelper(mime);
		helper.setFrom(from);
		helper.setTo(to);
		helper.setSubject(subject);
		helper.setText(text, isHtml);
		return mime;
	}

	@Transactional
	public void createMail(MailType type, LangType lang, String to, Map<String, Object> data) {
		// Mails not tied to a user are stored with userId 0.
		createMail(type, lang, 0, to, data);
	}

	@Transactional
	public void createMail(MailType type, UserProfile profile, Map<String, Object> data) {
		// The language, userId and recipient all come from the profile.
		createMail(type, profile.lang, profile.userId, profile.email, data);
	}

	/**
	 * Renders the template of the type and language with the data and stores the message for
	 * sendMail. Without a template no mail is made.
	 */
	void createMail(MailType type, LangType lang, long userId, String to, Map<String, Object> data) {
		// The first template matching both type and language is used; no other language is tried
		// as a fallback.
		MailTemplate template = db.from(MailTemplate.class).where("type = ? AND lang = ?", type, lang).first();
		if (template == null) {
			logger.warn("no mail template of {} for {}.", type, lang);
			return;
		}
		MailMessage message = new MailMessage();
		message.userId = userId;
		message.sentBy = "system";
		message.name = type.name();
		message.type = type;
		message.mailTo = to;
		// Subject and body use separate engines so that only the body gets HTML escaping of data
		// values.
		message.mailSubject = render(mailSubjectEngine, template.mailSubject, data);
		message.mailData = render(mailTemplateEngine, template.mailBody, data);
		// The message is due at once, so the next sendMail run, within about ten seconds, picks it
		// up.
		message.nextRetryAt = System.currentTimeMillis();
		db.save(message);
	}

	String render(PebbleEngine engine, String template, Map<String, Object> data) {
		StringWriter writer = new StringWriter();
		try {
			// With StringLoader the template text itself is the name passed to getTemplate, so the
			// template is parsed from that string.
			engine.getTemplate(template).evaluate(writer, data);
		} catch (IOException e) {
			// Wrapped as unchecked so callers need not declare it; inside the transactional
			// createMail callers, this runtime exception rolls the transaction back.
			throw new UncheckedIOException(e);
		}
		return writer.toString();
	}

	////////////////////
	// mail template
	////////////////////

	public MailTemplate getMailTemplate(long id) {
		return db.get(MailTemplate.class, id);
	}

	@Transactional
	public void createMailTemplate(MailTemplate.MailTemplateBean bean) {
		MailTemplate template = new MailTemplate();
		bean.copyPropertiesTo(template);
		db.save(template);
	}

	@Transactional
	public void updateMailTemplate(MailTemplate template) {
		db.update(template);
	}

	@Transactional
	public void deleteMailTemplate(long id) {
		MailTemplate template = db.get(MailTemplate.class, id);
		db.remove(template);
	}

}
