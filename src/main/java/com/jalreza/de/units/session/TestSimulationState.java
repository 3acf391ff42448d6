/*
 * Holds everything needed to resume an exam and carries it through an Android Parcel. The public
 * constructor builds it from live values, writeTo flattens it, and the package-private Parcel
 * constructor rebuilds it by reading the same fields in the same order. All fields are final, so a
 * changed exam is saved as a new object. The getters return the list and the map themselves, not
 * copies.
 */
package com.jalreza.de.units.session;

import android.os.Parcel;

import com.jalreza.de.units.Question;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A running or finished exam: its sheet with the answers given, the time left and the screen shown.
 */
public class TestSimulationState extends Session {
	private final String testNumber;
	private final ArrayList<Question> questions;
	/**
	 * Remaining exam time in milliseconds when this state was taken.
	 */
	private final long timeLeftMillis;
	private final int currentIndex;
	private final HashMap<Integer, Integer> randomChoices;
	private final Integer mode;
	private final int screenIndex;

	public TestSimulationState(String testNumber, ArrayList<Question> questions, long timeLeftMillis, int currentIndex,
			HashMap<Integer, Integer> randomChoices, Integer mode, int screenIndex) {
		this.testNumber = testNumber;
		this.questions = questions;
		this.timeLeftMillis = timeLeftMillis;
		this.currentIndex = currentIndex;
		this.randomChoices = randomChoices;
		this.mode = mode;
		this.screenIndex = screenIndex;
	}

	@SuppressWarnings("unchecked")
	TestSimulationState(Parcel in) {
		// The reads must keep exactly the order and types of writeTo (string, list, long, int,
		// serializable map, int, int); swapping two would shift every later value into the wrong
		// field.
		this(in.readString(), in.readArrayList(Question.class.getClassLoader()), in.readLong(), in.readInt(),
				(HashMap<Integer, Integer>) in.readSerializable(), in.readInt(), in.readInt());
	}

	@Override
	public SessionType getType() {
		return SessionType.TEST_SIMULATION;
	}

	@Override
	void writeTo(Parcel out) {
		out.writeString(testNumber);
		out.writeList(questions);
		out.writeLong(timeLeftMillis);
		out.writeInt(currentIndex);
		// The map goes through Java serialization as one value, which is why the reading side
		// casts readSerializable back to a HashMap.
		out.writeSerializable(randomChoices);
		out.writeInt(mode);
		out.writeInt(screenIndex);
	}

	public String getTestNumber() {
		return testNumber;
	}

	public ArrayList<Question> getQuestions() {
		return questions;
	}

	public long getTimeLeftMillis() {
		return timeLeftMillis;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public HashMap<Integer, Integer> getRandomChoices() {
		return randomChoices;
	}

	public Integer getMode() {
		return mode;
	}

	public int getScreenIndex() {
		return screenIndex;
	}
}
