/*
 * Null-safe blank check: true for null, empty or whitespace-only strings.
 */
package cn.elnorix.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 判断字符串是否为空(null、空串或只有空白)
     */
    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }
}
