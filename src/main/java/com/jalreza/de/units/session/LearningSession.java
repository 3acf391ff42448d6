/*
 * Holds a learning screen's state as final fields and stores it in a Parcel. writeTo writes the
 * fields in declaration order, and the Parcel constructor reads them back in the same order.
 * SessionManager writes the type name before them and calls the Parcel constructor on load.
 */
package com.jalreza.de.units.session;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

/**
 * Where the user is in a list of questions being learnt, with the answer given to the shown one.
 */
public class LearningSession extends Session {
	public final int seed;
	public final int currentIndex;
	public final int answerSeed;
	public final boolean check1;
	public final boolean check2;
	public final boolean check3;
	public final int videoCounter;
	public final String inputAnswer1;
	public final String inputAnswer2;
	public final boolean evaluated;
	public final int variationId;
	public final boolean answersVisible;
	public final ArrayList<Integer> questionIds;
	public final Bundle extras;

	public LearningSession(int seed, int currentIndex, int answerSeed, boolean check1, boolean check2, boolean check3,
			int videoCounter, String inputAnswer1, String inputAnswer2, boolean evaluated, int variationId,
			boolean answersVisible, ArrayList<Integer> questionIds, Bundle extras) {
		this.seed = seed;
		this.currentIndex = currentIndex;
		this.answerSeed = answerSeed;
		this.check1 = check1;
		this.check2 = check2;
		this.check3 = check3;
		this.videoCounter = videoCounter;
		this.inputAnswer1 = inputAnswer1;
		this.inputAnswer2 = inputAnswer2;
		this.evaluated = evaluated;
		this.variationId = variationId;
		this.answersVisible = answersVisible;
		// The list and the bundle are kept as given, not copied, so later changes by the caller
		// show here.
		this.questionIds = questionIds;
		this.extras = extras;
	}

	@SuppressWarnings("unchecked")
	LearningSession(Parcel in) {
		// Java evaluates the arguments left to right, which is what makes the reads follow
		// writeTo's order; a field added or moved must change both places alike. A boolean reads
		// true only for 1.
		this(in.readInt(), in.readInt(), in.readInt(), in.readInt() == 1, in.readInt() == 1, in.readInt() == 1,
				in.readInt(), in.readString(), in.readString(), in.readInt() == 1, in.readInt(), in.readInt() == 1,
				in.readArrayList(Integer.class.getClassLoader()), in.readBundle(LearningSession.class.getClassLoader()));
	}

	@Override
	public SessionType getType() {
		return SessionType.QUESTION_LEARNING;
	}

	@Override
	void writeTo(Parcel out) {
		out.writeInt(seed);
		out.writeInt(currentIndex);
		out.writeInt(answerSeed);
		// Booleans go out as 1 or 0.
		out.writeInt(check1 ? 1 : 0);
		out.writeInt(check2 ? 1 : 0);
		out.writeInt(check3 ? 1 : 0);
		out.writeInt(videoCounter);
		out.writeString(inputAnswer1);
		out.writeString(inputAnswer2);
		out.writeInt(evaluated ? 1 : 0);
		out.writeInt(variationId);
		out.writeInt(answersVisible ? 1 : 0);
		out.writeList(questionIds);
		out.writeBundle(extras);
	}
}
