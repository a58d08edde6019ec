/*
 * Reports whether a string holds any Han-script code point; null gives false.
 */
package kd.pmgt.pmbs.common.utils;

/**
 * 文本工具
 */
public class TextHelper {

    /**
     * 文本中是否含有中文字符
     */
    public static boolean containChinese(String text) {
        if (text == null) {
            return false;
        }
        // Reading code points rather than chars counts supplementary Han characters as well.
        return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }
}
