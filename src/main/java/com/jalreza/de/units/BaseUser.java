package com.jalreza.de.units;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalreza.de.R;
import com.jalreza.de.units.stats.QuestionStats;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base class for user. Handles user data from preferences.
 */
public abstract class BaseUser {
	
	protected Context context;
	protected SharedPreferences preferences;
	protected String classesSummary;
	protected String licenceTypeName;
	
	
	/**
	 * default constructor.
	 * @param context current application context
	 */
	public BaseUser(Context context) {
		this.context = context;
		// Mode 0 opens the file as private to the app.
		preferences = context.getSharedPreferences("userDetails", 0);
		context.getSharedPreferences("learnStats", 0);
	}
	
	
	/**
	 * @return
	 * if user has license type 'ersterwerb' then true else false
	 */
	public Boolean isFirstAcquisition() {
		// An unset flag counts as first acquisition.
		return preferences.getBoolean("ersterwerb", true);
	}

	/**
	 * @return number of remaining evaluations, 300 if nothing is stored yet
	 */
	public Integer getAvailableEvaluations() {
		// The first read stores and returns the default 300. A stored value that does not parse is
		// overwritten with "0", and 0 is returned.
		PreferenceStore prefs = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
		String ae = prefs.get("availableEvaluationsCount");
		if(ae==null) {
			prefs.put("availableEvaluationsCount","300");
			ae = prefs.get("availableEvaluationsCount");
		}
		Integer availableEvaluations = 0;
		try {
			availableEvaluations = Integer.parseInt(ae);
		}
		catch(NumberFormatException ex) {
			ex.printStackTrace();
			prefs.put("availableEvaluationsCount","0");
		}
		return availableEvaluations;
	}

	/**
	 * @return number of remaining tests, 15 if nothing is stored yet
	 */
	public Integer getAvailableTests() {
		// Same scheme as evaluations, with a default of 15. An unparsable stored value resets to
		// "0" and 0 is returned.
		PreferenceStore prefs = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
		String at = prefs.get("availableTestsCount");
		if(at==null) {
			prefs.put("availableTestsCount","15");
			at = prefs.get("availableTestsCount");
		}
		Integer availableTests = 0;
        try {
            availableTests = Integer.parseInt(at);
        }
        catch(NumberFormatException ex) {
            ex.printStackTrace();
            prefs.put("availableTestsCount", "0");
        }
		return availableTests;
	}
	
	/**
	 * @return name of user's license type
	 */
	public String getLicenceTypeName() {
		// Uses the same default as isFirstAcquisition, so an unset flag names the
		// first-acquisition type.
		if(preferences.getBoolean("ersterwerb", true)){
			licenceTypeName = context.getResources().getString(R.string.ersterwerb);
		} else {
			licenceTypeName = context.getResources().getString(R.string.erweiterung);
		}
		return licenceTypeName;
	}
	
