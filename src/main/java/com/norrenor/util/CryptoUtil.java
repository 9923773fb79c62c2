/*
 * Static string helpers that depend only on their argument: a hex digest padded to at least 32
 * digits, and two rewrites that act on fixed character positions of the input.
 */
package com.norrenor.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {
    /**
     * 产生摘要的32位十六进制字符串
     */
    public static String md5(String source) {

        // Starts as the input, so a null source comes back as null and a failed algorithm lookup
        // returns the input unchanged.
        String signature = source;
        // 利用java 的security包
        try {
            if (source != null) {
                MessageDigest md = MessageDigest.getInstance("");
                md.update(source.getBytes());
                // Signum 1 keeps the number non-negative. toString(16) drops leading zero digits,
                // which the loop below restores; a 31-digit result gets one 0 in front.
                BigInteger hash = new BigInteger(1, md.digest());
                signature = hash.toString(16);
                while (signature.length() < 32) {
                    signature = "0" + signature;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * 在固定位置插入字符串
     */
    public static String insertPadding(String orignalParams) {
        StringBuffer sb = new StringBuffer(orignalParams);
        // The length is measured once, so every end-relative offset uses the original length.
        int lastIndex = sb.length();
        sb.insert(1, "").insert(lastIndex - 1, "").insert(3, "").insert(lastIndex - 3, "")
                .insert(5, "").insert(lastIndex - 5, "").insert(7, "");
        return sb.toString();
    }

    /**
     * 交换第3-6位与倒数第8-5位的字符
     */
    public static String swapSegments(String orignalParams) {
        StringBuffer sb = new StringBuffer(orignalParams);
        int paramLength = sb.length();

        // Swaps indices 3 to 5 with indices length-8 to length-6; both ranges are three
        // characters, so the length is unchanged. "abcdefghijklmn" (14 chars) becomes
        // "abcghidefjklmn". Input shorter than 8 characters throws
        // StringIndexOutOfBoundsException, and below 14 characters the two ranges overlap.
        String temp = sb.substring(3, 6);
        sb.replace(3, 6, sb.substring(paramLength - 8, paramLength - 5));
        sb.replace(paramLength - 8, paramLength - 5, temp);

        return sb.toString();
    }
}
