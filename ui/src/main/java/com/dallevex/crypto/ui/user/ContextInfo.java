/*
 * Holds the user profile and translator that UserProfileContext stores together in its thread
 * local, so both are set and removed as one.
 */
package com.dallevex.crypto.ui.user;

import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.ui.web.mvc.i18n.Translator;

class ContextInfo {

    final UserProfile profile;
    final Translator translator;

    ContextInfo(final UserProfile profile, final Translator translator) {
        this.profile = profile;
        this.translator = translator;
    }

}
