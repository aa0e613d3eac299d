/*
 * Maps backend AVException codes to localized messages and pages through query results.
 * getMessageFromAVException prefers a string resource for a known code, then the JSON error field
 * of the message, then the raw message; findAll keeps raising the skip offset until the server
 * returns an empty page.
 */
package com.pelnetor.android.utils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.pelnetor.android.LoverShooseApp;
import com.pelnetor.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * Keys are AVException codes and values are string resource ids; a repeated put replaces the
     * earlier one, so 105 ends up as error_invalid_key_name while 100 and 205 keep the same ids.
     */
    private static final HashMap<Integer, Integer> ERROR_CODE = new HashMap<Integer, Integer>();

    static {
        ERROR_CODE.put(-1, R.string.error_unknown);
        ERROR_CODE.put(1, R.string.server_error);
        ERROR_CODE.put(100, R.string.error_connection_failed);
        ERROR_CODE.put(101, R.string.error_obj_not_found);
        ERROR_CODE.put(102, R.string.error_invalid_query);
        ERROR_CODE.put(103, R.string.error_invalid_class_name);
        ERROR_CODE.put(104, R.string.error_missing_obj_id);
        ERROR_CODE.put(105, R.string.error_invalid_key_name);
        ERROR_CODE.put(119, R.string.error_operation_forbidden);
        ERROR_CODE.put(127, R.string.error_invalid_phonenumber);
        ERROR_CODE.put(202, R.string.error_username_taken);
        ERROR_CODE.put(203, R.string.error_email_taken);
        ERROR_CODE.put(205, R.string.error_email_not_found);
        ERROR_CODE.put(210, R.string.error_password_mismatch);
        ERROR_CODE.put(211, R.string.error_email_not_found);
        ERROR_CODE.put(213, R.string.error_user_phone_notfound);
        ERROR_CODE.put(121, R.string.server_error);
        ERROR_CODE.put(105, R.string.server_error);
        ERROR_CODE.put(204, R.string.error_email_missing);
        ERROR_CODE.put(205, R.string.error_email_not_found);
        ERROR_CODE.put(100, R.string.error_connection_failed);
        ERROR_CODE.put(107, R.string.error_invalid_json);
        ERROR_CODE.put(105, R.string.error_invalid_key_name);

    }

    /**
     * Every row the query matches. The server answers a page of rows at a time, so pages are
     * fetched until one comes back empty.
     */
    public static List<AVObject> findAll(AVQuery<AVObject> query) throws AVException {
        List<AVObject> all = new ArrayList<AVObject>();
        List<AVObject> page;
        do {
            // Skipping the rows already collected asks for the next page, e.g. after two pages of
            // 100 rows the skip is 200.
            query.setSkip(all.size());
            page = query.find();
            all.addAll(page);
        } while (!page.isEmpty());
        return all;
    }

    public static String getMessageFromAVException(Throwable throwable) {
        if (throwable instanceof AVException) {
            String message = throwable.getMessage();
            try {
                // Only a message that parses as JSON reaches the code lookup; otherwise the catch
                // falls through to the raw message.
                JSONObject jsonObject = new JSONObject(message);
                Integer stringRes = ERROR_CODE.get(((AVException) throwable).getCode());
                if (stringRes != null) {
                    return LoverShooseApp.getInstance().getString(stringRes.intValue());
                }
                // Unmapped codes return the JSON error field, or an empty string when it is
                // missing.
                return jsonObject.optString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Reached for other throwables and for messages that are not JSON.
        return throwable.getMessage();

    }
}
