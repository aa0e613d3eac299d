// Stand-in for the cloud backend SDK's AVException (com.avos.avoscloud): an error code, and the
// server's JSON body {"code":N,"error":"text"} as the message.
package com.avos.avoscloud;

import org.json.JSONObject;

public class AVException extends Exception {

    private final int mCode;

    public AVException(int code, String text) {
        super("{\"code\":" + code + ",\"error\":" + JSONObject.quote(text) + "}");
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
