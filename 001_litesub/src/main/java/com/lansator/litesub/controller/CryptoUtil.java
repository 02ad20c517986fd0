/*
 * Holds two string helpers: one decrypts Base64 text with Blowfish, and the other hashes a value
 * with a salt into a string of decimal digits.
 */
package com.lansator.litesub.controller;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    public static String decryptBlowfish(String keystr, String contentstr)
        throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        /* ブロック長 8 byte, 鍵長 (8-448bit) (1-56byte) */
        String algorithm = "Blowfish";
        // Key bytes and the returned text both use the platform default charset. The
        // transformation names only the algorithm, so mode and padding are the provider's
        // defaults.
        SecretKeySpec sk_spec = new SecretKeySpec(keystr.getBytes() , algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, sk_spec);
        // The input must be Base64 without line breaks. Decoding comes after init, so key errors
        // are raised first.
        byte[] decrypted = Base64.decode(contentstr, Base64.NO_WRAP);
        return new String(cipher.doFinal(decrypted));
    }

    public static String digestSalted(String value, String salt) {
        StringBuilder sb = new StringBuilder();
        MessageDigest digest = null;
        int i = 0;
        // A null or empty salt returns null before any hashing.
        if (salt == null || salt.isEmpty()) {
            return null;
        }
        try {
            // SHA-1 is tried only when SHA-256 is unavailable; if neither exists, the method
            // returns null.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            /* try SHA-1 */
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e1) {
                /* abort */
                digest = null;
            }
        }
        if (digest != null) {
            digest.update(value.getBytes());
            digest.update(salt.getBytes());
            byte bytes[] = digest.digest();
            for (i = 0; i < bytes.length; ++i) {
                // Each byte is written as its unsigned decimal value with no separator or padding,
                // so bytes 0x0A and 0xFF give "10255" and the string length varies.
                sb.append(bytes[i] & 0xFF);
            }
            return  sb.toString();
        }
        return null;
    }
}