	/**
	 * @return MD5 Digest in hex format
	 * @param data data to compute hash of
	 */
	static public String md5Hex (String data) {
		// Each digest byte becomes two lowercase hex digits, high nibble first. Byte 0x0A gives
		// "0a", so the 16-byte MD5 gives 32 characters. Returns null only if MD5 is unavailable;
		// null data throws.
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(data.getBytes());
			byte[] hash = md5.digest();
			StringBuilder buf = new StringBuilder(hash.length<<1);
			for (byte b : hash)
				buf.append(Character.forDigit((b & 0xF0) >> 4, 16)).append(Character.forDigit(b & 0x0F, 16));
			return buf.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return
	 * if it is set in shared preferences (GUI) to use accompanying
	 * sound notifications for correct and wrong learn questions
	 */
	public boolean isSoundOn() {
		return preferences.getBoolean("settingsSound", true);
	}

    /**
     * @return It is set in shared preferences (GUI) to use Text-To-Speech
     * sound reader for questions and answers
     */
    public boolean isTtsEnabled() {
        return context.getSharedPreferences("userDetails", 0).getBoolean("TTS", false);
    }
	
	/**
	 * @return expiry date of the licence
	 */
	public abstract Date getLicenceExpiry();
	
	/**
	 * deletes stored credentials and licence data from shared preferences
	 */
	public void logout() {
		Log.d("BaseUser","logout");
		PreferenceStore prefs = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
		// Only these four keys are cleared. Counters, the fv flag and settings survive logout.
		prefs.put("login",null);
		prefs.put("password",null);
		prefs.put("licence",null);
		prefs.put("licenceExpire",null);
	}

	/**
	 * stores the number of available evaluations, null is ignored
	 * @param availableEvaluations available evaluation questions
	 */
	public void setAvailableEvaluations(Integer availableEvaluations) {
		PreferenceStore prefs = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
		if(availableEvaluations!=null) prefs.put("availableEvaluationsCount", ""+availableEvaluations);
	}


	/**
	 * stores the number of available tests, null is ignored
	 * @param availableTests number of tests the user is allowed to execute
	 */
	public void setAvailableTests(Integer availableTests) {
		PreferenceStore prefs = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
		if(availableTests!=null) prefs.put("availableTestsCount", ""+availableTests);
	}
	
	/**
	 * sets currentQuestionNo to specified value
	 * @param currentQuestionNo
	 * current question number to store
	 */
	public void setCurrentQuestionNo(Integer currentQuestionNo) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences("userDetails", 0).edit();
		// Unboxing a null currentQuestionNo throws here.
		prefsEditor.putInt("currentQuestionNo", currentQuestionNo);
		prefsEditor.apply();
	}
	
	/**
	 * clears the database initialization flag
	 * so that the db will be initialized next time
	 */
	public void resetStatus() {
		DatabaseHelper.setDatabaseInitialized(context, false);
	}
	
	/**
	 * stores the full version flag bound to this device, or clears it
	 * @param licensed boolean whether actual device has full version license
	 */
	public void setFullVersion(boolean licensed) {
		// The stored flag is "1" followed by this device's UUID, so it only matches on the same
		// device. "0" marks no full version.
		PreferenceStore prefs = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
		if (licensed) {
			String fvStr = "1" + AppUtils.getDeviceUuid(context);
			Log.d("BaseUser","setFullVersion fv="+fvStr);
			prefs.put("fv", fvStr);
			prefs.put("buyHash","YOUR_PREFERENCES_KEY");
		} else
			prefs.put("fv", "0");
	}
	
	/**
	 * @param login
	 * @param password
	 * save credentials to shared preferences
	 */
	public void saveCredentials(String login, String password) {
		PreferenceStore prefs = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
		prefs.put("login", login);
		prefs.put("password", password);
	}
	
