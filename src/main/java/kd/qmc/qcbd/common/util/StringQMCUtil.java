/*
 * Exact, case-sensitive membership test: a null value or a null array gives false, and null items
 * never match.
 */
package kd.qmc.qcbd.common.util;

/**
 * 字符串工具
 */
public class StringQMCUtil {

    /**
     * 值是否在给定的值中
     */
    public static boolean inside(String value, String[] values) {
        if (value == null || values == null) {
            return false;
        }
        for (String item : values) {
            if (value.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
