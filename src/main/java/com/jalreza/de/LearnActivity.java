/*
 * Builds one of three scrolling learning screens, chosen in onCreate from the intent extras. The
 * first is a top menu: the learn menu plus two catalog menus. The second is a theory list grouped
 * by class. The third is a single catalog or theory item followed by its learn menu. Each onStart
 * runs a StatsLoader whose result replaces progressStats, refreshes the progress rows, rebinds the
 * learn-menu clicks (which capture counts) and stores totals in RateReminder. Catalog and theory
 * rows start a new LearnActivity with a "catalog" or "theorie" extra, and learn-menu rows open
 * QuestionActivity or MostWrongActivity. The shared fields selectedIndex, theorieMode, theorieOnly
 * and progressStats steer both view building and click binding.
 */
package com.jalreza.de;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalreza.de.units.AdBannerLoader;
import com.jalreza.de.units.AdBase;
import com.jalreza.de.units.AppUtils;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.InfoEntry;
import com.jalreza.de.units.InterstitialAdManager;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.RateReminder;
import com.jalreza.de.units.SettingsBinder;
import com.jalreza.de.units.stats.QuestionStats;
import com.jalreza.de.units.stats.StatsLoader;

import java.util.ArrayList;

public class LearnActivity extends Activity {

	/**
	 * Driven from the lifecycle: onResume calls destroyChecker, onStop calls exitApp and onDestroy
	 * calls stopChecking.
	 */
	private LicenceChecker lifecycleTracker;
	/**
	 * Paused in onPause and resumed in onResume, in step with the activity.
	 */
	private SettingsBinder statusSync;
	private Context context = LearnActivity.this;

	private LicenceManager dataStore;
	/**
	 * Read by createLearnMenu while building rows and by updateProgress; replaced by each
	 * StatsLoader result.
	 */
	private QuestionStats progressStats;
	private DatabaseHelper questionDatabase;

	/**
	 * 0 for the top menu; otherwise the catalog id (catalog * 10 + topic, e.g. 13) or the theory
	 * id taken from the extras.
	 */
	private int selectedIndex = 0;
	private boolean theorieMode = false;
	/**
	 * True only for the theory list screen, which builds no learnMenu, so click binding must be
	 * skipped for it.
	 */
	private boolean theorieOnly = false;

	private LayoutInflater inflater;
	private InterstitialAdManager adManager;

	private LinearLayout mainContainer;

	private LinearLayout catalogHeader;
	private LinearLayout catalog1Header;
	private LinearLayout catalog2Header;

	private String[] catalog1Texts;
	private String[] catalog2Texts;
	private String[] catalog1IconTexts;
	private String[] catalog2IconTexts;
	/**
	 * The last entry is the most-wrong row, which exists only when the menu is built for index 0.
	 */
	private String[] learnMenuTexts;

	/**
	 * Indexed in parallel with learnMenuTexts to pick each learn-menu row's icon.
	 */
	private TypedArray learnMenuIcons;
	/**
	 * Rebuilt by createLearnMenu; bindMenuClicks and updateProgress find its rows by the tag
	 * "item" + i.
	 */
	private LinearLayout learnMenu;

	private LinearLayout theorieHeader;

	/**
	 * The collapsible header and WebView added only when showItem shows a theory entry.
	 */
	private RelativeLayout theorieDescription;
	private WebView descriptionView;
	private ImageView theorieIcon;
	private TextView theorieIconText;
	private TextView headerText;
	private ImageView expandIcon;

	/**
	 * Listener target for StatsLoader; updateProgress must follow, because the row texts and the
	 * captured click counts depend on the stats.
	 */
	private void onStatsLoaded(QuestionStats stats) {
		this.progressStats = stats;
		this.updateProgress();
	}

	/**
	 * Visibility alone holds the expanded state, so the indicator icon is switched in the same
	 * branch to keep it in step.
	 */
	private void toggleDescription() {
		if (this.descriptionView.getVisibility() == View.VISIBLE) {
			this.descriptionView.setVisibility(View.GONE);
			this.expandIcon.setImageResource(R.drawable.dindicator);
		} else {
			this.descriptionView.setVisibility(View.VISIBLE);
			this.expandIcon.setImageResource(R.drawable.uindicator);
		}
	}

