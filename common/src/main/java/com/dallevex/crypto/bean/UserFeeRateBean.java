/*
 * Fee rates for one user id. validate runs the shared checks, then rejects negative ids while
 * accepting zero.
 */
package com.dallevex.crypto.bean;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

public class UserFeeRateBean extends AbstractFeeRateBean {

    public long userId;

    @Override
    public void validate() {
        super.validate();
        if (this.userId < 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "userId", "Invalid userId");
        }
    }
}
