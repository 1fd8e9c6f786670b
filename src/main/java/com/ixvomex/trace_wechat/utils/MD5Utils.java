/*
 * Computes MD5 digests of strings, byte arrays and files as 32-character lowercase hex, and checks
 * a file against an expected digest.
 */
package com.ixvomex.trace_wechat.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class MD5Utils {
    public static String getMD5Hex(String inString) {
        // getBytes uses the platform default charset; null or empty input gives an empty string.
        return TextUtils.isEmpty(inString) ? "" : getMD5Hex(inString.getBytes());
    }

    public static String getMD5Hex(byte[] input) {
        String md5 = "";
        if (null == input) {
            return md5;
        }
        // Any failure is swallowed and leaves the empty string.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(input);
            byte[] byteArray = messageDigest.digest();
            md5 = toHexString(byteArray);
        } catch (Exception e) {
        }
        return md5;
    }

    public static String toHexString(byte[] keyData) {
        int expectedStringLen = keyData.length * 2;
        StringBuilder sb = new StringBuilder(expectedStringLen);
        for (int i = 0; i < keyData.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 prints as ff; each byte gives
            // exactly two digits.
            sb.append(String.format("%02x", keyData[i] & 0xFF));
        }
        return sb.toString();
    }

    public static boolean checkMD5(final String md5, final File updateFile) {
        if (TextUtils.isEmpty(md5) || updateFile == null || !updateFile.canRead()) {
            return false;
        }

        String calculatedDigest = getFileMD5Sum(updateFile);

        // The comparison ignores case; a failed read yields null and so false.
        return calculatedDigest != null ? calculatedDigest.equalsIgnoreCase(md5) : false;
    }

    public static String getFileMD5Sum(File file) {
        String fileMByte;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            // Signum 1 keeps the value positive; toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a gives 31 digits and is left-padded back to 32 with 0.
            BigInteger bi = new BigInteger(1, md5.digest());
            fileMByte = bi.toString(16);
            fileMByte = String.format("%32s", fileMByte).replace(' ', '0');
        } catch (Exception e) {
            e.printStackTrace();
            fileMByte = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileMByte;
    }
}
