/*
 * Stateless static hashing helpers built on the JDK digest and MAC classes: SHA-256 and MD5
 * digests, HMAC-SHA256 as lowercase hex or Base64, and a number with a bounded count of digits
 * taken from a SHA-256 digest. Algorithm and key errors are logged and turned into sentinel
 * results (-1, "", or null for md5Hex) instead of being thrown. The string methods other than
 * sha256Digest encode their input with the platform default charset, so results for non-ASCII text
 * depend on it.
 */
package com.igaworks.adbrix.internal.encryption;

import android.util.Base64;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.util.FormatUtils;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class SecurityUtils {
    // Reduces the SHA-256 digest of the input to a number with at most the given count of decimal digits.
    public static int hashToDigits(String data, int digits) {
        // Empty input or a digit count below 1 returns -1, which no real result can equal because
        // results are never negative.
        if (data.isEmpty() || digits < 1) {
            return -1;
        }

        byte[] digestBytes;
        try {
            digestBytes = sha256Digest(data);
        } catch (NoSuchAlgorithmException e) {
            Adbrix.getInstance().getLogger().e("SecurityUtils", e);
            return -1;
        }

        // The first four digest bytes become an unsigned little-endian value, then the remainder
        // by 10^digits is taken in double arithmetic; for example, bytes 01 02 03 04 give
        // 0x04030201 = 67305985, and with digits 3 the result is 985.
        return (int)(readLittleEndianInt(digestBytes, 0) % Math.pow(10, digits));
    }

    /**
     * Masking with 0xFF maps signed bytes to 0..255, so (byte) -1 becomes 255 and shifted values
     * carry no sign bits.
     */
    public static long unsignedByte(byte b) {
        return (long) b & 0xFF;
    }

    /**
     * bytes[offset] is the lowest byte; four bytes from offset must exist, and the long result
     * spans 0 to 2^32 - 1 without going negative.
     */
    public static long readLittleEndianInt(byte[] bytes, int offset) {
        return unsignedByte(bytes[offset])
                | unsignedByte(bytes[offset + 1]) << 8
                | unsignedByte(bytes[offset + 2]) << 16
                | unsignedByte(bytes[offset + 3]) << 24;
    }

    public static String hmacSha256Hex(String key, String data) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] hash = sha256_HMAC.doFinal(data.getBytes());
            StringBuffer result = new StringBuffer();

            // Each byte becomes two lowercase hex digits: negatives are lifted by 256 (-1 becomes
            // 255, "ff") and values under 16 get a leading zero (10 becomes "0a"), giving 64
            // characters.
            for (int i = 0; i < hash.length; i++) {
                int tt = hash[i];

                if (tt < 0) {
                    tt += 256;
                }

                if (tt < 16) {
                    result.append("0");
                }

                result.append(Integer.toString(tt, 16));
            }

            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            Adbrix.getInstance().getLogger().e("SecurityUtils", e);
        } catch (InvalidKeyException e) {
            Adbrix.getInstance().getLogger().e("SecurityUtils", e);
        }
        return "";
    }

    public static byte[] sha256Digest(String data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Unlike the other helpers, this one encodes its input as UTF-8 explicitly.
        digest.update(data.getBytes(Charset.forName("UTF-8")));

        return digest.digest();
    }

    public static String md5Hex(String input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input.getBytes());

            byte byteData[] = md5.digest();

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so
                // each byte is zero-padded: 0x0a gives "10a", then "0a".
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Adbrix.getInstance().getLogger().w("SecurityUtils",e);
        }

        return null;
    }

    public static String hmacSha256Base64(String key, String data) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] hash = sha256_HMAC.doFinal(data.getBytes());

            // Base64.DEFAULT keeps padding and line breaks, so the 32-byte MAC encodes to 44
            // characters followed by a newline.
            return Base64.encodeToString(hash, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            Adbrix.getInstance().getLogger().w("SecurityUtils",e);
        } catch (InvalidKeyException e) {
            Adbrix.getInstance().getLogger().w("SecurityUtils",e);
        }
        return "";
    }

    public static String md5HexLowerCase(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());

            byte byteData[] = md5.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // "%02X" yields uppercase two-digit pairs, which are lowered afterwards with
                // Locale.ENGLISH so the result matches md5Hex for the same bytes.
                sb.append(FormatUtils.format("%02X", (byteData[i] & 0xff)));
            }

            return sb.toString().toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
            Adbrix.getInstance().getLogger().e("SecurityUtils", e);
            return "";
        }
    }
}
