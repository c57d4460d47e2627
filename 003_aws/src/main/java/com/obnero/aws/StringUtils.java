/*
 * Static string helpers: a blank check that treats null and whitespace-only text alike, and a join
 * that can drop such blanks.
 */
package com.obnero.aws;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().equalsIgnoreCase("");
    }

    /**
     * With ignoreEmpty true, join(",", true, "a", " ", null) gives "a"; with false every value is
     * kept, a null showing as "null".
     */
    public static String join(String delimiter, boolean ignoreEmpty, String... values) {
        return String.join(delimiter, Arrays.stream(values)
                .filter(s -> !ignoreEmpty || !isNullOrEmpty(s))
                .collect(Collectors.toList()));
    }
}
