/*
 * Replaces parameter tokens in a string with map values, and strips a given suffix from a
 * StringBuilder's text.
 */
package cern.fesa.utils.string;

import java.util.Map;

/**
 * Several utility methods for Strings.
 */
public class StringUtils {

    public static String replaceParameters(final String originalPath, final Map<String, String> parameters){
        if (originalPath == null) {
            throw new IllegalArgumentException("originalPath cannot be null");
        }
        String result = originalPath;
        if (parameters != null) {
            for (final String key : parameters.keySet()) {
                final String value = parameters.get(key);
                // Entries with a null value are skipped, so their "${key}" token stays in the
                // result; every occurrence of a token is replaced, e.g. "${a}/${a}" with a=x gives
                // "x/x".
                if (value != null) {
                    result = result.replace("${" + key + "}", value);
                }
            }
        }
        return result;
    }

    public static String replaceParameters(final String originalPath,
                                           final Map<String, String> parameters,
                                           final String startingBracket,
                                           final String endingBracket){
        if (originalPath == null) {
            throw new IllegalArgumentException("originalPath cannot be null");
        }
        String result = originalPath;
        if (parameters != null) {
            for (final String key : parameters.keySet()) {
                final String value = parameters.get(key);
                if (value != null) {
                    // The token is "$" followed by the given brackets around the key, e.g.
                    // brackets "(" and ")" turn key a into "$(a)".
                    result = result.replace("$" + startingBracket + key + endingBracket, value);
                }
            }
        }
        return result;
    }

    public static String finalize(final StringBuilder stringBuilder, final String endingToRemove) {
        if (stringBuilder == null) {
            throw new IllegalArgumentException("stringBuilder cannot be null");
        }
        if (endingToRemove == null) {
            throw new IllegalArgumentException("endingToRemove cannot be null");
        }
        int length = stringBuilder.length();
        int endingLength = endingToRemove.length();
        // Trims only when the builder is strictly longer than the ending, so a builder equal to
        // the ending is returned whole; "a,b," with "," gives "a,b".
        if (length > endingLength && stringBuilder.substring(length - endingLength).equals(endingToRemove)) {
            return stringBuilder.substring(0, length - endingLength);
        }
        return stringBuilder.toString();
    }

}
