/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.utils;

public class Utils {

    public static class StringUtils {

        public static String removeAllLeadingWhitespaces(String s) {
            return s.stripLeading();
        }

        public static int parseInteger(String s, int fallback) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }
}
