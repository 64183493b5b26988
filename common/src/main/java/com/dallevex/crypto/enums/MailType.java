/*
 * Email event kinds for registration, sign-in, deposits, withdrawal addresses and requests, and
 * password reset and change.
 */
package com.dallevex.crypto.enums;

public enum MailType {

    REGISTER_REQUEST_CODE,

    REGISTER_OK,

    SIGNIN_OK,

    SIGNIN_FAILED,

    DEPOSIT_OK,

    DEPOSIT_CANCELLED,

    WITHDRAW_ADDRESS_ADD_OK,

    WITHDRAW_ADDRESS_REMOVE_OK,

    WITHDRAW_REQUEST_CODE,

    WITHDRAW_REQUEST_OK,

    WITHDRAW_OK,

    WITHDRAW_FAILED,

    WITHDRAW_DENIED,

    PASSWORD_RESET_REQUEST_CODE,

    PASSWORD_RESET_OK,

    PASSWORD_CHANGE_OK

}
