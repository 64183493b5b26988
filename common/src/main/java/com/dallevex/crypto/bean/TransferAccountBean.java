/*
 * Adds a transfer type and source and target account ids to a user transfer.
 */
package com.dallevex.crypto.bean;

import com.dallevex.crypto.enums.TransferType;

public class TransferAccountBean extends TransferUserBean {

    public TransferType transferType;

    public long fromAccountId;

    public long toAccountId;

}
