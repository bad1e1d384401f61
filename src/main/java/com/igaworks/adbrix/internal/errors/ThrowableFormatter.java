/*
 * Builds log tags with an "abx." prefix and turns a message plus a throwable into one text: the
 * quoted message, the current thread name, then the full stack trace. describe gets the trace from
 * stackTraceText, which returns nothing when an UnknownHostException appears anywhere in the cause
 * chain, so such errors are logged without a trace.
 */
package com.igaworks.adbrix.internal.errors;

import com.igaworks.adbrix.internal.util.FormatUtils;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

/**
 * Helpers for log tags and throwable descriptions.
 */
public abstract class ThrowableFormatter {

    public static String abxTag(String tag) {
        return FormatUtils.format("abx.%s", new Object[]{tag});
    }

    public static String describe(String msg, Throwable thr) {
        StringBuilder describe = new StringBuilder();
        // When there is no throwable, the message is returned unchanged, with no quotes, thread
        // name or trace.
        if (ObjectUtils.isEmpty(thr)) {
            return msg;
        }
        if (!ObjectUtils.isEmpty(msg)) {
            describe.append("\"").append(msg).append("\" ");
        } else {
            // Falls back to the throwable's own message; a null message is appended as the text
            // null inside the quotes.
            describe.append("\"").append(thr.getMessage()).append("\" ");
        }
        final String threadName = Thread.currentThread().getName();
        if (!ObjectUtils.isEmpty(threadName)) {
            describe.append("on ").append(threadName);
        }
        final String stack = stackTraceText(thr);
        if (!ObjectUtils.isEmpty(stack)) {
            describe.append("\n").append(stack);
        }
        return describe.toString();
    }

    // Returns an empty string when any cause is an UnknownHostException.
    public static String stackTraceText(Throwable thr) {
        for (Throwable t = thr; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return "";
            }
        }
        final StringWriter writer = new StringWriter();
        final PrintWriter printer = new PrintWriter(writer);
        // printStackTrace also prints every chained cause, so the text covers the whole chain.
        thr.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }
}
