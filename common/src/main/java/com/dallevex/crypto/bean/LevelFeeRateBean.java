/*
 * Fee rates for an integer level. validate runs the shared rate and start-time checks, then
 * rejects negative levels.
 */
package com.dallevex.crypto.bean;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

public class LevelFeeRateBean extends AbstractFeeRateBean {

    public int level;

    @Override
    public void validate() {
        super.validate();
        if (this.level < 0) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "level", "Invalid level");
        }
    }
}
