package net.lanrelor.pmlib.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

/**
 * Number helpers.
 */
public class MathUtils {

    private static final Random RANDOM = new Random();

    /** "$ " then the amount with US grouping and two decimals, e.g. "$ 1,234.50". */
    public static String formatUSACurrency(float value) {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return "$ " + format.format(value);
    }

    /** A random int from min to max, both included. */
    public static int random(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    /** True for plain decimal numbers such as "12", "-3" or "4.25". */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }
}
