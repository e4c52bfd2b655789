package com.velnenor.sonymap.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple class to provide a user avatar image from the
 * common Gravatar service.
 */
public class Gravatar {

    private static final String GRAVATAR_ENDPOINT = "https://www.gravatar.com/avatar/";

    /**
     * Image size in pixels.
     */
    private static final int IMAGE_SIZE = 200;

    private static final StringBuilder sBuilder = new StringBuilder();

    /**
     * Computes the MD5 hash of the email as a hex string.
     *
     * @param email
     * @return the user's Gravatar hash, or the email itself if the hash could not be computed.
     */
    public static String convertEmailToHash(String email) {
        // Returned unchanged if MD5 or UTF-8 is unavailable, so callers may get the raw email
        // rather than a hash.
        String result = email;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // The email is hashed exactly as given, with no trimming or lower-casing.
            result = hex(md.digest(email.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Do nothing.
        }

        return result;
    }

    private static synchronized String hex(byte[] array) {
        sBuilder.setLength(0);
        for (byte b : array) {
            // OR-ing 0x100 forces three hex digits so substring(1, 3) keeps a leading zero: 0x0A
            // becomes "10a" and then "0a". A 16-byte MD5 digest gives 32 characters.
            sBuilder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return sBuilder.toString();
    }

}
