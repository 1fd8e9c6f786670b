/*
 * Converts strings to and from AES ciphertext carried as upper-case hex. encrypt UTF-8 encodes the
 * text, pads the key string with '0' to 16 characters, runs the cipher and hex-encodes the result.
 * decrypt reverses each step with hexToBytes and a UTF-8 decode. Both paths build the key spec and
 * a zero-filled IV of the cipher's block size in the same way, so they must be given the same key
 * string.
 */
package com.seldetor.trace.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static final String AES = "AES";
    private static final String HEX = "0123456789ABCDEF";


    /**
     * Writes one byte as two hex digits, high nibble first. The 0x0f masks drop the sign extension
     * of negative bytes, so (byte) 0xFF becomes "FF" instead of indexing HEX with -1.
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }


    // 解密
    public static String decrypt(String sKey, String sSrc) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Keys shorter than 16 characters gain trailing '0' characters, so "abc" becomes "abc"
        // followed by thirteen zeros. Longer keys are used unchanged, and their byte length is
        // passed to the cipher as is.
        sKey = padTo(sKey, 16, "0");
        byte[] raw = sKey.getBytes();
        byte[] encrypted = hexToBytes(sSrc);
        byte[] original = decryptBytes(raw, encrypted);
        return new String(original, StandardCharsets.UTF_8);
    }

    private static byte[] decryptBytes(byte[] raw, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
        Cipher cipher = Cipher.getInstance(AES);
        byte[] iv = new byte[cipher.getBlockSize()];
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        byte[] original = cipher.doFinal(encrypted);
        return original;
    }

    // 加密
    public static String encrypt(String sKey, String sSrc) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The padding and the getBytes call here must match decrypt exactly, or the two sides
        // derive different key bytes.
        byte[] raw = padTo(sKey, 16, "0").getBytes();
        byte[] clear = sSrc.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = encryptBytes(raw, clear);
        return bytesToHex(encrypted);
    }

    private static byte[] encryptBytes(byte[] raw, byte[] clear) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
        Cipher cipher = Cipher.getInstance(AES);
        byte[] iv = new byte[cipher.getBlockSize()];
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        return cipher.doFinal(clear);
    }

    /**
     * Appends c once per missing character until str reaches size. A str already at or over size
     * is returned as is.
     */
    private static String padTo(String str, int size, String c) {
        StringBuffer strBuffer = new StringBuffer(str);
        int strLen = strBuffer.length();
        if (strLen < size) {
            for (int i = strLen; i < size; i++) {
                strBuffer.append(c);
            }
        }

        return strBuffer.toString();
    }

    public static byte[] hexToBytes(String hexString) {
        // Two hex characters make one byte, and with an odd length the last character is ignored.
        // Integer.valueOf accepts either letter case and throws NumberFormatException on non-hex
        // input. "FF" parses to 255, and byteValue wraps it to -1.
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int index = i * 2;
            result[i] = Integer.valueOf(hexString.substring(index, index + 2), 16).byteValue();
        }
        return result;
    }

    // byte转hex字符串
    public static String bytesToHex(byte[] buf) {
        // A null array yields an empty string instead of throwing.
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

}
