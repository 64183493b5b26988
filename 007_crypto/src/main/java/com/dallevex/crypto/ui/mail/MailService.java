package com.dallevex.crypto.ui.mail;

import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.enums.MailType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.ui.model.MailTemplate;
import com.dallevex.crypto.ui.model.UserProfile;

import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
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

	public void sendMail() {

	}

	/**
	 * Send mail without save to database.
	 */
	public void sendMailAsync(String to, String subject, String text) throws MessagingException {
		// Defaults to plain text.
		this.sendMailAsync(to, subject, text, false);
	}

	/**
	 * The message is built on the caller's thread, so a bad address throws MessagingException
	 * here. The method returns before sending, and a send failure is thrown on the new thread, not
	 * to the caller.
	 */
	public void sendMailAsync(String to, String subject, String text, boolean isHtml) throws MessagingException {
		MimeMessage mime = javaMailSender.createMimeMessage();
		MimeMessageHelper helper = new MimeMessageHelper(mime);
		helper.setFrom(from);
		helper.setTo(to);
		helper.setSubject(subject);
		helper.setText(text, isHtml);
		// Each call starts its own thread for the actual transmission.
		new Thread(() -> {
			javaMailSender.send(mime);
		}).start();
	}

	@Transactional
	public void createMail(MailType type, LangType lang, String to, Map<String, Object> data) {
	}

	@Transactional
	public void createMail(MailType type, UserProfile profile, Map<String, Object> data) {
	}

	////////////////////
	// mail template
	////////////////////

	public MailTemplate getMailTemplate(long id) {
		return (MailTemplate) db.get(MailTemplate.class, id);
	}

	@Transactional
	public void createMailTemplate(MailTemplate.MailTemplateBean bean) {
		MailTemplate template = new MailTemplate();
		// Bean values are copied onto a fresh entity, so the saved template carries no state from
		// an earlier one.
		bean.copyPropertiesTo(template);
		db.save(template);
	}

	@Transactional
	public void updateMailTemplate(MailTemplate template) {
		db.update(template);
	}

	@Transactional
	public void deleteMailTemplate(long id) {
		MailTemplate template = (MailTemplate) db.get(MailTemplate.class, id);
		db.remove(template);
	}

}
