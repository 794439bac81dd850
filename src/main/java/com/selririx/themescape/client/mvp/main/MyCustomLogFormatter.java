/*
 * Formats a log record as one escaped HTML line. The whole line is built as plain text and escaped
 * at the end, so angle brackets in a message or exception show as text.
 */
package com.selririx.themescape.client.mvp.main;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One compact line per record for the Debug log entry: time, level, logger and message, as
 * escaped HTML.
 */
public class MyCustomLogFormatter extends Formatter {

    private static final DateTimeFormat TIME = DateTimeFormat.getFormat("HH:mm:ss.SSS");

    @Override
    public String format(LogRecord record) {
        // A null logger name becomes empty. lastIndexOf then gives -1, so substring(0) keeps the
        // whole name: "a.b.Main" shortens to "Main", and "Main" stays as it is.
        String logger = record.getLoggerName() == null ? "" : record.getLoggerName();
        String text = TIME.format(new Date(record.getMillis())) + " " + record.getLevel().getName() + " "
                + logger.substring(logger.lastIndexOf('.') + 1) + ": " + record.getMessage();
        if (record.getThrown() != null) {
            // Only the throwable's toString is appended, not its stack trace.
            text += " " + record.getThrown();
        }
        return SafeHtmlUtils.htmlEscape(text);
    }
}
