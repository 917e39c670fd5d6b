/*
 * Removes all whitespace, full-width spaces included, from account numbers: "6222 0000" becomes
 * "62220000", and null stays null.
 */
package kd.fi.fr.utils;

/**
 * 数据规范校验工具
 */
public class CheckUtils {

    /**
     * 银行账号去除空格（含全角空格）
     */
    public static String bankNumberCheck(String bankNumber) {
        return bankNumber == null ? null : bankNumber.replaceAll("[\\s\u3000]", "");
    }
}
