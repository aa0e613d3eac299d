/*
 * Makes a random password from a version 4 UUID's 32 hex digits, dashes removed.
 */
package com.pelnetor.android.utils;

import java.util.UUID;

/**
 * 密码生成工具类
 */
public class PswUtils {
    public static String generatePassword(){
        return UUID.randomUUID().toString().replaceAll("-","");
    }
}
