/*
 * Encrypt and decrypt share one layout: 16 random IV bytes, then the AES cipher text, all Base64
 * encoded, with the key derived by secretKey from the passphrase string; md5 stands apart as a hex
 * digest helper.
 */
package net.lanrelor.pmlib.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher of the request/reply payloads: AES/CBC/PKCS5Padding, key = first 16 bytes of
 * SHA-256(key), a random 16-byte IV before the cipher text, all Base64 (NO_WRAP).
 */
public class EncryptionUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    public static String encrypt(String key, String text) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        // A fresh IV per call makes the same text encrypt to different strings.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
        // Padding rounds the cipher text up to whole 16-byte blocks: 5 bytes of text give 16, so
        // 32 bytes in all and 44 Base64 characters.
        byte[] out = new byte[IV_SIZE + data.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(data, 0, out, IV_SIZE, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Input shorter than 16 bytes makes the IV spec throw; everything after the IV is
        // decrypted.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_SIZE));
        return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), "UTF-8");
    }

    /** Lowercase hex MD5 of the UTF-8 text (32 chars). */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        // SHA-256 gives 32 bytes; the first 16 make an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
