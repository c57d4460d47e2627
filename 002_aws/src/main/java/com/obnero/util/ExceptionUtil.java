/*
 * Returns a throwable's full printed stack trace, causes included, as a string, by printing it to
 * a PrintWriter over a StringWriter.
 */
package com.obnero.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
