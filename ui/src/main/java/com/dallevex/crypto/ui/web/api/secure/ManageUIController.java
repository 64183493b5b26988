/*
 * Exposes endpoints under /manage that create, update and delete mail templates through
 * MailService and look up a user profile by email through UserProfileService. Each mail endpoint
 * makes one service call (update makes two) and then returns the base controller's RESULT_TRUE
 * map. Update loads the stored template, applies the posted bean to it, and saves that same
 * object.
 */
package com.dallevex.crypto.ui.web.api.secure;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.ui.mail.MailService;
import com.dallevex.crypto.ui.model.MailTemplate;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.ui.user.UserProfileService;
import com.dallevex.crypto.ui.web.mvc.support.AbstractApiController;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/manage")
public class ManageUIController extends AbstractApiController {

	User manager = null;

	@Autowired
	MailService mailService;

	@Autowired
	UserProfileService profileService;

	@PostMapping(value = "/mail/create")
	public Map<String, Boolean> createMailTemplate(@RequestBody MailTemplate.MailTemplateBean bean) {
		mailService.createMailTemplate(bean);
		return RESULT_TRUE;
	}

	@PostMapping(value = "/mail/{id}/update")
	public Map<String, Boolean> updateMailTemplate(@PathVariable("id") long id,
			@RequestBody MailTemplate.MailTemplateBean bean) {
		// The stored template is loaded first, so the update writes the bean's values onto the
		// existing record rather than onto a new object built from the bean alone.
		MailTemplate template = mailService.getMailTemplate(id);
		bean.copyPropertiesTo(template);
		mailService.updateMailTemplate(template);
		return RESULT_TRUE;
	}

	@PostMapping(value = "/mail/{id}/delete")
	public Map<String, Boolean> deleteMailTemplate(@PathVariable("id") long id) {
		mailService.deleteMailTemplate(id);
		return RESULT_TRUE;
	}

	@GetMapping(value = "/profile/{email}")
	public UserProfile profileGetByEmail(@PathVariable("email") String email) {
		UserProfile profile = this.profileService.fetchUserProfileByEmail(email.trim().toLowerCase());
		if (profile == null) {
			// A missing profile becomes an ApiException with USER_NOT_FOUND tied to the "email"
			// field, instead of an empty response body.
			throw new ApiException(ApiError.USER_NOT_FOUND, "email", "User not found");
		}
		return profile;
	}
}
