/*
 * Parses, tests and normalizes numeric text with BigDecimal.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 数值工具
 */
public class BigDecimalUtil {

    /**
     * 字符串是否为数值
     */
    public static boolean stringIsDouble(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            // Any form BigDecimal accepts passes, including exponents such as "1e3"; surrounding
            // spaces are trimmed first.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 数值文本规范化：去掉末尾的 0，最多保留 scale 位小数；空值原样返回
     */
    public static String parserBigDecimal(String value, int scale) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        // Text that is not blank but not numeric throws NumberFormatException.
        BigDecimal number = new BigDecimal(value.trim());
        // Rounds only when there are more places than allowed. For example, "1.23456" with scale 2
        // gives 1.23, while "1.5" stays as it is.
        if (number.scale() > scale) {
            number = number.setScale(scale, RoundingMode.HALF_UP);
        }
        number = number.stripTrailingZeros();
        // Zero is returned as "0" whatever its scale, so "0.000" comes back as "0".
        return number.signum() == 0 ? "0" : number.toPlainString();
    }

    /**
     * 转为数值，空值为 0
     */
    public static BigDecimal toBigDecimal(Object value) {
        // Null and blank text both become zero.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
