/*
 * Computes a file's SHA-256 by streaming it through MessageDigest in 64 KB chunks, so a large
 * package is never held in memory at once.
 */
package com.lenovo.row.ota.core.a.util;

import com.lenovo.row.ota.core.a.android.Mylog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class SHA256Util {

    /**
     * Lowercase hex SHA-256 of the file, or null when it can't be read.
     */
    public static String sha256sum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so each byte gives two characters and a result is
                // always 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Mylog.e(e);
            return null;
        }
    }
}
