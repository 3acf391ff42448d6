/*
 * Shows the class selection screen with two menus, one for Ersterwerb and one for Erweiterung, and
 * saves each class choice as a boolean flag in the "userDetails" preferences under the key "class"
 * plus the class name. The spinner switches which menu is visible and records the mode in the
 * "ersterwerb" flag. A click on a class toggles its flag, then applyClassRules reads the class row
 * from the database and adjusts other flags, explaining each change in a dialog. Each menu's tick
 * icons are then redrawn from the stored flags. The back action is refused while no class is
 * selected.
 */
package com.jalreza.de;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalreza.de.units.AppUtils;
import com.jalreza.de.units.ChapterRow;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.InterstitialAdManager;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.NotificationType;
import com.jalreza.de.units.SettingsBinder;

import java.util.ArrayList;

/**
 * Each preference read re-fetches "userDetails" first, so the userPrefs field is only a cached
 * handle and is not a second copy of the state.
 */
public class ClassesActivity extends Activity {

	/**
	 * Keys used here: "ersterwerb" (the mode, read with a default of true), "classB", and "class"
	 * plus a class name for every menu entry; "showVideoDownloadPrompt" is written once in
	 * onCreate.
	 */
	private SharedPreferences userPrefs;
	private LicenceManager classSelection;
	private DatabaseHelper database;
	private SettingsBinder syncController;
	private LicenceChecker serviceManager;

	private LayoutInflater inflater;
	private Context activityContext = this;
	private InterstitialAdManager adManager;

	private LinearLayout ersterwerbMenu;
	private LinearLayout erweiterungMenu;
	private TextView headerText;

	private String[] classesForErsterwerb;
	private String[] classesForErweiterung;
	private String[] classesItems;

	/**
	 * Starts true, so the first spinner selection only saves the mode and shows a menu; every
	 * later selection also clears the selected classes.
	 */
	private Boolean spinnerInitialized = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("ClassesActivity", "onCreate");
		setContentView(R.layout.classes);

		inflater = LayoutInflater.from(this);
		database = DatabaseHelper.getInstance(this);
		classSelection = new LicenceManager(this);
		syncController = new SettingsBinder(this, classSelection);

		serviceManager = new LicenceChecker(this);

		// The order of this array sets the order of entries in both menus; the two arrays read
		// below only filter it.
		classesItems = getResources().getStringArray(R.array.classesItems);

		adManager = new InterstitialAdManager(this);
		adManager.initInterstitial();

		classesForErsterwerb = getResources().getStringArray(R.array.classesForErsterwerb);
		classesForErweiterung = getResources().getStringArray(R.array.classesForErweiterung);

		headerText = findViewById(R.id.classesHeader1Text);
		
