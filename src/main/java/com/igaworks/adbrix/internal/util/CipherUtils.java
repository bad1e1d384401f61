/*
 * Single-shot body encryption whose output carries its own IV, so each result can be decrypted
 * with the shared secret alone.
 */
package com.igaworks.adbrix.internal.util;

import android.util.Base64;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixProperties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request bodies with AES/CBC/PKCS5Padding. The key is the first 16 bytes of SHA-256 over
 * the app's secret key, and the IV is random; the result is Base64 of the IV and the ciphertext.
 */
public final class CipherUtils {

    private CipherUtils() {
    }

    /**
     * Returns null when the text can't be encrypted; the failure is logged.
     */
    public static String encrypt(String text) {
        try {
            // The key is derived again on every call from the secret key that AdbrixProperties
            // returns; a null secret key throws, and the catch turns that into null.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(AdbrixProperties.getSecretKey().getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            // A fresh random IV on each call means the same text encrypts to different output
            // every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Puts the 16-byte IV in front of the ciphertext; e.g. a 20-byte text pads to 32
            // bytes, so the output is 48 bytes before Base64.
            byte[] out = Arrays.copyOf(iv, iv.length + cipherText.length);
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
            // NO_WRAP keeps the Base64 output on a single line with no line breaks.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Adbrix.getInstance().getLogger().e("CipherUtils", e);
            return null;
        }
    }
}
