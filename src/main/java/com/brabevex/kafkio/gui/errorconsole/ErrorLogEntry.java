/*
 * Formats a tinylog LogEntry as one line: timestamp to milliseconds, thread name, level, class and
 * method, and message; when an exception is attached, its full stack trace follows on the next
 * lines.
 */
package com.brabevex.kafkio.gui.errorconsole;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import org.tinylog.core.LogEntry;

/**
 * One event-log row: a tinylog entry as text, with the stack trace of its exception if any.
 */
public final class ErrorLogEntry {

	private final LogEntry entry;

	public ErrorLogEntry(LogEntry entry) {
		this.entry = entry;
	}

	public String getText() {
		// A fresh SimpleDateFormat per call, so no formatter state is shared between threads; the
		// result looks like "<time> [main] [ERROR] a.B.run() - text", with a null message printed
		// as nothing.
		StringBuilder text = new StringBuilder()
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(entry.getTimestamp().toDate()))
				.append(" [").append(entry.getThread().getName()).append("] [")
				.append(entry.getLevel()).append("] ").append(entry.getClassName()).append('.')
				.append(entry.getMethodName()).append("() - ").append(entry.getMessage() == null ? "" : entry.getMessage());
		if (entry.getException() != null) {
			StringWriter trace = new StringWriter();
			entry.getException().printStackTrace(new PrintWriter(trace));
			// The platform line separator parts the message from the trace, which printStackTrace
			// writes with its own line endings.
			text.append(System.lineSeparator()).append(trace);
		}
		return text.toString();
	}
}
