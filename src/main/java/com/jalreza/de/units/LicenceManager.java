/*
 * Keeps the user's licence, purchase and quota data and exposes it to the screens, mostly under
 * several names that each pass straight to one BaseUser getter. The online licence state and its
 * expiry live in the "userDetails" preferences through PreferenceStore, while setPrice writes the
 * inherited preferences directly. checkLicence refreshes the licence through a background login
 * with the stored credentials. The two dialog methods show the notice for a used-up free quota.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;

import com.jalreza.de.R;
import com.jalreza.de.units.stats.QuestionStats;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The user of this installation: licence, purchase and free quotas, selected classes and test set,
 * and the settings the screens read. Grants nothing by itself: the full version comes only from
 * BaseUser's purchase flag or an ACTIVE online licence.
 */
public class LicenceManager extends BaseUser {

	public LicenceManager(Context context) {
		super(context);
	}

	/**
	 * A new store is made on every call, but each one wraps the same "userDetails" preferences
	 * file, so a value written through one store is read through the next.
	 */
	private PreferenceStore store() {
		return new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
	}

	/**
	 * @return the stored expiry of the online licence, or the epoch when none is stored
	 */
	@Override
	public Date getLicenceExpiry() {
		// The stored text must have the form yyyy-MM-dd. Text that doesn't parse is logged and,
		// like a missing value, gives the epoch, a date long past.
		String expire = store().get("licenceExpire");
		if (expire != null) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(expire);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return new Date(0);
	}

	/**
	 * The licence belongs to another device now: it no longer applies to this one.
	 */
	@Override
	public void refreshLicence() {
		// Writing null removes the key in PreferenceStore. After this, getLicenceState gives an
		// empty string and getLicenceExpiry gives the epoch.
		store().put("licence", null);
		store().put("licenceExpire", null);
	}

	@Override
	public String getLicenceState() {
		String state = store().get("licence");
		// A missing state comes back as an empty string, never null, so callers can compare it
		// without a null check.
		return state == null ? "" : state;
	}

	@Override
	public void setLicenceState(String licenceState) {
		store().put("licence", licenceState);
	}

	@Override
	public void setPrice(String price) {
		preferences.edit().putString("price", price).apply();
	}

	/**
	 * Logs in again in the background with the stored credentials, so that the licence state
	 * follows the server.
	 */
	public void checkLicence(boolean useAlarm) {
		// Runs only when both a login and a password are stored; otherwise nothing happens and the
		// stored state stays as it is.
		if (!getLogin().isEmpty() && !getPassword().isEmpty()) {
			new LoginTaskRunner(this, context, getLogin(), getPassword(), false, null).run(0);
		}
	}

	public boolean isFullVersion(boolean forceCalculation) {
		return checkFullVersion(forceCalculation);
	}

	public void setPurchased(boolean purchased) {
		setFullVersion(purchased);
	}

	public boolean isAdFree() {
		return isFullVersion();
	}

	public int getTestsLeft() {
		return getAvailableTests();
	}

	public void setTestsLeft(int testsLeft) {
		setAvailableTests(testsLeft);
	}

	public int getQuestionsLeft() {
		return getAvailableEvaluations();
	}

	/**
	 * "No free tests left" notice, with the way to buy the full version.
	 */
	public void showDemoTestDialog(Context context) {
		new LicenceDialogs(context).showInappMessage(context.getString(R.string.cDEMO_TESTS_USED));
	}

	/**
	 * "No free evaluations left" notice, with the way to buy the full version.
	 */
	public void showDemoExpiredDialog(Activity activity) {
		new LicenceDialogs(activity).showInappMessage(activity.getString(R.string.cDEMO_EVALUATIONS_USED));
	}

	/**
	 * @return the screen chosen in the settings to start with: 1 menu, 2 learning, 3 exam
	 */
	public int getSessionType() {
		return getStartScreen();
	}

	/**
	 * @return the numbers of the test sets that ship with the app
	 */
	public ArrayList<Integer> getTestSets() {
		ArrayList<Integer> testSets = new ArrayList<>();
		try {
			for (String asset : context.getAssets().list("")) {
				if (asset.matches("FS\\d+\\.mp3")) {
					// Keeps only names made of FS, digits and .mp3, and takes the digits between
					// them: "FS12.mp3" gives 12. If the asset listing fails, the list holds what
					// was found so far, possibly nothing.
					testSets.add(Integer.parseInt(asset.substring(2, asset.length() - 4)));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return testSets;
	}

	public String getTestSetId() {
		return getTestSetName();
	}

	public String getSetName() {
		return getTestSetName();
	}

	public String getSecondaryFilter() {
		return getTestSetName();
	}

	public ArrayList<String> getActiveClassNames() {
		return getSelectedClasses();
	}

	public ArrayList<String> getSelectedClassNames() {
		return getSelectedClasses();
	}

	public ArrayList<String> getPrimaryFilter() {
		return getSelectedClasses();
	}

	public ArrayList<Integer> getActiveClassIds() {
		return getSelectedClassNumbers();
	}

	public ArrayList<Integer> getClassIds() {
		return getSelectedClassNumbers();
	}

	/**
	 * The classes label, header title and stats title all give the licence type name. The classes
	 * text, header subtitle and stats suffix all give the selected classes text.
	 */
	public String getClassesLabel() {
		return getLicenceTypeName();
	}

	public String getClassesText() {
		return getSelectedClassesText();
	}

	public String getHeaderTitle() {
		return getLicenceTypeName();
	}

	public String getHeaderSubtitle() {
		return getSelectedClassesText();
	}

	public String getStatsTitle() {
		return getLicenceTypeName();
	}

	public String getStatsTitleSuffix() {
		return getSelectedClassesText();
	}

	/**
	 * @return the selected classes as a plain list, e.g. "A, B und C"
	 */
	public String getSelectedClassesDisplayText() {
		// The returned text is dropped; the call runs first so that classesSummary is read after
		// it.
		getSelectedClassesText();
		return classesSummary;
	}

	public boolean isErsterwerb() {
		return isFirstAcquisition();
	}

	public QuestionStats getStats(int group) {
		return getStatistics(group);
	}

	public ArrayList<Integer> getQuestionStats() {
		return getStatisticsList();
	}

	public boolean isShuffleEnabled() {
		return isRandomAnswers();
	}

	public boolean isSpeechEnabled() {
		return isTtsEnabled();
	}

	/**
	 * The database could not be read: it is set up again at the next start.
	 */
	public void handleDatabaseError() {
		resetStatus();
	}
}
