package net.lanrelor.pmlib.utils;

/**
 * Colour helpers.
 */
public class ColorUtils {

    /**
     * The RGB of a "#RRGGBB" or "#AARRGGBB" string with the given alpha (0-255) as a colour int.
     * Any alpha in the string is replaced.
     */
    public static int adjustAlphaFromHex(String hex, int alpha) {
        long rgb = Long.parseLong(hex.replace("#", ""), 16) & 0xFFFFFF;
        return (alpha << 24) | (int) rgb;
    }
}