	/**
	 * set user online mode
	 * @param mode mode
	 */
	public void setOnlineMode(boolean mode) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences("userDetails", 0).edit();
		prefsEditor.putBoolean("onlineMode", mode);
		prefsEditor.apply();
	}

    /**
     * set Text-To-Speech in preferences
     * @param enabled state true for TTS enabled
     */
    public void setTtsEnabled(boolean enabled) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("userDetails", 0).edit();
        prefsEditor.putBoolean("TTS", enabled);
        prefsEditor.apply();
    }

	
	/**
	 * @param testset test set number
	 * store set test name, example T6
	 */
	public void setTestSetName(int testset) {
		SharedPreferences.Editor prefEditor;
		prefEditor = context.getSharedPreferences("userDetails",0).edit();
		prefEditor.putString("testset","T"+testset);
		prefEditor.apply();
	}
	/**
	 * @param testset test set number
	 * store set test number, example 6
	 */
	public void setTestSetNo(int testset) {
		SharedPreferences.Editor prefEditor;
		prefEditor = context.getSharedPreferences("userDetails",0).edit();
		prefEditor.putInt("testSetNo",testset);
		prefEditor.apply();
		// Keeps the name in step with the number, e.g. 6 stores 6 and "T6".
		setTestSetName(testset);
	}

    /**
     * @return false below test set 21; for test set 21 whether today is
     * before 01 Oct 2021; true otherwise
     */
    public boolean isOldTestSet() {
        SharedPreferences preferences = context.getSharedPreferences("userDetails", 0);
        // Default 0 makes an unset test set count as not old, although getTestSetNo reports 21 for
        // the same unset key.
        int testSet = preferences.getInt("testSetNo", 0);
        if (testSet < 21) return false;
        // Reached only for 21 or above, where the key is set, so the default 21 here is never
        // used.
        if (preferences.getInt("testSetNo", 21) == 21) {
            Date now = new Date();
            Date dead = null;
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            try { dead = df.parse("01-10-2021"); }
            catch (ParseException e) { e.printStackTrace(); }
            return now.before(dead);
        } else
            return true;
    }
	
	/**
	 * @param mes message to be showned to the user
	 * pops up an in-app message dialog with message text specified
	 */
	public void submit(String mes) {
        new LicenceDialogs(context).showInappMessage(mes);
	}

	/**
	 * @return returns booleam,
	 * whether it is set in shared preferences (GUI)
	 * the random questions setting
	 */
	public boolean isRandomQuestions() {
		return preferences.getBoolean("settingsRandomQuestions", true);
	}

	/**
	 * @return returns booleam,
	 * whether it is set in shared preferences (GUI)
	 * the random answers setting
	 */
	public boolean isRandomAnswers() {
		return preferences.getBoolean("settingsRandomAnswers", true);
	}


	/**
	 * @return Is it full license?
	 * @param forceCalculation check the version now
	 */	
	public boolean checkFullVersion(boolean forceCalculation) {
		Log.d("BaseUser","isFullVersion");
		String fvStr = null;
		PreferenceStore prefs = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true);
		Log.d("BaseUser","fv="+prefs.get("fv"));
		Log.d("BaseUser","licence="+getLicenceState());
		// Without forcing, an ACTIVE licence state counts as full without looking at fv.
		if (!forceCalculation) {
			if(getLicenceState().equals("ACTIVE")) return true;
		}
		// A bare "1" is rewritten as "1" plus the device UUID, binding it to this device. Any
		// other value must equal that string exactly.
		if (prefs.get("fv") == null) return false;
		else if (prefs.get("fv").equals("1")) {
			prefs.put("fv", "1" + AppUtils.getDeviceUuid(context));
			return true;
		} else {
			fvStr = "1" + AppUtils.getDeviceUuid(context);
			return prefs.get("fv").equals(fvStr);
		}
	}

    public abstract void refreshLicence();

    public abstract String getLicenceState();

    public abstract void setLicenceState(String licenceState);

    /**
     * Non-forced check, so an ACTIVE licence state alone is enough.
     */
    public boolean isFullVersion() {
        return checkFullVersion(false);
    }

    /**
     * @return "FULL" for the full version, "UNLOCK" for an active licence, otherwise "LITE"
     */
    public String getVersionType() {
        // Forces the fv check, so an ACTIVE licence alone reports "UNLOCK" rather than "FULL".
        return checkFullVersion(true) ? "FULL" : getLicenceState().equals("ACTIVE") ? "UNLOCK" : "LITE";
    }

    /**
     * @return stored online mode flag
     */
    public boolean isOnlineMode() {
        return context.getSharedPreferences("userDetails", 0).getBoolean("onlineMode", false);
    }

    public ArrayList<String> getSelectedClasses() {
        ArrayList<String> classes = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("userDetails", 0);
        String[] classesItems = context.getResources().getStringArray(R.array.classesItems);
        for (String aClassesItems : classesItems)
            if (preferences.getBoolean("class" + aClassesItems, false)) classes.add(aClassesItems);
        return classes;
    }

    public String getSelectedClassesString() {
        // Each selected class is wrapped in commas, e.g. ",B,C,". No selection gives ",".
        final StringBuilder classesString = new StringBuilder(",");
        SharedPreferences preferences = context.getSharedPreferences("userDetails", 0);
        String[] classesItems = context.getResources().getStringArray(R.array.classesItems);
        for (String aClassesItems : classesItems) {
            if (preferences.getBoolean("class" + aClassesItems, false)) {
                classesString.append(aClassesItems).append(",");
            }
        }
        return classesString.toString();
    }

    public ArrayList<Integer> getSelectedClassNumbers() {
        ArrayList<Integer> classes1 = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("userDetails", 0);
        String[] classesItems = context.getResources().getStringArray(R.array.classesItems);
        String[] classesItems2 = context.getResources().getStringArray(R.array.classesNumbers);
        // classesNumbers must hold at most 13 entries and line up by index with classesItems. Each
        // number is parsed from the second character on, so an entry like "x7" yields 7.
        Integer[] classes2 = new Integer[13];
        for (int i = 0; i < classesItems2.length; i++) classes2[i] = Integer.parseInt(classesItems2[i].substring(1));
        for (int i = 0; i < classesItems.length; i++)
            if (preferences.getBoolean("class" + classesItems[i], false)) classes1.add(classes2[i]);
        return classes1;
    }

    public String formatClassNames(String[] classesArray) {
        // An empty array returns null, while no match with the selected classes returns "".
        if (classesArray.length < 1) return null;
        ArrayList<Integer> classesArrayList = getSelectedClassNumbers();
        StringBuilder classesList = new StringBuilder(",");
        SharedPreferences preferences = context.getSharedPreferences("userDetails", 0);
        String[] classItems = context.getResources().getStringArray(R.array.classItemsDic);
        // Output follows the order of the selected classes. Each number n maps to classItemsDic[n
        // - 1], and entries must be numeric.
        for (int i = 0; i < classesArrayList.size(); i++) {
            for (String aClassesArray : classesArray) {
                if (Integer.parseInt(aClassesArray) == classesArrayList.get(i)) {
                    classesList.append(classItems[Integer.parseInt(aClassesArray) - 1]).append(",");
                }
            }
        }
        if (classesList.length() < 2) return "";
        // Strips the leading and trailing comma, then joins as "A, B und C". A single name is
        // returned alone.
        StringBuilder tmpClassesList = new StringBuilder(classesList.substring(1, classesList.length() - 1));
        String[] classesListArray = tmpClassesList.toString().split(",");
        StringBuilder classesFormattedList = new StringBuilder();
        if (classesListArray.length > 1) {
            boolean firstItem = true;
            for (int i = 0; i < classesListArray.length - 1; i++) {
                if (!firstItem) classesFormattedList.append(", ");
                classesFormattedList.append(classesListArray[i]);
                firstItem = false;
            }
            classesFormattedList.append(" und ").append(classesListArray[classesListArray.length - 1]);
        } else classesFormattedList = new StringBuilder(classesListArray[0]);
        return classesFormattedList.toString();
    }

    /**
     * @return number of classes and full names
     */
    public String getSelectedClassesText() {
        SharedPreferences preferences = context.getSharedPreferences("userDetails", 0);
        String[] classes = context.getResources().getStringArray(R.array.classesItems);
        StringBuilder classesList = new StringBuilder();
        int classesCount = 0;
        // Walking backwards and inserting at the front keeps resource order. Selecting A, B and C
        // gives "C", then "B and C", then "A, B and C", with the R.string.and text as connector.
        for (int i = classes.length - 1; i >= 0; i--) {
            if (preferences.getBoolean("class" + classes[i], false)) {
                ++classesCount;
                if (classesCount == 1) {
                    classesList.append(classes[i]);
                } else if (classesCount == 2) {
                    classesList.insert(0, " ").insert(0, context.getString(R.string.and)).insert(0, " ").insert(0, classes[i]);
                } else {
                    classesList.insert(0, ", ").insert(0, classes[i]);
                }
            }
        }
        classesSummary = classesList.toString();
        // classesCount picks the plural form. The summary is also kept in classesSummary.
        return context.getResources().getQuantityString(R.plurals.cCLASSES, classesCount, classesSummary);
    }


    public QuestionStats getStatistics(Integer group) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        ArrayList<String> classes = getSelectedClasses();
        String testset = getTestSetName();
        QuestionStats stats = new QuestionStats();
        int all = dbHelper.countAll(group, classes, testset);
        int answered = dbHelper.countAnswered(group, classes, testset);
        stats.allCount = all;
        stats.answeredCount = answered;
        stats.correctLastCount = dbHelper.countCorrectLast(group, classes, testset);
        stats.wrongLastCount = dbHelper.countWrongLast(group, classes, testset);
        stats.difficultCount = dbHelper.countDifficult(group, classes, testset);
        int unanswered = all - answered;
        // Clamped so that an answered count above the total never yields a negative value.
        stats.unansweredCount = unanswered < 0 ? 0 : unanswered;
        stats.inputQuestionsCount = dbHelper.countInputQuestions(group, classes, testset);
        stats.variationsCount = dbHelper.countVariations(group, classes, testset);
        stats.withoutImageCount = dbHelper.countWithoutImage(group, classes, testset);
        stats.withImageCount = dbHelper.countWithImage(group, classes, testset);
        stats.videosCount = dbHelper.countVideos(group, classes, testset);
        stats.updatedCount = dbHelper.countUpdated(group, classes, testset);
        return stats;
    }

    public ArrayList<Integer> getStatisticsList() {
        ArrayList<Integer> stats = new ArrayList<Integer>();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        ArrayList<String> classes = getSelectedClasses();
        String testset = getTestSetName();
        // Fixed order for group 0: correct, wrong, unanswered (clamped at 0), difficult,
        // variations, videos. Positions carry the meaning.
        stats.add(dbHelper.countCorrectLast(0, classes, testset));
        stats.add(dbHelper.countWrongLast(0, classes, testset));
        stats.add(dbHelper.countAll(0, classes, testset) - dbHelper.countAnswered(0, classes, testset) >= 0 ? dbHelper.countAll(0, classes, testset) - dbHelper.countAnswered(0, classes, testset) : 0);
        stats.add(dbHelper.countDifficult(0, classes, testset));
        stats.add(dbHelper.countVariations(0, classes, testset));
        stats.add(dbHelper.countVideos(0, classes, testset));
        return stats;
    }

    public String getLogin() {
        String login = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true).get("login");
        // Returns "" rather than null when no login is stored, including after logout.
        if (login == null) return "";
        return login;
    }

    public String getPrice() {
        SharedPreferences preferences = context.getSharedPreferences("userDetails", 0);
        // Flavor 1 keeps the price as stored; other flavors strip every "$". An unset price gives
        // "".
        if (BuildFlavor.flavor == 1)
            return preferences.getString("price", "");
        else
            return preferences.getString("price", "").replace("$", "");
    }

    public abstract void setPrice(String price);

    public String getPassword() {
        String password = new PreferenceStore(context, "userDetails", "YOUR_PREFERENCES_KEY", true).get("password");
        if (password == null) return "";
        return password;
    }

    public int getStartScreen() {
        return preferences.getInt("startScreen", 1);
    }

    /**
     * Reads name of active testset
     * @return name of active testset
     */
    public String getTestSetName() {
        // Default "T21" matches the default 21 of getTestSetNo.
        return context.getSharedPreferences("userDetails", 0).getString("testset", "T21");
    }

    /**
     * Returns label of active testset
     * @return label of active testset
     */
    public String getTestSetLabel() {
        // With no stored test set, the number reads 21 but isOldTestSet is false, so the
        // cHOME_TESTSET_OLD label is returned.
        if (isOldTestSet() && getTestSetNo()==21)
            return context.getResources().getString(R.string.cHOME_TESTSET_UNTIL);
        else if (isOldTestSet() && getTestSetNo()>21)
            return context.getResources().getString(R.string.cHOME_TESTSET_FROM);
        else if (!isOldTestSet() && getTestSetNo()==21)
            return context.getResources().getString(R.string.cHOME_TESTSET_OLD);
        return "";
    }

    /**
     * Reads number of active testset
     * @return number of active testset
     */
    public int getTestSetNo() {
        return context.getSharedPreferences("userDetails", 0).getInt("testSetNo", 21);
    }

}
