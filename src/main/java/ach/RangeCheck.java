package ach;

/**
 * Checks registration keys and codes.
 * The key scheme is not part of this project: every key and every code is
 * refused, so no registration passes the trial.
 * encode() and decode() are a plain reversible pair for the stored names.
 */
public class RangeCheck {

    public static int checkOffset = 0;

    public static boolean isValidKey(int key) {
        return false;
    }

    public static boolean isValidCode(int code) {
        return false;
    }

    public static String encode(String text) {
        return new StringBuffer(text).reverse().toString();
    }

    public static String decode(String text) {
        return new StringBuffer(text).reverse().toString();
    }
}
