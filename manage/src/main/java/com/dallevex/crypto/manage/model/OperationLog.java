/*
 * Read-only record of one administrator action, naming who acted by id and name, which kind of
 * action it was, and a free-text message.
 */
package com.dallevex.crypto.manage.model;

import com.dallevex.crypto.store.AbstractReadOnlyEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 操作日志.
 */
@Entity
@Table(name = "operation_logs")
public class OperationLog extends AbstractReadOnlyEntity {

	public enum OperationLogType {
		/** 管理员登录 */
		SIGNIN,
		/** 管理员登出 */
		SIGNOUT,
		/** 创建管理员 */
		MANAGE_CREATE,
		/** 启用管理员 */
		MANAGE_ENABLE,
		/** 禁用管理员 */
		MANAGE_DISABLE,
		/** 审核通过提币申请 */
		WITHDRAW_APPROVE,
		/** 拒绝提币申请 */
		WITHDRAW_DENY,
		/** 通过KYC申请 */
		KYC_APPROVE,
		/** 拒绝KYC申请 */
		KYC_DENY,
		/** 重置管理员密码 */
		MANAGER_RESET_PASSWORD,
		/** 重置用户GA */
		USER_RESET_GA;
	}

	/**
	 * A primitive long, so an unset value reads as 0 rather than null.
	 */
	public long managerId;

	public String managerName;

	public OperationLogType type;

	public String message;

}
