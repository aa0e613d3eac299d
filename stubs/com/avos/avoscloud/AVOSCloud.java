// Stand-in for the cloud backend SDK's AVOSCloud (com.avos.avoscloud): the SMS service. The code
// is "sent" to the Android log under the tag AVOSCloud, and is good for one sign-in.
package com.avos.avoscloud;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AVOSCloud {

    private static final Map<String, String> CODES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void requestSMSCode(String phone) throws AVException {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (CODES) {
            // Codes never expire here and stay good until used or replaced by the next request,
            // whereas the service's codes time out.
            CODES.put(phone, code);
        }
        Log.i("AVOSCloud", "SMS to " + phone + ": your verification code is " + code);
    }

    /** True, once, for the last code sent to that phone. */
    static boolean useSMSCode(String phone, String code) {
        synchronized (CODES) {
            return code.equals(CODES.get(phone)) && CODES.remove(phone) != null;
        }
    }
}
