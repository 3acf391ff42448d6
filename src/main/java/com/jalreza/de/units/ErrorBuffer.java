/*
 * Collects error messages as ACRA custom data under keys of the form tag@millis. It remembers
 * those keys so sendAll can drop them from the reporter again in one pass.
 */
package com.jalreza.de.units;

import java.util.ArrayList;

import org.acra.ACRA;

/**
 * Class to transparently handle reporting logic.
 */
public class ErrorBuffer {
	private static final String PARAM_DELIMITER = "@";

	private final String tag;

	private final ArrayList<String> pendingKeys;//remembers keys of pending reports.

	ErrorBuffer(String tag) {
		this.tag = tag;
		this.pendingKeys = new ArrayList<String>();
	}

	/**
	 * @return A non-unique key contructed from System.currentTimeMillis() and the specified <i>tag</i> parameter.
	 */
	private String createReportKey() {
		return this.tag + PARAM_DELIMITER + System.currentTimeMillis();
	}

	/**
	 * @param msg error message. Gets attached to the error key.
	 */
	void report(String... msg) {
		// Two reports in the same millisecond get the same key, so the later message overwrites
		// the earlier one while the key is listed twice.
		String reportKey = createReportKey();
		/* put message together to string*/
		String message;
		if (msg.length == 0) {
			message = "";
		} else if(msg.length == 1) {
			message = msg[0];
		} else {//more than 1.
			StringBuilder sb = new StringBuilder();
			for (String m : msg) {
				if (sb.length() > 0) {
					sb.append(" - ");
				}
				sb.append(m);
			}
			message = sb.toString();
		}

		//attach the message to ACRA reports as custom data
		ACRA.getErrorReporter().putCustomData(reportKey, message);
		//memorize report key for 'sendAll()'
		this.pendingKeys.add(reportKey);
	}

	/**
	 * Passes every pending report key to the error reporter.
	 */
	public void sendAll() {
		// Removes each key's custom data rather than sending anything, then empties the list so
		// each key is handled once.
		for (String key : pendingKeys) {
			ACRA.getErrorReporter().removeCustomData(key);
		}
		pendingKeys.clear();
	}
}
