/*
 * Holds a single static check of text against an allowed character set.
 */
package com.melvadex.libsmileid.utils;

/**
 * Text checks.
 */
public class StringUtils {

    /**
     * True when the text holds a character other than a letter, a digit, '_' or '-'.
     */
    public static boolean hasSpecialChars(String text) {
        // Null and the empty string give false; "ab c" gives true because of the space.
        return text != null && !text.matches("[A-Za-z0-9_-]*");
    }
}
