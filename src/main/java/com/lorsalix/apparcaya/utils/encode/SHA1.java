/*
 * Turns a text into the lower-case hexadecimal digest of its UTF-8 bytes under the named
 * algorithm, and returns an empty string when the platform lacks that algorithm.
 */
package com.lorsalix.apparcaya.utils.encode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of a text, in hexadecimal (the password is sent this way).
 */
public class SHA1 {

    public static final String SHA1 = "SHA-1";

    public static String getStringMessageDigest(String message, String algorithm) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(message.getBytes(StandardCharsets.UTF_8))) {
                // The %02x format keeps leading zeros, so each byte gives exactly two digits: a
                // byte of 10 becomes 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
