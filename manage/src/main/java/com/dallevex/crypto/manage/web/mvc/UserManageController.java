/*
 * Serves the admin user search page. A SearchUserBean takes the request parameters and queries
 * users from exDb, first resolving an email through uiDb's UserProfile table when one is given.
 * getUserProfiles then loads the profiles of the found users from uiDb in a single IN query, so
 * the view can show each profile beside its user.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.enums.UserType;
import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.store.model.User;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.util.MapUtil;
import com.dallevex.warpdb.WarpDb;
import com.dallevex.warpdb.Where;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/user")
public class UserManageController extends AbstractManageController {

	@GetMapping(value = "/")
	public ModelAndView list(@RequestParam(value = "id", defaultValue = "0") long id,
			@RequestParam(value = "startCreatedAt", defaultValue = "0") long startCreatedAt,
			@RequestParam(value = "endCreatedAt", defaultValue = "0") long endCreatedAt,
			@RequestParam(value = "email", defaultValue = "") String email,
			@RequestParam(value = "type", defaultValue = "") String type) {
		SearchUserBean search = new SearchUserBean();
		search.id = id;
		search.startCreatedAt = startCreatedAt;
		search.endCreatedAt = endCreatedAt;
		// The email is trimmed and lowercased before matching, so surrounding spaces and letter
		// case in the input do not change the lookup.
		search.email = email.trim().toLowerCase();
		search.type = type;
		List<User> users = search.query(exDb, uiDb);
		Map<Long, UserProfile> profiles = getUserProfiles(users);
		return prepareModelAndView("user/users.html",
				MapUtil.of("users", users, "search", search, "types", getUserTypes(), "profiles", profiles));
	}

	Map<Long, UserProfile> getUserProfiles(List<User> users) {
		if (users.isEmpty()) {
			return Collections.emptyMap();
		}
		// There is one ? placeholder per user id, so three users give userId IN (?, ?, ?), with
		// the ids bound as parameters.
		Object[] ids = users.stream().map(u -> u.id).toArray();
		String in = String.join(", ", Arrays.stream(ids).map(id -> "?").toArray(String[]::new));
		String sql = String.format("SELECT * FROM %s WHERE userId IN (%s)",
				uiDb.getTable(UserProfile.class), in);
		// The map is keyed by userId. Collectors.toMap throws IllegalStateException if two
		// profiles share a userId, and a user without a profile simply has no entry.
		return uiDb.list(UserProfile.class, sql, ids).stream().collect(Collectors.toMap(p -> p.userId, p -> p));
	}

	public static class SearchUserBean {

		public long id;
		public long startCreatedAt;
		public long endCreatedAt;
		public String email;
		public String type;

		public List<User> query(WarpDb exdb, WarpDb uidb) {
			// An email search returns at most one user and ignores the id, date and type filters.
			if (!email.isEmpty()) {
				UserProfile profile = uidb.from(UserProfile.class).where("email = ?", email).first();
				if (profile == null) {
					return Collections.emptyList();
				}
				User user = exdb.from(User.class).where("id = ?", profile.userId).first();
				if (user == null) {
					return Collections.emptyList();
				}
				return Arrays.asList(user);
			}
			// Without an email, the filters are applied in this order: createdAt from
			// startCreatedAt, an upper bound only when endCreatedAt is positive, then id and type.
			// Results come newest first, up to the inherited DEFAULT_LIMIT.
			Where<User> where = exdb.from(User.class).where("createdAt >= ?", startCreatedAt);
			if (endCreatedAt > 0) {
				where = where.and("createdAt < ?", endCreatedAt);
			}
			if (id > 0) {
				where = where.and("id = ?", id);
			}
			if (!type.isEmpty()) {
				where = where.and("type = ?", UserType.valueOf(type));
			}
			return where.orderBy("createdAt").desc().limit(DEFAULT_LIMIT).list();
		}
	}
}
