package com.obnero.util;

public class URIUtil {

    /**
     * @return The uri with each run of "/" made one and no trailing "/"; "" for null
     */
    public static String cleanUri(String uri) {
        if (uri == null) {
            return "";
        }
        String cleaned = uri.replaceAll("/+", "/");
        return cleaned.endsWith("/") ? cleaned.substring(0, cleaned.length() - 1) : cleaned;
    }
}