		((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.classesToolbarTitle);
		
		ImageButton searchButton = findViewById(R.id.toolbarSearchButton);		
		searchButton.setVisibility(View.INVISIBLE);
		
		Button backButtonToolbar = findViewById(R.id.toolbarBackButton);
		backButtonToolbar.setOnClickListener(this::onBackButtonClicked);
		
		searchButton.setOnClickListener(this::onSearchClicked);

		/*
		 * Alles schön als Menü anzeigen
		 */
		ersterwerbMenu = findViewById(R.id.classMenuErsterwerb);
		erweiterungMenu = findViewById(R.id.classMenuErweiterung);
		// Both menus are filled before either show method runs, because those methods walk the
		// menu children to set the tick icons.
		userPrefs = getSharedPreferences("userDetails", 0);
		buildClassMenu(true);
		buildClassMenu(false);

		final Spinner spinner = findViewById(R.id.ersterwerbOderErweiterungSpinner);
		// With no stored flag the default is true, so a fresh install opens on Ersterwerb (spinner
		// position 0).
		if (userPrefs.getBoolean("ersterwerb", true)) {
			spinner.setSelection(0);
			showErsterwerbMenu();
		} else {
			spinner.setSelection(1);
			showErweiterungMenu();
		}

		// Spinner Klick -- Wechsel zwischen Ersterwerb und Erweiterung
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Taken before the loop so that every class selected in the old mode can be set to
				// false.
				ArrayList<String> userSelectedClasses = classSelection.getSelectedClassNames();
				// The editor is taken from the handle held before the field is refreshed below;
				// both point to the "userDetails" file, so the writes land in the same
				// preferences.
				SharedPreferences.Editor prefsEditor = userPrefs.edit();

				switch (position) {
				case 0:
					saveErsterwerbFlag(true);
					// A switch made by the user empties the selection, so classes chosen for one
					// mode are not carried into the other.
					if (!spinnerInitialized) {
						// Benutzer hat per Klick gewählt. Alle Klassen unselektieren.
						userPrefs = getSharedPreferences("userDetails", 0);

						try {
							for (int k = 0; k < userSelectedClasses.size(); k++) {
								prefsEditor.putBoolean("class" + userSelectedClasses.get(k), false);
							}
							prefsEditor.apply();

						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							showFormattedAlert(R.string.cRUNTIME_ALERT, ": -005");
						}
					}
					// Cleared here so the next selection counts as a user click; position 1 below
					// does the same.
					spinnerInitialized = false;
					showErsterwerbMenu();
				break;

				case 1:
					saveErsterwerbFlag(false);
					if (!spinnerInitialized) {
						// Benutzer hat per Klick gewählt. Alle Klassen unselektieren.
						userPrefs = getSharedPreferences("userDetails", 0);

						try {
							for (int k = 0; k < userSelectedClasses.size(); k++) {
								prefsEditor.putBoolean("class" + userSelectedClasses.get(k), false);
							}
							prefsEditor.apply();

						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							showFormattedAlert(R.string.cRUNTIME_ALERT, ": -006");
						}
					}
					spinnerInitialized = false;
					showErweiterungMenu();
				break;

				default:
				break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Only when the full-version check passes and no class is selected yet, a notification is
		// queued and "showVideoDownloadPrompt" is set to false.
		if (classSelection.isFullVersion(true)) {
			if (classSelection.getSelectedClasses().size() == 0) {
				((Fuhrerschein) getApplication()).getNotificationQueue().showNotification(NotificationType.HQVideosInFullVersion);

				getSharedPreferences("userDetails", 0).edit().putBoolean("showVideoDownloadPrompt", false).apply();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("ClassesActivity", "onResume");
		// The checker and the settings binder are driven from the lifecycle: resume here and pause
		// in onPause form a pair, and exitApp and stopChecking follow in onStop and onDestroy.
		serviceManager.destroyChecker();
		syncController.resume();
		adManager.preloadAd();
	}

	@Override
	public void onPause() {
		super.onPause();

		syncController.pause();
	}

	@Override
	public void onStop() {
		super.onStop();

		serviceManager.exitApp();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("ClassesActivity", "onDestroy");
		serviceManager.stopChecking();
	}

	@Override
	public void onBackPressed() {
		// The hardware back key follows the same path as the toolbar button, including the refusal
		// when no class is selected.
		onBackButtonClicked(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fuhrerschein, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.icSettings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;

		case R.id.icSearch:
			startActivity(new Intent(this, SearchActivity.class));
			return true;
		}

		// Reached only for items other than settings and search: the task moves to the background
		// and the superclass then handles the item.
		moveTaskToBack(true);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Zurück-Button geklickt.
	 */
	private void onBackButtonClicked(View view) {

		// Leaving is blocked while no class is selected; the dialog closes itself and the activity
		// stays open.
		if (classSelection.getSelectedClasses().size() == 0) {

			new AlertDialog.Builder(activityContext)
					.setMessage(R.string.cYOU_MUST_SELECT_CLASSES)
					.setPositiveButton(R.string.cOK, null)
					.show();

			return;
		}

		// On the first run the screen closes at once. Otherwise showAdOrRun gets finish as the
		// action to run, either after an ad or in place of one.
		if (AppUtils.isFirstRun(ClassesActivity.this)) {

			finish();
		} else {

			// Beim Beenden Interstitial zeigen
			adManager.showAdOrRun(ClassesActivity.this::finish);
		}
	}

	/**
	 * Suche-Button geklickt.
	 */
	private void onSearchClicked(View view) {

		startActivity(new Intent(ClassesActivity.this, SearchActivity.class));
	}

	/**
	 * Ok-Button im Fehler-Dialog geklickt.
	 */
	private void onErrorDialogOk(DialogInterface dialog, int which) {

		finish();
	}

	/**
	 * Erstelle den Klick-Listener für die Klassenauswahl-Buttons.
	 * 
	 * @param className
	 *          Der Name der Klasse.
	 * 
	 * @return Der Listener.
	 */
	private View.OnClickListener createClassClickListener(String className) {

		// Captures the class name so each menu entry reports its own class, and the click handler
		// does not need to read it back from the view tag.
		return view -> onClassItemClicked(className, view);
	}

	/**
	 * Klasse geklickt.
	 */
	private void onClassItemClicked(String className, View clickedClassView) {

		clickedClassView.findViewById(R.id.classMenuItemRightIcon);

		// Mode 0 stands for a removal, or for CE while "classB" is true; mode 1 for any other new
		// selection. applyClassRules uses it only when class B was the one clicked.
		Integer ersterwerbMode = 0;
		SharedPreferences.Editor prefsEditor;
		userPrefs = getSharedPreferences("userDetails", 0);
		prefsEditor = userPrefs.edit();

		// Toggle: a missing flag counts as unselected, so the first click on a class selects it.
		if (!userPrefs.getBoolean("class" + className, false)) {

			prefsEditor.putBoolean("class" + className, true);
			prefsEditor.apply();

			// "classB" is read with a default of true, so CE is passed with mode 0 unless B has
			// been explicitly stored as false.
			if (className.equals("CE") && userPrefs.getBoolean("classB", true)) {

				applyClassRules(className, ersterwerbMode);

			} else
				applyClassRules(className, 1);
		} else {

			prefsEditor.putBoolean("class" + className, false);
			prefsEditor.apply();

			// When C is removed while B is selected, B is set false only for the duration of
			// applyClassRules, so the CE check sees B missing. It is set true again afterwards,
			// even if the rules changed it.
			if (className.equals("C") && userPrefs.getBoolean("classB", true)) {

				prefsEditor.putBoolean("classB", false);
				prefsEditor.apply();

				applyClassRules(className, 0);

				prefsEditor.putBoolean("classB", true);
				prefsEditor.apply();

			} else
				applyClassRules(className, ersterwerbMode);
		}

		// Only the tick icons are redrawn; the menus are not rebuilt, so changes made by the rules
		// become visible here.
		if (classSelection.isErsterwerb())
			showErsterwerbMenu();
		else
			showErweiterungMenu();

	}

	/**
	 * Zeige einen Dialog mit dem übergebenen Text.
	 * 
	 * @param formatId
	 *          Die ID der Formatierungsressource.
	 * @param args
	 *          Die Argumente, die in den formatierten Text eingesetzt werden.
	 */
	private void showFormattedAlert(int formatId, Object... args) {

		// The arguments are filled into the format resource; callers pass codes such as ": -003"
		// so that each failure point shows a different text.
		String alertString = getResources().getString(formatId, args);

		showAlert(alertString);
	}

	/**
	 * Zeige einen Dialog mit dem übergebenen Text.
	 * 
	 * @param text
	 *          Der Text.
	 */
	private void showAlert(String text) {

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setMessage(text);
		// This dialog is used for runtime errors, and its OK button closes the whole activity
		// through onErrorDialogOk.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				this::onErrorDialogOk);
		alertDialog.show();
	}

	/**
	 * Speichere die zwischen Erstewerb und Erweiterung wechselnde Auswahl, ob der User Ersterwerb
	 * eingestellt hat oder nicht.
	 * 
	 * @param ersterwerbIsSelected
	 *          true - der User hat Ersterwerb eingestellt, false - der User hat Erweiterung
	 *          eingestellt.
	 */
	private void saveErsterwerbFlag(boolean ersterwerbIsSelected) {

		// The assignment refreshes the cached handle and takes an editor from it in one step.
		SharedPreferences.Editor prefsEditor = (userPrefs = getSharedPreferences("userDetails", 0)).edit();

		prefsEditor.putBoolean("ersterwerb", ersterwerbIsSelected);
		prefsEditor.apply();
	}

	/**
	 * Die Klassen für Ersterwerb anzeigen.
	 */
	private void showErsterwerbMenu() {

		int i;
		String tag;
		userPrefs = getSharedPreferences("userDetails", 0);

		for (i = 0; i < ersterwerbMenu.getChildCount(); i++) {

			// The tag of each class entry is the same string as its preference key (for example
			// "classB"), so the tag is used directly to look up the flag.
			tag = (String) ersterwerbMenu.getChildAt(i).getTag();

			// Only children whose tag contains "class" get a tick update; any other children are
			// skipped.
			if (tag.contains("class")) {

				ImageView tickIconView = (ImageView) ersterwerbMenu.getChildAt(i)
						.findViewById(R.id.classMenuItemRightIcon);

				// The flag defaults to false, so a class without a stored value shows the off
				// icon.
				if (userPrefs.getBoolean(tag, false))
					tickIconView.setImageResource(R.drawable.btn_check_buttonless_on);
				else
					tickIconView.setImageResource(R.drawable.btn_check_buttonless_off);

			}
		}

		// Exactly one of the two menus is visible at a time; showErweiterungMenu sets the reverse.
		ersterwerbMenu.setVisibility(LinearLayout.VISIBLE);
		erweiterungMenu.setVisibility(LinearLayout.GONE);

		headerText.setText(R.string.classSelectionHeaderErstewerb);

	}

	/**
	 * Baue das Menü für Klassenauswahl auf.
	 * 
	 * @param isErsterwerbMenu
	 *          true - das Menü für Ersterwerb wird gebaut, false - das Menü für Erweiterung wird
	 *          gebaut.
	 */
	private void buildClassMenu(boolean isErsterwerbMenu) {

		String[] onlyTheseClasses;
		LinearLayout targetMenuView;

		/*
		 * Wenn für Ersterwerb anzuzeigen, dann lese nur die Klassen aus den Resourcen.
		 */
		if (isErsterwerbMenu) {

			onlyTheseClasses = classesForErsterwerb;
			targetMenuView = ersterwerbMenu;
		} else {

			onlyTheseClasses = classesForErweiterung;
			targetMenuView = erweiterungMenu;
		}

		try {

			boolean isFirstItem = true;

			// Nested loop: an entry of classesItems is added only if it equals some entry of the
			// mode array. Example: classesItems {A, B, CE} with a mode array {B, CE} builds B and
			// then CE, in that order.
			for (int i = 0; i < classesItems.length; i++) {

				boolean itemIsOkay = false;

				for (int ii = 0; ii < onlyTheseClasses.length; ii++) {

					if (classesItems[i].equals(onlyTheseClasses[ii]))
						itemIsOkay = true;
				}

				if (itemIsOkay) {

					// Separators go between entries only: three entries get two separators.
					if (isFirstItem == false) {

						// Trennlinie importieren
						inflater.inflate(R.layout.menu_separator, targetMenuView);
					}

					// Inflated without a parent; it is attached to the menu with addView below.
					LinearLayout classMenuItem = (LinearLayout) inflater.inflate(R.layout.class_menu_item, null);

					@SuppressLint("DrawAllocation")
					final Drawable backgroundDrawable = getResources().getDrawable(R.drawable.list_item_background);

					classMenuItem.setBackground(backgroundDrawable);
					// The tag "class" plus the name is both the lookup key in the show methods and
					// the preference key.
					classMenuItem.setTag("class" + classesItems[i]);
					classMenuItem.setOnClickListener(createClassClickListener(classesItems[i]));

					final TextView nameView = classMenuItem.findViewById(R.id.classMenuItemText);
					final TextView descView = classMenuItem.findViewById(R.id.classMenuItemDesc);
					final ImageView classIconView = classMenuItem.findViewById(R.id.classMenuItemIcon);
					final ImageView tickIconView = (ImageView) classMenuItem
							.findViewById(R.id.classMenuItemRightIcon);

					// One database query per entry; an SQLiteException here ends the loop and is
					// handled by the second catch.
					ChapterRow classRow = database.getClassWithIncludes(classesItems[i]);

					nameView.setText(getString(R.string.uSTRINGS_SPACE_SEPARATED, classRow.getName(), classRow.getShortDesc()));
					descView.setText(classRow.getDescription());
					// The drawable name is the stored image name in lower case with its last four
					// characters removed. For example, an image value of "CE.png" gives "ce",
					// which is resolved as a drawable of this package.
					classIconView
							.setImageResource(getResources().getIdentifier(
									classRow.getImage().toLowerCase().substring(0, classRow.getImage().length() - 4),
									"drawable", getPackageName()));

					userPrefs = getSharedPreferences("userDetails", 0);
					if (userPrefs.getBoolean("class" + classesItems[i], false))
						tickIconView.setImageResource(R.drawable.btn_check_buttonless_on);
					else
						tickIconView.setImageResource(R.drawable.btn_check_buttonless_off);

					targetMenuView.addView(classMenuItem);
					isFirstItem = false;
				} // endif
			}
		} catch (IndexOutOfBoundsException e) {

			// Entries added before the failure stay in the menu; the alert's OK button then closes
			// the activity.
			e.printStackTrace();
			showFormattedAlert(R.string.cRUNTIME_ALERT, ": -003");
		} catch (SQLiteException e) {

			// handleDatabaseError runs first, and only then does the runtime alert with code -004
			// appear.
			classSelection.handleDatabaseError();
			e.printStackTrace();
			showFormattedAlert(R.string.cRUNTIME_ALERT, ": -004");
		}
	}

	/**
	 * Die Klassen für Erweiterung anzeigen.
	 */
	private void showErweiterungMenu() {

		int i;
		String tag;
		this.userPrefs = getSharedPreferences("userDetails", 0);

		for (i = 0; i < erweiterungMenu.getChildCount(); i++) {

			tag = (String) erweiterungMenu.getChildAt(i).getTag();

			if (tag.contains("class")) {

				ImageView tickIconView = (ImageView) erweiterungMenu.getChildAt(i)
						.findViewById(R.id.classMenuItemRightIcon);

				if (userPrefs.getBoolean(tag, false)){
					Log.i(tag,"true");
					tickIconView.setImageResource(R.drawable.btn_check_buttonless_on);}
				else{
					Log.i(tag,"false");
					tickIconView.setImageResource(R.drawable.btn_check_buttonless_off);
				}
			}
		}

		ersterwerbMenu.setVisibility(LinearLayout.GONE);
		erweiterungMenu.setVisibility(LinearLayout.VISIBLE);

		headerText.setText(R.string.classSelectionHeaderErweiterung);
	}

	/**
	 * Unselektiere die Klassen, die im Parameter übergeben sind.
	 * 
	 * @param classesToUnselect
	 *          Die Liste der Klassen zur Unselektierung als String, Komma-separiert.
	 */
	private void unselectClasses(String classesToUnselect) {

		try {

			String[] classArray;
			// Normalises both ", " and " und " to commas and wraps the result in commas. For
			// example, "B und C" becomes ",B,C,", which splits into "", "B" and "C". The leading
			// empty piece sets the plain key "class".
			classesToUnselect = "," + classesToUnselect.replace(", ", ",").replace(" und ", ",") + ",";
			classArray = classesToUnselect.split(",");

			SharedPreferences.Editor prefsEditor;
			userPrefs = getSharedPreferences("userDetails", 0);
			prefsEditor = userPrefs.edit();

			for (String currentClass : classArray) {

				// String.split never returns null elements, so every piece, including empty ones,
				// is written.
				if (currentClass != null)
					prefsEditor.putBoolean("class" + currentClass, false);
			}

			prefsEditor.apply();
		} catch (IndexOutOfBoundsException e) {

			e.printStackTrace();
			showFormattedAlert(R.string.cRUNTIME_ALERT, ": -007");
		}
	}

	/**
	 * Selektiere die Klassen, die im Parameter übergeben sind.
	 * 
	 * @param classesToSelect
	 *          Die Liste der Klassen zur Selektierung als String, Komma-separiert.
	 */
	private void selectClasses(String classesToSelect) {

		try {

			String[] classArray;
			// Same parsing as unselectClasses. For example, ",B,CE,C," becomes ",,B,CE,C,,", and
			// split drops the trailing empty pieces and keeps the leading ones.
			classesToSelect = "," + classesToSelect.replace(", ", ",").replace(" und ", ",") + ",";
			classArray = classesToSelect.split(",");

			SharedPreferences.Editor prefsEditor;
			userPrefs = getSharedPreferences("userDetails", 0);
			prefsEditor = userPrefs.edit();

			for (String currentClass : classArray) {

				if (currentClass != null)
					prefsEditor.putBoolean("class" + currentClass, true);
			}

			prefsEditor.apply();
		} catch (IndexOutOfBoundsException e) {

			e.printStackTrace();
			showFormattedAlert(R.string.cRUNTIME_ALERT, ": -008");
		}
	}

	/**
	 * Wende Regeln für Kombinationen von Klassen an.
	 * 
	 * @param recentlyUncheckedOrSelectedClass
	 *          Die zuletzt mit Häkchen versehene oder vom Häkchen befreite Klasse.
	 */
	private void applyClassRules(String recentlyUncheckedOrSelectedClass, Integer ersterwerbMode) {

		ChapterRow recentlySelectedClass;
		String classesStringSource;
		String classesStringDestination;

		// The class row supplies two comma lists: getCategory for the check below and
		// getIncludedMarker for the second check.
		recentlySelectedClass = database.getClassWithIncludes(recentlyUncheckedOrSelectedClass);

		userPrefs = getSharedPreferences("userDetails", 0);

		/*
		 * Ist die gewählte Klasse bereits in einer aktiven Klasse enthalten?
		 */
		if (recentlySelectedClass.getCategory().length() > 2) {

			// The first check runs only when the category string is longer than two characters. It
			// finds the selected classes that appear in the clicked class's category.
			classesStringSource = classSelection.getSelectedClassesString();
			classesStringDestination = recentlySelectedClass.getCategory();

			// Returns the matches as readable text, for example "C" or "B und C"; an empty result
			// means there is no overlap.
			String conflictingClasses = joinClassNames(classesStringSource, classesStringDestination);

			if (conflictingClasses.length() > 0) {

				// The clicked class itself is set false again, so the new selection is undone
				// while the other classes stay selected.
				unselectClasses(recentlyUncheckedOrSelectedClass);

				String alertString;
				String forChosenClass;

				// The display text of the selection decides singular or plural wording: any text
				// containing "und" lists more than one class.
				if (classSelection.getSelectedClassesDisplayText().contains("und"))
					forChosenClass = getResources().getString(R.string.cFOR_CHOSEN_PLURAL) + " ";
				else
					forChosenClass = getResources().getString(R.string.cFOR_CHOSEN) + " ";

				alertString = forChosenClass + classSelection.getSelectedClassesDisplayText();

				if (classSelection.getSelectedClassesDisplayText().contains("und"))
					alertString += " enthalten bereits ";
				else
					alertString += " enthält bereits ";

				alertString += "die Klasse " + recentlyUncheckedOrSelectedClass + ". Sie müssen die Klasse "
						+ recentlyUncheckedOrSelectedClass + " deshalb "
						+ "nicht lernen. Ihre Auswahl der Klasse " + recentlyUncheckedOrSelectedClass
						+ " wird ignoriert.";

				showMessageDialog(alertString);
			}
		}

		/*
		 * Oder: Enthält die gewählte Klasse andere aktive Klassen?
		 */
		if (recentlySelectedClass.getIncludedMarker().length() > 2) {

			// Reverse direction: the classes that the clicked class includes are matched against
			// the current selection.
			classesStringSource = recentlySelectedClass.getIncludedMarker();
			classesStringDestination = classSelection.getSelectedClassesString();

			String alertString;
			String classesDidUserSelectButAreIgnored = joinClassNames(classesStringSource,
					classesStringDestination);

			// Here the overlapping classes, not the clicked one, are removed. The same "und" test
			// then picks the wording for one or several classes.
			if (classesDidUserSelectButAreIgnored.length() > 0) {

				unselectClasses(classesDidUserSelectButAreIgnored);

				String forChosenClass;

				if (classSelection.getSelectedClassesDisplayText().contains("und"))
					forChosenClass = getResources().getString(R.string.cFOR_CHOSEN_PLURAL) + " ";
				else
					forChosenClass = getResources().getString(R.string.cFOR_CHOSEN) + " ";

				alertString = forChosenClass + classSelection.getSelectedClassesDisplayText();

				if (classSelection.getSelectedClassesDisplayText().contains("und"))
					alertString += " enthalten bereits ";
				else
					alertString += " enthält bereits ";

				// joinClassNames puts " und " before the last name only when there are two or more
				// matches, so this test separates one class from several.
				if (classesDidUserSelectButAreIgnored.contains("und")) {

					alertString += "die Klassen " + classesDidUserSelectButAreIgnored + ". Sie müssen die Klassen "
							+ classesDidUserSelectButAreIgnored + " deshalb " + "nicht lernen. Ihre Auswahl der Klassen "
							+ classesDidUserSelectButAreIgnored + " wird ignoriert.";
				} else {

					alertString += "die Klasse " + classesDidUserSelectButAreIgnored + ". Sie müssen die Klasse "
							+ classesDidUserSelectButAreIgnored + " deshalb " + "nicht lernen. Ihre Auswahl der Klasse "
							+ classesDidUserSelectButAreIgnored + " wird ignoriert.";
				}

				showMessageDialog(alertString);
			}
		}

		/*
		 * Wenn die Klasse im Ersterwerb ausgewählt wurde, müssen weitere Klassen dazugeklickt werden,
		 * um die Regel zu erfüllen.
		 */
		if (classSelection.isErsterwerb()) {

			String forChosenClass;
			String canCanNot;
			String askQuestionOrNot;

			/*
			 * Falls Klasse CE ausgewählt wurde, müssen Klasse B und C ebenfalls ausgewählt sein.
			 */
			if (classSelection.getSelectedClassesString().contains(",CE,")) {

				// The Ersterwerb rules run only in that mode. A selection holding CE is checked
				// for B and for C separately, and the rule applies if either one is missing.
				classesStringSource = classSelection.getSelectedClassesString();
				classesStringDestination = ",B,";

				String classesDidUserSelectButAreIgnored = joinClassNames(classesStringSource,
						classesStringDestination);
				String classesDidUserSelectButAreIgnored2 = joinClassNames(classSelection.getSelectedClassesString(),
						",C,");

				// An empty join result means the class was not found in the selection.
				if ((classesDidUserSelectButAreIgnored.length() <= 0)
						|| (classesDidUserSelectButAreIgnored2.length() <= 0)) {

					if (classSelection.getSelectedClassesDisplayText().contains("und")) {

						forChosenClass = getResources().getString(R.string.cFOR_CHOSEN_PLURAL) + " "
								+ classSelection.getSelectedClassesDisplayText() + " ";
						canCanNot = "können ";
					} else {

						forChosenClass = getResources().getString(R.string.cFOR_CHOSEN) + " "
								+ classSelection.getSelectedClassesDisplayText() + " ";
						canCanNot = "kann ";
					}

					// The branches are tried in order: the first group covers a click on B and
					// uses the mode; the later ones only look at which of B and C is missing. The
					// case where B and C are both present ends with an empty text.
					askQuestionOrNot = "";
					if (recentlyUncheckedOrSelectedClass.equals("B")
							&& (ersterwerbMode == 0)
							&& classSelection.getSelectedClassesString().contains(",C,")) {
						askQuestionOrNot = "im Ersterwerb nur zusammen mit der Klasse B gemacht werden.";
					} else if (recentlyUncheckedOrSelectedClass.equals("B")
							&& (ersterwerbMode == 0)
							&& !classSelection.getSelectedClassesString().contains(",C,")) {
						askQuestionOrNot = "im Ersterwerb nur zusammen mit den Klassen B und C gemacht werden.";
					} else if (recentlyUncheckedOrSelectedClass.equals("B")
							&& (ersterwerbMode == 1)
							&& !classSelection.getSelectedClassesString().contains(",C,")) {
						askQuestionOrNot = "im Ersterwerb nur zusammen mit der Klasse C gemacht werden.";
					} else if ((classSelection.getSelectedClassesString().contains(",C,") == false)
							&& (classSelection.getSelectedClassesString().contains(",B,") == false)) {
						askQuestionOrNot = "im Ersterwerb nur zusammen mit den Klassen B und C gemacht werden.";
					} else if (classSelection.getSelectedClassesString().contains(",B,") == false) {
						askQuestionOrNot = "im Ersterwerb nur zusammen mit der Klasse B gemacht werden.";
					} else if (classSelection.getSelectedClassesString().contains(",C,")) {
						askQuestionOrNot = "";
					} else {
						askQuestionOrNot = "im Ersterwerb nur zusammen mit der Klasse C gemacht werden.";
					}

					// Removing B while CE is selected clears every class in the list, since CE
					// cannot stay without B. In every other case B, CE and C are all switched on.
					if (recentlyUncheckedOrSelectedClass.equals("B")
							&& (ersterwerbMode == 0)) {

						unselectClasses(",A,A1,B,C,C1,D,D1,CE,S,M,L,Mofa,T,");
					} else
						selectClasses(",B,CE,C,");

					// The message is put together as the display text, then "kann" or "können",
					// then the rule sentence.
					askQuestionOrNot = forChosenClass + canCanNot + askQuestionOrNot;

					showMessageDialog(askQuestionOrNot);
				}

				/*
				 * Falls Klasse C, C1, D1 oder D ausgewählt ist, dann auch Klasse B.
				 */
			} else if (((classSelection.getSelectedClassesString().contains(",C,"))
					|| (classSelection.getSelectedClassesString().contains(",C1,"))
					|| (classSelection.getSelectedClassesString().contains(",D1,"))
					|| (classSelection.getSelectedClassesString().contains(",D")))) {

				// The check ",D" has no closing comma, so it matches any selected entry that
				// starts with D, for example D or D1.
				classesStringSource = classSelection.getSelectedClassesString();
				classesStringDestination = ",B,";

				String classesDidUserSelectButAreIgnored = joinClassNames(classesStringSource,
						classesStringDestination);

				// Runs only when B is missing from the selection.
				if (classesDidUserSelectButAreIgnored.length() <= 0) {

					if (classSelection.getSelectedClassesDisplayText().contains("und")) {

						forChosenClass = getResources().getString(R.string.cFOR_CHOSEN_PLURAL) + " "
								+ classSelection.getSelectedClassesDisplayText() + " ";
						canCanNot = "können ";
						askQuestionOrNot = "im Ersterwerb nur zusammen mit Klasse B gemacht werden.";
					} else {

						forChosenClass = getResources().getString(R.string.cFOR_CHOSEN) + " "
								+ classSelection.getSelectedClassesDisplayText() + " ";
						canCanNot = "kann ";
						askQuestionOrNot = "im Ersterwerb nur zusammen mit Klasse B gemacht werden.";
					}

					// As in the CE branch: removing B clears the whole list, and otherwise only B
					// is added back.
					if (recentlyUncheckedOrSelectedClass.equals("B")
							&& (ersterwerbMode == 0)) {

						unselectClasses(",A,A1,B,C,C1,D,D1,CE,S,M,L,Mofa,T,");
					} else
						selectClasses(",B,");

					askQuestionOrNot = forChosenClass + canCanNot + askQuestionOrNot;

					showMessageDialog(askQuestionOrNot);
				}
			}
		}
	}

	/**
	 * Zeige einen Informations-Dialog mit dem übergebenen Text.
	 * 
	 * @param text
	 *          Der Text.
	 */
	private void showMessageDialog(String text) {

		AlertDialog alertDialog = new AlertDialog.Builder(ClassesActivity.this).create();

		alertDialog.setMessage(text);
		// Unlike showAlert, OK only closes this dialog, and the screen stays open.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				(dialogInterface, which) -> dialogInterface.dismiss());
		alertDialog.show();
	}

	/**
	 * Klassenauswahl-Strings kombinieren.
	 * 
	 * @param sourceString
	 *          Nach allen Elementen in diesem String wird gesucht.
	 * @param searchString
	 *          Dieser String wird durchsucht.
	 * 
	 * @return Die gefundenen Elemente, mit ", " und " und " verbunden.
	 */
	private String joinClassNames(String sourceString, String searchString) {

		String seperator = ",";
		String separatorWithBlank = ", ";
		String resultString;

		try {

			String[] stringArray;

			resultString = "";
			// Splitting ",B,C," gives "", "B" and "C"; an empty piece matches only if the search
			// string contains ",,".
			stringArray = sourceString.split(seperator);
			ArrayList<String> joinClassesMatch = new ArrayList<>();

			/*
			 * Suche alle aus der SourceString Fragmente, die in SearchString gefunden werden.
			 */
			for (int i = 0; i < stringArray.length; i++) {

				// Each piece must appear wrapped in commas, so "C" does not match inside ",CE,".
				// For example, source ",B,C," against ",B,CE,C," collects B and C.
				if (searchString.contains(seperator + stringArray[i] + seperator)
						&& (stringArray[i] != null)) {

					joinClassesMatch.add(stringArray[i]);
				}
			}

			// One match is returned as is; no match leaves the empty string.
			if (joinClassesMatch.size() == 1)
				resultString = joinClassesMatch.get(0);
			else if (joinClassesMatch.size() > 1) {

				resultString = joinClassesMatch.get(0);

				// The middle entries are joined with ", " and the last with " und ". For example,
				// A, B and C give "A, B und C", and two matches give "B und C".
				for (int i = 1; i < (joinClassesMatch.size() - 1); i++) {

					resultString += separatorWithBlank;
					resultString += joinClassesMatch.get(i);
				}

				resultString += " und ";
				resultString += joinClassesMatch.get(joinClassesMatch.size() - 1);
			}
		} catch (IndexOutOfBoundsException e) {

			// On this failure the method returns an empty string, so callers act as if nothing
			// matched, and the alert closes the activity when confirmed.
			e.printStackTrace();
			resultString = "";
			showFormattedAlert(R.string.cRUNTIME_ALERT, ": -002");
		}

		return resultString;
	}

}
