/*
 * Puts the id of the thread calling format in front of each line that SimpleFormatter produces.
 */
package com.lanronia.client.core.impl;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class ConnectClientLogFormat extends SimpleFormatter {
	@Override
	public String format(LogRecord record) {
		long threadID = Thread.currentThread().getId();
		return "[ThreadID = " + threadID + "] " + super.format(record);
	}
}