	/**
	 * count is captured when the listener is made, so listeners must be rebuilt after new stats
	 * arrive; updateProgress does that through bindMenuClicks.
	 */
	private OnClickListener createQuestionListener(final int catalog, final int type, final int count) {
		return view -> openQuestion(count, catalog, type, view);
	}

	private void openMostWrong(View view) {
		Intent intent = new Intent(this, MostWrongActivity.class);
		startActivity(intent);
	}

	/**
	 * The order matters: setContentView comes before any findViewById, and progressStats is set
	 * before buildMenu or showItem, because createLearnMenu reads it. Extras pick the screen:
	 * "theorie" equal to 0 gives the theory list, a nonzero "theorie" gives one theory item,
	 * "catalog" (e.g. 13) gives showItem(13), and no extras give the top menu.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.resetFontScale(this);
		this.adManager = new InterstitialAdManager(LearnActivity.this);
		this.adManager.initInterstitial();
		LearnActivity.this.setContentView(R.layout.learn);

		this.inflater = LayoutInflater.from(this);

		this.dataStore = new LicenceManager(this);
		this.statusSync = new SettingsBinder(this, this.dataStore);

		// selectedIndex is still 0 at this point, so these first stats are those for index 0 until
		// the loader started in onStart delivers stats for the real index.
		this.progressStats = dataStore.getStats(this.selectedIndex);
		this.questionDatabase = DatabaseHelper.getInstance(this);
		this.lifecycleTracker = new LicenceChecker(this);

		this.learnMenuTexts = getResources().getStringArray(R.array.learnMenuTexts);
		this.learnMenuIcons = getResources().obtainTypedArray(R.array.learnMenuIconsRes);
		this.catalog1Texts = getResources().getStringArray(R.array.catalog1Texts);
		this.catalog1IconTexts = getResources().getStringArray(R.array.catalog1IconTexts);

		this.catalog2Texts = getResources().getStringArray(R.array.catalog2Texts);
		this.catalog2IconTexts = getResources().getStringArray(R.array.catalog2IconTexts);

		this.mainContainer = this.findViewById(R.id.learnContainer);

		// Inflated with attachToRoot false so that buildMenu or showItem can add them later in the
		// order each screen needs.
		this.catalogHeader = (LinearLayout) this.inflater.inflate(R.layout.text_header, this.mainContainer, false);
		this.catalog1Header = (LinearLayout) this.inflater.inflate(R.layout.text_header, mainContainer, false);
		this.catalog2Header = (LinearLayout) this.inflater.inflate(R.layout.text_header, mainContainer, false);

		((TextView) this.catalogHeader.findViewById(R.id.textHeader)).setText(getString(R.string.cTWO_STRINGS, dataStore.getHeaderTitle(), dataStore.getHeaderSubtitle()));
		((TextView) this.catalog1Header.findViewById(R.id.textHeader)).setText(getResources().getString(R.string.catalog1Title));
		((TextView) this.catalog2Header.findViewById(R.id.textHeader)).setText(getResources().getString(R.string.catalog2Title));

		this.theorieHeader = (LinearLayout) this.inflater.inflate(R.layout.text_header, this.mainContainer, false);
		((TextView) this.theorieHeader.findViewById(R.id.textHeader)).setText(getResources().getString(R.string.theorie1Title));

		this.theorieDescription = (RelativeLayout) this.inflater.inflate(R.layout.theorie_description_webview, this.mainContainer, false);
		this.descriptionView = this.theorieDescription.findViewById(R.id.tvExpandableDescriptionHolder);

		LinearLayout theoriePart = this.theorieDescription.findViewById(R.id.theorie_description_header);
		this.theorieIcon = theoriePart.findViewById(R.id.theorie_item_icon);
		this.theorieIconText = theoriePart.findViewById(R.id.theorie_item_icon_text);

		this.headerText = theoriePart.findViewById(R.id.theorie_header_text);
		this.expandIcon = theoriePart.findViewById(R.id.theorie_expand_button_icon);

		// Both a click on the header area and a finished touch on the WebView toggle the
		// description.
		this.theorieDescription.setOnClickListener(view -> onDescriptionClick(view));
		this.descriptionView.setVerticalScrollBarEnabled(false);
		this.descriptionView.setHorizontalScrollBarEnabled(false);
		// The listener returns true, so the WebView consumes every touch itself and gets no
		// default touch handling.
		this.descriptionView.setOnTouchListener((view, event) -> onDescriptionTouch(view, event));

		Button backButton = findViewById(R.id.toolbarBackButton);
		ImageButton searchButton = findViewById(R.id.toolbarSearchButton);

		backButton.setOnClickListener(view -> onBackClick(view));
		searchButton.setOnClickListener(view -> onSearchClick(view));

		Bundle extras = getIntent().getExtras();

		// Reset here so that any path without a usable extra keeps the top-menu index 0.
		this.selectedIndex = 0;
		if (extras != null && (extras.containsKey("theorie") || extras.containsKey("catalog"))) {
			// getInt with default 0 means a "theorie" key holding 0 is read as a request for the
			// full theory list rather than an item.
			if (extras.containsKey("theorie") && extras.getInt("theorie", 0) == 0) {
				this.theorieOnly = true;
				this.theorieMode = true;
				buildMenu();
			} else if (extras.containsKey("theorie")) {
				this.theorieMode = true;
				this.selectedIndex = extras.getInt("theorie", 0);
				showItem(this.selectedIndex);
			} else {
				this.selectedIndex = extras.getInt("catalog", 0);
				showItem(this.selectedIndex);
			}
		} else {
			buildMenu();
		}

		// The theory list never calls createLearnMenu, so learnMenu would be null for it; every
		// other path has built the learn menu by now.
		if (!theorieOnly) {
			bindMenuClicks(this.selectedIndex);
		}
	}

	private void onBackClick(View view) {
		// finish runs as the callback passed to showAdOrRun, so the activity closes only after that
		// call hands control back.
		this.adManager.showAdOrRun(this::finish);
	}

	private void onSearchClick(View view) {
		Intent intent = new Intent(this.context, SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Only ACTION_UP toggles, so a tap toggles once rather than once for its down event and again
	 * for its up event.
	 */
	private boolean onDescriptionTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			this.toggleDescription();
		}

		return true;
	}

	private void onDescriptionClick(View view) {
		this.toggleDescription();
	}

	@Override
	public void onStart() {
		// A fresh loader on every start refreshes counts after returning from QuestionActivity; it
		// uses the current filters and mode for selectedIndex.
		StatsLoader statsLoader = new StatsLoader(this.questionDatabase, this.selectedIndex, this.dataStore.getPrimaryFilter(), this.dataStore.getSecondaryFilter(), this.theorieMode);

		statsLoader.setListener(result -> LearnActivity.this.onStatsLoaded(result));
		statsLoader.execute();

		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		this.lifecycleTracker.exitApp();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.statusSync.pause();
	}

	/**
	 * destroyChecker runs before super.onResume, and preloadAd readies an ad that a later back
	 * press may show through showAdOrRun.
	 */
	@Override
	public void onResume() {
		this.lifecycleTracker.destroyChecker();
		super.onResume();
		this.statusSync.resume();
		this.adManager.preloadAd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.lifecycleTracker.stopChecking();
	}

	/**
	 * count is the row's count captured at bind time; zero (or less) shows a message instead.
	 * catalog is the screen's index and type is the learn-menu row index.
	 */
	private void openQuestion(int count, int catalog, int type, View source) {

		if (count > 0) {
			Intent intent = new Intent(this, QuestionActivity.class);
			intent.putExtra("catalog", catalog);
			intent.putExtra("type", type);
			intent.putExtra("theorie", this.theorieMode);
			startActivity(intent);
		} else {
			new AlertDialog.Builder(this.context).setMessage(R.string.cNO_QUESTION_FOUND).setPositiveButton(R.string.cOK, null).show();
		}
	}

	/**
	 * Hardware back follows the same ad-then-finish path as the toolbar back button.
	 */
	@Override
	public void onBackPressed() {
		adManager.showAdOrRun(this::finish);
	}

	/**
	 * Mirrors createLearnMenu's skip rule: the last row exists only when index is 0 and then opens
	 * MostWrongActivity. For example, with five texts and index 13, rows 0 to 3 get question
	 * listeners and row 4, which was never created, is skipped.
	 */
	private void bindMenuClicks(int index) {
		LinearLayout menuItem;
		for (int i = 0; i < this.learnMenuTexts.length; i++) {
			menuItem = (LinearLayout) this.learnMenu.findViewWithTag("item" + i);
			if (i != this.learnMenuTexts.length - 1 || index == 0) {
				if (i == this.learnMenuTexts.length - 1) {
					menuItem.setOnClickListener(view -> openMostWrong(view));
				} else {
					// Falls back to stored stats when no loaded stats exist, because getCount is
					// called on the next line.
					if (this.progressStats == null) {
						this.progressStats = this.dataStore.getStats(index);
					}
					menuItem.setOnClickListener(createQuestionListener(index, i, this.progressStats.getCount(i)));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fuhrerschein, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.icSearch:
				startActivity(new Intent(this, SearchActivity.class));
				return true;
			case R.id.icSettings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			default:
				// Any other item, including the home button, sends the whole task to the
				// background before the default handling runs.
				moveTaskToBack(true);
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rows are searched from the content root. The try catches a null row, for example on the
	 * theory list, which has no learn menu.
	 */
	private void updateProgress() {
		for (int i = 0; i < this.learnMenuTexts.length; i++) {
			LinearLayout menuItem = findViewById(android.R.id.content).findViewWithTag("item" + i);
			if (i != this.learnMenuTexts.length - 1 || this.selectedIndex == 0) {
				try {
					ProgressBar progressBar = menuItem.findViewById(R.id.learnMenuItemProgressBar);
					TextView percentText = menuItem.findViewById(R.id.learnMenuItemPercent);
					TextView countText = menuItem.findViewById(R.id.learnMenuItemCount);

					// The most-wrong row had its count view removed in createLearnMenu, so a null
					// here skips it.
					if (countText != null) {
						// Float division rounds to the nearest percent: 2 of 3 gives 66.67, which
						// becomes 67, while createLearnMenu's integer division shows 66 for the
						// same numbers. This float division does not throw when allCount is 0.
						int percent = Math.round((float) this.progressStats.getCount(i) * 100 / (float) this.progressStats.allCount);
						countText.setText(getString(R.string.uINT_IN_BRACKETS_ROUND, this.progressStats.getCount(i)));
						percentText.setText(getString(R.string.uINT_PERCENT, percent));
						progressBar.setProgress(percent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The rebind is needed because the listeners hold the old counts.
		if (!this.theorieOnly) {
			bindMenuClicks(this.selectedIndex);
		}
		this.saveProgress();
	}

	/**
	 * Copies the overall totals of the current stats into RateReminder.
	 */
	private void saveProgress() {
		RateReminder.setQuestionsAll(context, this.progressStats.allCount);
		RateReminder.setQuestionsDone(context, this.progressStats.answeredCount);
		RateReminder.setQuestionsRight(context, this.progressStats.correctLastCount);
	}

	/**
	 * Used for the top menu (learn menu built with id 0, so the most-wrong row shows) and for the
	 * theory list. The addView order is the on-screen order.
	 */
	private void buildMenu() {
		if (!this.theorieMode) {
			this.mainContainer.addView(this.catalogHeader); // Adds the catalog header
			this.createLearnMenu(0); // Creates the learn menu
			this.mainContainer.addView(this.learnMenu); // Adds the learn menu
		}

		if (this.theorieMode) {
			this.mainContainer.addView(this.theorieHeader); // Adds the theorie title
			this.mainContainer.addView(this.createTheorieMenu(1)); // Creates theorieMenu with red theorieItems
			this.mainContainer.addView(this.createTheorieMenu(2)); // Creates theorieMenu with yellow theorieItems
		} else {
			this.mainContainer.addView(this.catalog1Header); // Adds the catalog 1 header
			this.mainContainer.addView(this.createCatalogMenu(1)); // Creates menu for catalog1
			this.mainContainer.addView(this.catalog2Header); // Adds the catalog 2 header
			this.mainContainer.addView(this.createCatalogMenu(2)); // Creates menu for catalog 2
		}

		// Passing the root without attachToRoot false adds the spacer straight to mainContainer.
		this.inflater.inflate(R.layout.space, this.mainContainer); // Adds space before the ad

		// Adds the ad
		if (AdBase.adsEnabled(LearnActivity.this)) {
			LinearLayout adContainer = this.findViewById(R.id.adContainer);
			AdBannerLoader.loadBanner(this, adContainer);
		}

		((TextView) this.findViewById(R.id.toolbarTitle)).setText(this.theorieMode ? getResources().getString(R.string.mainMenuTheorieText) : getResources().getString(R.string.learnTitle)); // Set title
	}

	/**
	 * For a theory entry that the database does not return, the screen falls back to the catalog
	 * header. The learn menu is built with a nonzero id, so it never shows the most-wrong row.
	 */
	private void showItem(int id) {
		String description = this.theorieMode ? this.questionDatabase.getTheoryContent(id) : "";

		InfoEntry theorieItem = this.theorieMode ? this.questionDatabase.getTheory(id) : null;
		LinearLayout space1;
		LinearLayout space2;

		if (this.theorieMode && theorieItem != null) {
			space1 = (LinearLayout) this.inflater.inflate(R.layout.space, this.mainContainer, false);
			space2 = (LinearLayout) this.inflater.inflate(R.layout.space, this.mainContainer, false);

			if (theorieItem.isForAll())
				theorieIcon.setImageResource(R.drawable.theorie_icon_red);
			else
				theorieIcon.setImageResource(R.drawable.theorie_icon_yellow);
			theorieIconText.setText(getString(R.string.uJUST_INT, theorieItem.getTopic()));
			headerText.setText(theorieItem.getTitle());
			// The HTML content from the database is shown inside the collapsible description.
			descriptionView.loadData(description, "text/html; charset=utf-8", "utf-8");

			this.mainContainer.addView(space1);
			this.mainContainer.addView(theorieDescription);
			this.mainContainer.addView(space2);
		} else {
			this.mainContainer.addView(this.catalogHeader);
		}

		this.createLearnMenu(id);
		this.mainContainer.addView(this.learnMenu);
		this.inflater.inflate(R.layout.space, this.mainContainer);

		// Adds the ad
		if (AdBase.adsEnabled(LearnActivity.this)) {
			LinearLayout adContainer = this.findViewById(R.id.adContainer);
			AdBannerLoader.loadBanner(this, adContainer);
		}

		TextView title = this.findViewById(R.id.toolbarTitle);
		String titleText;

		if (this.theorieMode) {
			titleText = getString(R.string.mainMenuTheorieText);
		} else {
			// A catalog id packs catalog and topic: id 13 gives catalog 1 and topic 3, so the
			// title is "1.3 " followed by catalog1Texts[2]. Any catalog other than 1 takes its
			// texts from catalog2Texts.
			int catalog = id / 10;

			if (catalog == 1) {
				int topic = id % 10;

				titleText = catalog + "." + topic + " " + this.catalog1Texts[topic - 1];
			} else {
				int topic = id % 10;

				titleText = catalog + "." + topic + " " + this.catalog2Texts[topic - 1];
			}
		}

		title.setText(titleText);
		title.setFocusable(true);
		title.requestFocus();
		title.setSelected(true);
	}

	/**
	 * Each usable row opens catalog id catalog_id * 10 + i + 1; for catalog 2 and i = 0 that is
	 * 21. The name is built by string concatenation from left to right: for catalog 1 and i = 3,
	 * "10" + "3" + "0" gives "1030".
	 */
	private LinearLayout createCatalogMenu(int catalog_id) {
		LinearLayout menu = (LinearLayout) this.inflater.inflate(R.layout.menu_container, this.mainContainer, false);
		LinearLayout menuItem;
		String[] texts, iconTexts;

		if (catalog_id == 1) {
			texts = this.catalog1Texts;
			iconTexts = this.catalog1IconTexts;
		} else {
			texts = this.catalog2Texts;
			iconTexts = this.catalog2IconTexts;
		}

		for (int i = 0; i < texts.length; i++) { // For each text in the menu
			menuItem = (LinearLayout) this.inflater.inflate(R.layout.catalog_menu_item, menu, false); // Inflates the menu item
			menuItem.setTag("item" + i); // Gives tag to the menu item

			// Checks if the menu item is used
			if (texts[i].equals("(nicht belegt)")) { // If the text of the menu item is especially 'nicht belegt'
				((TextView) menuItem.findViewById(R.id.catalogMenuItemText)).setTextColor(getResources().getColor(R.color.lightGreyText));
				((ImageView) menuItem.findViewById(R.id.catalogMenuItemRightIcon)).setImageDrawable(null); // Sets the icon to null (removes it)
			} else { // If the text of the menu item is different
				menuItem.setOnClickListener(createCatalogClick(catalog_id * 10 + i + 1, "" + catalog_id * 10 + i + "0"));

			}

			// Sets the backgrounds based on position of the menu items
			// Checks if item is first
			if (i == 0) {
				menuItem.setBackgroundResource(R.drawable.list_item_background_first); // Sets the backgroundColor to other color

				// Checks if item is last
			} else if (i == this.learnMenuTexts.length - 1) {
				menuItem.setBackgroundResource(R.drawable.list_item_background_last); // Sets the backgroundColor to other color

				// Checks if item is in the middle
			} else {
				menuItem.setBackgroundResource(R.drawable.list_item_background);
			}

			((TextView) menuItem.findViewById(R.id.catalogMenuItemText)).setText(texts[i]); // Adds the text to the item
			ImageView itemIconView = menuItem.findViewById(R.id.catalogMenuItemIcon);
			TextView itemIconText = menuItem.findViewById(R.id.catalogMenuItemIconText);

			if (catalog_id == 1)
				itemIconView.setImageResource(R.drawable.catalog_icon_green);
			else
				itemIconView.setImageResource(R.drawable.catalog_icon_violet);

			itemIconText.setText(iconTexts[i]); // Adds icon text to the icon

			menuItem.setPadding(12, 14, 12, 14);
			menu.addView(menuItem); // Adds the item to the menu

			// Checks if it is not last item
			if (i < texts.length - 1) {
				this.inflater.inflate(R.layout.menu_separator, menu); // Adds the separator
			}
		}

		return menu;
	}

	/**
	 * Rows are tagged "item" + i for later lookup. The last row exists only when id is 0;
	 * otherwise the second-to-last row takes the last-row background. With five texts and id 13,
	 * rows 0 to 3 are built, with separators after rows 0, 1 and 2.
	 */
	private void createLearnMenu(int id) {
		this.learnMenu = (LinearLayout) this.inflater.inflate(R.layout.menu_container, this.mainContainer, false);
		LinearLayout menuItem;

		for (int i = 0; i < this.learnMenuTexts.length; i++) { // For each text in the menu
			menuItem = (LinearLayout) this.inflater.inflate(R.layout.learn_menu_item, this.learnMenu, false); // Inflate menu item
			menuItem.setTag("item" + i); // Give menu item a tag
			if (i != this.learnMenuTexts.length - 1 || id == 0) {
				// Sets the backgroundColor of the row based on position
				// Checks if item is first
				if (i == 0) {
					menuItem.setBackgroundResource(R.drawable.list_item_background_first); // Sets the backgroundColor to other color

					// Check if item is last
				} else if ((i == this.learnMenuTexts.length - 1 && id == 0) || (i == this.learnMenuTexts.length - 2 && id != 0)) {
					menuItem.setBackgroundResource(R.drawable.list_item_background_last); // Sets the backgroundColor to other color

					// Item is in the middle
				} else {
					menuItem.setBackgroundResource(R.drawable.list_item_background);
				}

				ImageView itemIcon = menuItem.findViewById(R.id.learnMenuItemIcon);
				TextView itemText = menuItem.findViewById(R.id.learnMenuItemText);
				ProgressBar itemProgressBar = menuItem.findViewById(R.id.learnMenuItemProgressBar);
				TextView itemPercent = menuItem.findViewById(R.id.learnMenuItemPercent);
				TextView itemCountText = menuItem.findViewById(R.id.learnMenuItemCount);

				itemIcon.setImageResource(this.learnMenuIcons.getResourceId(i, -1)); // Adds icon to the item
				itemText.setText(this.learnMenuTexts[i]); // Adds text to the item
				// Reads progressStats, which onCreate must have set before any menu is built.
				itemCountText.setText(getString(R.string.uINT_IN_BRACKETS_ROUND, this.progressStats.getCount(i))); // Adds (X) text to the item
				int percentVar = 0;

				try {
					// Integer division truncates; if allCount is 0 the ArithmeticException is
					// caught and the item keeps 0 %.
					percentVar = this.progressStats.getCount(i) * 100 / this.progressStats.allCount;
				} catch (Exception ignored) {
				}

				itemPercent.setText(getString(R.string.uINT_PERCENT, percentVar));
				itemProgressBar.setProgress(percentVar);

				// The most-wrong row keeps only its icon and text; this is why updateProgress
				// finds no count view for it.
				if (i == this.learnMenuTexts.length - 1) {
					menuItem.removeView(itemCountText);
					menuItem.removeView(itemProgressBar);
					menuItem.removeView(itemPercent);

					itemPercent.setText("");
				}

				menuItem.setPadding(12, 12, 12, 12);
				this.learnMenu.addView(menuItem); // Adds item to the menu

				if (i < this.learnMenuTexts.length - 2 && id != 0) {
					this.inflater.inflate(R.layout.menu_separator, this.learnMenu); // Adds the seperator
				} else if (i < this.learnMenuTexts.length - 1 && id == 0) {
					this.inflater.inflate(R.layout.menu_separator, this.learnMenu); // Adds the separator
				}
			}
		}
	}

	/**
	 * Captures the id and name so that each row opens its own catalog.
	 */
	private OnClickListener createCatalogClick(int categoryId, String name) {
		return view -> openCatalog(categoryId, name, view);
	}

	private OnClickListener createTheorieClick(final int currentId) {
		return view -> openTheorieItem(currentId, view);
	}

	/**
	 * theorieId 1 collects, in database order, the entries that apply to any of the stored class
	 * ids (red icons). theorieId 2 collects entries not meant for all, class by class in class-id
	 * order (yellow icons). An entry with topic 1 starts a new group container, and rows continue
	 * in the current container until the next one.
	 */
	private LinearLayout createTheorieMenu(int theorieId) {
		ArrayList<InfoEntry> allTheories = questionDatabase.getAllTheories();
		ArrayList<InfoEntry> theorieItems = new ArrayList<InfoEntry>();
		int i = 0;
		LinearLayout menu = (LinearLayout) this.inflater.inflate(R.layout.menu_outer_container, this.mainContainer, false);
		LinearLayout theorieMenu = (LinearLayout) this.inflater.inflate(R.layout.menu_container, menu, false);

		if (theorieId == 1)
			for (InfoEntry theorieItemIt : allTheories) {
				if (theorieItemIt.appliesToAny(this.dataStore.getClassIds())) {
					theorieItems.add(theorieItemIt);
				}
			}
		else if (theorieId == 2)
			for (int classId : this.dataStore.getClassIds()) {
				for (InfoEntry theorieItemIt : allTheories) {
					// An entry listed under several classes is kept only under the first class
					// that takes it.
					if (theorieItems.contains(theorieItemIt)) {
						continue;
					}
					if (theorieItemIt.containsClass(classId) && !theorieItemIt.isForAll()) {
						theorieItems.add(theorieItemIt);
					}
				}
			}

		for (int l = 0; l < theorieItems.size(); l++) {
			// A topic of 1 starts a new group with its own container. For entries not meant for
			// all, a class header is added first, and i moves on to the first class id that holds
			// the entry, so each header names the class its group was taken for.
			if (theorieItems.get(l).getTopic() == 1 ? true : false) {
				if (!theorieItems.get(l).isForAll()) {
					// i only moves forward, because the class-id loop above added the groups in
					// class-id order.
					while (!theorieItems.get(l).containsClass(dataStore.getClassIds().get(i))) {
						i++;
					}
					LinearLayout theorieHeader = (LinearLayout) this.inflater.inflate(R.layout.text_header, menu, false);
					((TextView) theorieHeader.findViewById(R.id.textHeader)).setText(getResources().getString(R.string.theorie2Title, AppUtils.findClassName(this, dataStore.getClassIds().get(i))));
					menu.addView(theorieHeader);
				}

				theorieMenu = (LinearLayout) this.inflater.inflate(R.layout.menu_container, menu, false);
				menu.addView(theorieMenu);
			}

			LinearLayout menuItem = (LinearLayout) this.inflater.inflate(R.layout.catalog_menu_item, theorieMenu, false);
			// The tag carries the entry id, so a row can be found by its entry.
			menuItem.setTag("theorieItem" + theorieItems.get(l).getId());
			menuItem.setOnClickListener(this.createTheorieClick(theorieItems.get(l).getId())); // Adds onClickListener to the menu item

			// If the row is first in its group
			if (theorieItems.get(l).getTopic() == 1 ? true : false) {
				menuItem.setBackgroundResource(R.drawable.list_item_background_first); // Sets the backgroundColor to other color
			} else if ((l != theorieItems.size() - 1 ? theorieItems.get(l + 1).getTopic() == 1 : true)) {
				menuItem.setBackgroundResource(R.drawable.list_item_background_last); // Sets the backgroundColor to other color
			} else {
				menuItem.setBackgroundResource(R.drawable.list_item_background);
			}

			((TextView) menuItem.findViewById(R.id.catalogMenuItemText)).setText(theorieItems.get(l).getTitle()); // Adds text to the menu item

			ImageView icon = menuItem.findViewById(R.id.catalogMenuItemIcon);
			TextView iconText = menuItem.findViewById(R.id.catalogMenuItemIconText);

			if (theorieId == 1) {
				icon.setImageResource(R.drawable.theorie_icon_red); // Adds icon to the menu item
			} else {
				icon.setImageResource(R.drawable.theorie_icon_yellow); // Adds icon to the menu item
			}

			iconText.setText(getString(R.string.uJUST_INT, theorieItems.get(l).getTopic())); // Adds iconText to the menu item
			menuItem.setPadding(12, 14, 12, 14);

			theorieMenu.addView(menuItem); // Adds the theorieItem to the theorieMenu

			// A separator is added only when the next entry continues the same group.
			if (l < theorieItems.size() - 1 ? theorieItems.get(l + 1).getTopic() != 1 : false) // If theorieMenu does not need to be separated and the object is not last
			{
				this.inflater.inflate(R.layout.menu_separator, theorieMenu); // Adds the separator
			}

		}

		return menu; // Returns the menu
	}

	/**
	 * Runs from the dialog's OK button and opens the catalog screen even though no question was
	 * found.
	 */
	private void startCatalog(int catalog, String name, DialogInterface dialog, int which) {
		Intent intent = new Intent(this, LearnActivity.class);
		intent.putExtra("catalog", catalog);
		intent.putExtra("catalogName", name);
		startActivity(intent);
	}

	/**
	 * Counts questions for the category under the current filters and mode. With no questions, a
	 * message is shown first and OK still opens the screen; otherwise the screen opens at once.
	 * The new instance's onCreate sends the "catalog" extra on to showItem.
	 */
	private void openCatalog(final int categoryId, final String name, View source) {
		if (DatabaseHelper.getInstance(this.context).countFiltered(categoryId, this.dataStore.getPrimaryFilter(), this.dataStore.getSecondaryFilter(), this.theorieMode) <= 0) {
			new AlertDialog.Builder(this.context)
					.setMessage(R.string.cNO_QUESTION_FOUND)
					.setPositiveButton(R.string.cOK, (dialog, which) -> startCatalog(categoryId, name, dialog, which))
					.show();
		} else {
			Intent intent = new Intent(this, LearnActivity.class);
			intent.putExtra("catalog", categoryId);
			intent.putExtra("catalogName", name);
			startActivity(intent);
		}
	}

	/**
	 * OK handler for the empty-theory message; it still opens the item.
	 */
	private void openTheorie(int currentId, DialogInterface dialog, int which) {
		Intent intent = new Intent(this, LearnActivity.class);
		intent.putExtra("theorie", currentId);
		startActivity(intent);
	}

	/**
	 * Sends the id as the "theorie" extra; the new instance treats a nonzero value as a single
	 * item and 0 as the full list.
	 */
	private void openTheorieItem(final int currentId, View source) {
		if (DatabaseHelper.getInstance(this.context).countFiltered(currentId, this.dataStore.getPrimaryFilter(), this.dataStore.getSecondaryFilter(), this.theorieMode) <= 0) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.context);
			alertBuilder.setMessage(getResources().getString(R.string.cNO_QUESTION_FOUND))
					.setPositiveButton(R.string.cOK, (dialog, which) -> openTheorie(currentId, dialog, which));
			AlertDialog alert = alertBuilder.create();
			alert.show();
		} else {
			Intent intent = new Intent(this, LearnActivity.class);
			intent.putExtra("theorie", currentId);
			startActivity(intent);
		}
	}
}
