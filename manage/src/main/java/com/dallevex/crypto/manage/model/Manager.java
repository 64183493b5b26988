/*
 * Persists an administrator account and answers permission checks against its permissions string.
 * The check and has methods all route through hasPermission, which grants everything when the
 * string is exactly "*" and otherwise looks the operation up in a map parsed lazily from that
 * string. The check variants turn a denial into an ApiException with AUTH_USER_FORBIDDEN, while
 * the has variants return a boolean.
 */
package com.dallevex.crypto.manage.model;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.store.AbstractEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 管理员.
 */
@Entity
@Table(name = "managers")
public class Manager extends AbstractEntity {

	@Column(nullable = false, updatable = false, length = 50)
	public String email;

	@Column(nullable = false, length = 50)
	public String name;

	// 由操作名称逗号拼接，例如：abc:rw,def:r,xyz:w, *为最高权限
	@Column(nullable = false, length = 1000)
	public String permissions;

	@Column(nullable = false, updatable = false, length = 50)
	public String random;
	
	@Column(nullable = false, length = 100)
	public String passwd;

	@Transient
	public boolean isRoot() {
		return "*".equals(permissions);
	}

	public void checkReadPermission(String operation) {
		if (!hasPermission(operation, "r")) {
			throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, operation, "No permission for " + operation);
		}
	}
	
	public void checkWritePermission(String operation) {
		if (!hasPermission(operation, "w")) {
			throw new ApiException(ApiError.AUTH_USER_FORBIDDEN, operation, "No permission for " + operation);
		}
	}

	public boolean hasReadPermission(String operation) {
		return hasPermission(operation, "r");
	}

	public boolean hasWritePermission(String operation) {
		return hasPermission(operation, "w");
	}

	/**
	 * The mode is a single letter tested with contains, so "rw" satisfies both "r" and "w" while
	 * "r" satisfies only "r"; an operation missing from the map is denied.
	 */
	boolean hasPermission(String operation, String mode) {
		if ("*".equals(this.permissions)) {
			return true;
		}
		String rw = permissionMap().get(operation);
		return rw != null && rw.contains(mode);
	}

	@Transient
	private Map<String, String> permissionCache = null;

	/**
	 * Built on the first lookup and kept for this object's lifetime, so later edits to permissions
	 * on the same instance are not seen. Example: "users:rw,orders:r" gives {users=rw, orders=r};
	 * entries the pattern rejects, such as "Users:r", "x:wr" or a "*" listed beside other entries,
	 * are dropped without error.
	 */
	private Map<String, String> permissionMap() {
		if (permissionCache == null) {
			Map<String, String> map = new HashMap<>();
			String[] ss = this.permissions.split("\\,");
			for (String s : ss) {
				Matcher m = PATTERN_PERM.matcher(s);
				if (m.matches()) {
					map.put(m.group(1), m.group(2));
				}
			}
			permissionCache = map;
		}
		return permissionCache;
	}

	static final Pattern PATTERN_PERM = Pattern.compile("^([a-z]{1,20})\\:(r?w?)$");
}
