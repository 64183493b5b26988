/*
 * Manages site accounts: pending registration requests, user creation, sign-in checks, profile
 * edits and password changes. A registration request holds the checked name and password until
 * createUser consumes it. createUser first has the exchange create the user through RestClient,
 * then stores a local profile and a password record under the returned id. signin and
 * changePassword recompute HashUtil.hmacSha256 of the given password with the user's stored random
 * string and compare it to the stored hash. The class-level @Transactional wraps each public
 * method in a transaction.
 */
package com.dallevex.crypto.ui.user;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;
import com.dallevex.crypto.bean.UserBean;
import com.dallevex.crypto.bean.UserRegistrationBean;
import com.dallevex.crypto.client.RestClient;
import com.dallevex.crypto.enums.LangType;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.ui.model.PasswordAuth;
import com.dallevex.crypto.ui.model.RegistrationRequest;
import com.dallevex.crypto.ui.model.SigninLog;
import com.dallevex.crypto.ui.model.UserProfile;
import com.dallevex.crypto.util.HashUtil;
import com.dallevex.crypto.util.RandomUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserProfileService extends AbstractDbService {

    @Autowired
    RestClient client;

    /**
     * 24 hours, equal to the 86,400,000 ms added to expiresAt in createRegistrationRequest.
     */
    static final int REGISTRATION_EXPIRES_HOURS = 24;

    public RegistrationRequest fetchRegistrationRequest(String email) {
        return db.from(RegistrationRequest.class)
                .where("email = ?", email)
                .first();
    }

    public void removeRegistrationRequest(RegistrationRequest rr) {
        db.remove(rr);
    }

    public long getUserIdByReferrer(String referrerCode) {
        UserProfile profile = db.from(UserProfile.class)
                .where("referrerCode = ?", referrerCode)
                .first();
        // Returns 0 when no profile has this code.
        return profile == null ? 0 : profile.userId;
    }

    public RegistrationRequest createRegistrationRequest(String email, String name, String passwd, LangType lang,
                                                         long referrerId) {
        // Name and password are validated before the old request is removed, so invalid input
        // leaves an existing request untouched.
        name = checkName(name);
        checkPassword(passwd);
        // delete RegistrationRequest by email if exist:
        RegistrationRequest rr = fetchRegistrationRequest(email);
        if (rr != null) {
            // Removing the earlier request means each call leaves one request for the email, and
            // the newest code replaces any earlier one.
            db.remove(rr);
        }
        // create new:
        rr = new RegistrationRequest();
        rr.email = email;
        rr.name = name;
        // The password is stored as given here; createUser hashes it only when the account is
        // made.
        rr.passwd = passwd;
        rr.lang = lang;
        rr.referrerId = referrerId;
        rr.code = RandomUtil.createRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 32);
        // The request expires 86,400,000 ms (24 hours) after creation.
        rr.expiresAt = System.currentTimeMillis() + 86400000L;
        db.save(rr);
        return rr;
    }

    public UserProfile signin(String email, String passwd) {
        // The format is checked first, so malformed input is rejected before any lookup.
        checkPassword(passwd);
        // An unknown email throws AUTH_SIGNIN_FAILED, the same error as a wrong password below.
        UserProfile userProfile = getUserProfileByEmail(email);
        PasswordAuth pa = db.from(PasswordAuth.class)
                .where("userId = ?", userProfile.userId)
                .first();
        // A profile without a password record cannot sign in with a password.
        if (pa == null) {
            throw new ApiException(ApiError.USER_CANNOT_SIGNIN);
        }
        // Uses the same hash as createUser and changePassword: the password's UTF-8 bytes with the
        // user's random string.
        String hash = HashUtil.hmacSha256(passwd.getBytes(StandardCharsets.UTF_8), pa.random);
        if (!hash.equals(pa.passwd)) {
            throw new ApiException(ApiError.AUTH_SIGNIN_FAILED);
        }
        return userProfile;
    }

    public SigninLog createSigninLog(long userId, String ip, String location) {
        SigninLog signinLog = new SigninLog();
        signinLog.userId = userId;
        signinLog.ip = ip;
        signinLog.location = location;
        db.save(signinLog);
        return signinLog;
    }

    public UserProfile createUser(RegistrationRequest request) {
        // check if email exist:
        if (fetchUserProfileByEmail(request.email) != null) {
            throw new ApiException(ApiError.USER_EMAIL_EXIST, null, "Email exist.");
        }
        // remote create user in exchange:
        long userId = remoteCreateUserInExchange(request.referrerId);
        // create UserProfile:
        UserProfile profile = new UserProfile();
        // The id assigned by the exchange becomes the local key for both the profile and the
        // password record.
        profile.userId = userId;
        profile.referrerId = request.referrerId;
        profile.lang = request.lang;
        profile.email = request.email;
        profile.name = request.name;
        profile.tel = "";
        profile.mobile = "";
        // An 8-character random code that others can pass to getUserIdByReferrer to link new users
        // to this one.
        profile.referrerCode = RandomUtil.createRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 8);
        db.save(profile);
        // create PasswordAuth:
        PasswordAuth pa = new PasswordAuth();
        pa.userId = userId;
        // A fresh 16-character random string for each user, so equal passwords give different
        // stored hashes.
        pa.random = RandomUtil.createRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 16);
        pa.passwd = HashUtil.hmacSha256(request.passwd.getBytes(StandardCharsets.UTF_8), pa.random);
        db.save(pa);
        return profile;
    }

    public UserProfile updateUser(long userId, String name, String mobile, String tel, LangType lang) {
        // The trimmed name replaces the input; mobile and tel are stored as given.
        name = checkName(name);
        UserProfile userProfile = db.fetch(UserProfile.class, userId);
        userProfile.name = name;
        userProfile.mobile = mobile;
        userProfile.tel = tel;
        userProfile.lang = lang;
        // Only these four columns are written, so email, referrer data and codes stay unchanged.
        db.updateProperties(userProfile, "name", "mobile", "tel", "lang");
        return userProfile;
    }

    /**
     * Remote call Exchange API to create a user and associated accounts.
     *
     * @return The created userId.
     */
    protected long remoteCreateUserInExchange(long referrerId) {
        UserRegistrationBean reg = new UserRegistrationBean();
        reg.referrerId = referrerId;
        // New users get withdraw, trade and sign-in rights.
        reg.canWithdraw = true;
        reg.canTrade = true;
        reg.canSignin = true;
        // Posts to the exchange's /ui/users path; the id of the returned UserBean becomes the new
        // userId.
        UserBean user = client.post(UserBean.class, "/ui/users", reg);
        return user.id;
    }

    public UserProfile getUserProfileByEmail(String email) {
        UserProfile userProfile = fetchUserProfileByEmail(email);
        if (userProfile == null) {
            throw new ApiException(ApiError.AUTH_SIGNIN_FAILED);
        }
        return userProfile;
    }

    public UserProfile getUserProfileByUserId(long userId) {
        UserProfile userProfile = db.fetch(UserProfile.class, userId);
        if (userProfile == null) {
            // A missing user is reported as an invalid userId parameter, unlike the email lookup,
            // which reports a sign-in failure.
            throw new ApiException(ApiError.PARAMETER_INVALID, "userId");
        }
        return userProfile;
    }

    public List<UserProfile> getUserProfilesByReferrer(long userId) {
        // Returns the newest profiles first by descending userId, at most 100.
        return db.from(UserProfile.class)
                .where("referrerId = ?", userId)
                .orderBy("userId")
                .desc()
                .limit(100)
                .list();
    }

    public UserProfile fetchUserProfileByEmail(String email) {
        return db.from(UserProfile.class).where("email = ?", email).first();
    }

    public void changePassword(String email, String oldPasswd, String newPasswd) {
        // Both passwords must pass the format check before anything is read.
        checkPassword(oldPasswd);
        checkPassword(newPasswd);
        UserProfile userProfile = getUserProfileByEmail(email);
        PasswordAuth pa = getPasswordAuth(userProfile.userId);
        String hash = HashUtil.hmacSha256(oldPasswd.getBytes(StandardCharsets.UTF_8), pa.random);
        if (!hash.equals(pa.passwd)) {
            throw new ApiException(ApiError.AUTH_SIGNIN_FAILED);
        }
        // The new hash reuses the existing random string rather than drawing a new one.
        pa.passwd = HashUtil.hmacSha256(newPasswd.getBytes(StandardCharsets.UTF_8), pa.random);
        db.update(pa);
    }

    public PasswordAuth getPasswordAuth(long userId) {
        PasswordAuth pa = db.from(PasswordAuth.class)
                .where("userId = ?", userId)
                .first();
        if (pa == null) {
            throw new ApiException(ApiError.USER_CANNOT_SIGNIN);
        }
        return pa;
    }

    //////// package methods ////////

    void checkPassword(String passwd) {
        // Null, or anything other than exactly 64 lowercase hex characters, is rejected; for
        // example, 63 characters or an uppercase "A" fails.
        if (passwd == null || !PATTERN_PASSWD.matcher(passwd).matches()) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "passwd");
        }
    }

    String checkName(String name) {
        if (name == null) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "name");
        }
        name = name.trim();
        // Length is measured after trimming: "  Ann  " passes as "Ann", while an all-space name
        // becomes empty and fails, as does a 51-character name.
        if (name.isEmpty() || name.length() > 50) {
            throw new ApiException(ApiError.PARAMETER_INVALID, "name");
        }
        return name;
    }

    /**
     * matches() requires the whole string to fit, so the pattern needs no anchors.
     */
    static final Pattern PATTERN_PASSWD = Pattern.compile("[a-f0-9]{64}");

}
