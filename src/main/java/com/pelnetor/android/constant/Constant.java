/*
 * Holds shared constants and reads the user's stored profile values through Remember. Height, sex
 * and weight are stored as strings and parsed to ints, while the daily step target is stored as an
 * int.
 */
package com.pelnetor.android.constant;

import com.tumblr.remember.Remember;

import java.text.DecimalFormat;

/**
 * 常量类
 */
public final class Constant {
    /**
     * Sex codes; getSex returns 0 when nothing is stored, which reads as MALE.
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    /**
     * Keeps at most two decimals and drops trailing zeros, so 3.14159 formats as "3.14" and 2.0 as
     * "2".
     */
    public static final DecimalFormat DOUBLE_TWO_DIGIT_ACCURACY = new DecimalFormat("#.##");
    public static final String ACTION_LOG_OUT = "logout";
    public static String BIND_DEVICE_ADDRESS = "device";
    /**
     * 用户信息 性别
     */
    public static final String USERINFO_SEX = "sex";
    /**昵称*/
    public static final String USERINFO_NICKNAME="nickname";
    /**身高*/
    public static final String USERINFO_HEIGHT="height";
    /**体重*/
    public static final String USERINFO_WEIGHT="weight";
    /**头像*/
    public static final String USERINFO_AVARTAR="avatar";
    public static final String DAY_PLAN_STEPS = "day_plan_steps";
    public static final String LAST_SYNC_SPORT_DATA_TIME = "last_sync_sport_data_time";
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static int getHeight() {
        return getIntUserValue(USERINFO_HEIGHT);
    }

    public static int getSex() {
        return getIntUserValue(USERINFO_SEX);
    }

    public static int getWeight() {
        return getIntUserValue(USERINFO_WEIGHT);
    }

    /**
     * A missing key yields the empty default, and a non-numeric value also fails to parse; either
     * way the exception is printed and 0 is returned.
     */
    private static int getIntUserValue(String key) {
        int value = 0;
        try {
            value = Integer.parseInt(Remember.getString(key, ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static int getDayPlanTarget() {
        // Falls back to 10000 steps when no target is stored.
        return Remember.getInt(DAY_PLAN_STEPS, 10000);
    }

    public static String getNickName() {
        return Remember.getString(Constant.USERINFO_NICKNAME,"");
    }

    /**
     * Removes every value stored through Remember, not only the profile keys.
     */
    public static void clear() {
        Remember.clear();
    }
}
