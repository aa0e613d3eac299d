// Stand-in for the cloud backend SDK's AVUser (com.avos.avoscloud): users are rows of the
// "_User" class in the in-process store; one signed-in user per process.
package com.avos.avoscloud;

import java.util.List;

public class AVUser extends AVObject {

    /**
     * Held only in memory, so it is null again after the process restarts, whereas the SDK keeps
     * the signed-in user on disk and restores it.
     */
    private static volatile AVUser sCurrentUser;

    public AVUser() {
        super("_User");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    /**
     * Signs up and signs in; 201 when the password is missing or empty, 202 when the username is
     * taken, 203 when the email is.
     */
    public void signUpInBackground(final SignUpCallback callback) {
        new Job() {
            @Override
            void work() throws AVException {
                if (get("password") == null || "".equals(get("password"))) {
                    throw new AVException(201, "Password is missing or empty.");
                }
                synchronized (LOCK) {
                    // A missing username is not refused here: with no username this lookup finds
                    // nothing and the sign-up goes through, where the server answers 200.
                    if (find("username", get("username")) != null) {
                        throw new AVException(202, "Username has already been taken.");
                    }
                    if (get("email") != null && find("email", get("email")) != null) {
                        throw new AVException(203, "This email address has already been taken.");
                    }
                    save();
                    sCurrentUser = AVUser.this;
                }
            }

            @Override
            void done(AVException e) {
                callback.done(e);
            }
        }.start();
    }

    /** 211 when no user has that name, 210 when the password differs. */
    public static void logInInBackground(final String username, final String password,
                                         final LogInCallback<AVUser> callback) {
        new Job() {
            private AVUser mUser;

            @Override
            void work() throws AVException {
                AVUser user = find("username", username);
                if (user == null) {
                    throw new AVException(211, "Could not find user.");
                }
                if (!password.equals(user.get("password"))) {
                    throw new AVException(210, "The username and password mismatch.");
                }
                sCurrentUser = mUser = user;
            }

            @Override
            void done(AVException e) {
                callback.done(mUser, e);
            }
        }.start();
    }

    /** Signs in with a code from AVOSCloud.requestSMSCode, creating the user at first sign-in. */
    public static AVUser signUpOrLoginByMobilePhone(String phone, String code) throws AVException {
        if (!AVOSCloud.useSMSCode(phone, code)) {
            throw new AVException(603, "Invalid SMS code.");
        }
        synchronized (LOCK) {
            AVUser user = find("mobilePhoneNumber", phone);
            if (user == null) {
                user = new AVUser();
                user.setUsername(phone);
                user.put("mobilePhoneNumber", phone);
                user.save();
            }
            sCurrentUser = user;
            return user;
        }
    }

    public static AVUser getCurrentUser() {
        return sCurrentUser;
    }

    public static void logOut() {
        sCurrentUser = null;
    }

    /** A copy of the first user whose field equals value, or null. */
    private static AVUser find(String key, Object value) throws AVException {
        if (value == null) {
            return null;
        }
        List<AVUser> users = new AVQuery<AVUser>("_User").whereEqualTo(key, value).find();
        return users.isEmpty() ? null : users.get(0);
    }
}
