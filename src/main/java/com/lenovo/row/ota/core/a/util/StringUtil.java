/*
 * Null-safe test for an absent or zero-length string; a string of only spaces counts as not empty.
 */
package com.lenovo.row.ota.core.a.util;

public class StringUtil {

    public static boolean isStringNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
