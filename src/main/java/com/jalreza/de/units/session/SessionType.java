/*
 * Names the two kinds of saved session: learning questions, or a simulated exam.
 */
package com.jalreza.de.units.session;

public enum SessionType {
	QUESTION_LEARNING,
	TEST_SIMULATION
}
