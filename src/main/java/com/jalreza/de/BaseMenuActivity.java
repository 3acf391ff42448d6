/*
 * Runs the main menu screen. onCreate builds the layout, wires toolbar buttons and menu rows to
 * handlers that either start another activity or first ask the user to pick classes, and may jump
 * straight to the class, test, question or learn screen based on saved state. The LicenceManager
 * in userData holds the full-version flag, the free tests and questions left, the selected classes
 * and the test set. updateMenu redraws labels, lock icons and counters from it on every resume.
 * onResume also shows one-time test-set dialogs around a fixed cutoff date, and onCreate records
 * device details for crash reports and runs a one-time upgrade step when the stored app version is
 * below 349.
 */
package com.jalreza.de;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreza.de.units.VideoManager2;
import com.jalreza.de.units.ConsentHelper;
import com.jalreza.de.units.SmallVideoCleanupTask;
import com.jalreza.de.units.LicenceDialogs;
import com.jalreza.de.units.BuildFlavor;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.AppUtils;
import com.jalreza.de.units.AdBase;
import com.jalreza.de.units.SettingsBinder;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.AdBannerLoader;
import com.jalreza.de.units.ProgressNotifier;
import com.jalreza.de.units.session.Session;
import com.jalreza.de.units.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

/**
 * Silences the lint warning about an activity not declared in the manifest; the class carries the
 * shared main-menu behaviour.
 */
@SuppressLint("Registered")
public class BaseMenuActivity extends Activity {
    protected LinearLayout testItem;
    protected LinearLayout classItem;
    protected LinearLayout effectiveItem;
    /**
     * Paused and resumed in step with this activity's onPause and onResume.
     */
    private SettingsBinder sessionTracker;
    /**
     * Filled in onCreate and rewritten by updateMenu, so updateMenu must not run before onCreate
     * has looked it up.
     */
    private TextView classItemText;
    /**
     * Set when the instance is constructed, so it is already usable for dialogs and intents early
     * in onCreate.
     */
    protected Context context = this;
    /**
     * Only read in onResume, through isDownloadFinished.
     */
    private VideoManager2 videoManager;
    /**
     * Created first in onCreate; every click handler and updateMenu read it, so none of them may
     * run before onCreate.
     */
    protected LicenceManager userData;
    /**
     * Starts at -1 and survives recreation through the "enqueue" bundle key, written in
     * onSaveInstanceState and read in onRestoreInstanceState.
     */
    private long enqueueId = -1;
    protected ImageButton searchButton;
    protected Button buyButton;
    protected LinearLayout learnItem;
    /**
     * Both consent objects are created lazily by initConsent, at most once per activity instance.
     */
    private ConsentHelper consentHelper;
    private ConsentHelper.ConsentDialog consentDialog;

    /**
     * Refreshes the menu after the test set was changed from a dialog.
     */
    public void onTestSetChanged() {
        updateMenu();
    }

    /**
     * Switches the database to test set 22 and redraws the menu. A failed switch is only printed,
     * and the menu is refreshed either way.
     */
    private void confirmOldTestSet(DialogInterface dialog, int id) {
        final DatabaseHelper db = DatabaseHelper.getInstance(context);
        try {
            db.changeTestSet(22);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        updateMenu();
    }

    private void openWebsite(DialogInterface dialog, int id) {
        Intent goToWebsiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.website.example"));
        startActivity(goToWebsiteIntent);
    }

    /**
     * Static so the static test click listener can reuse it. The dialog cannot be cancelled, so
     * the user has to press OK, which opens ClassesActivity.
     */
    protected static void showSelectClassesDialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.cYOU_MUST_SELECT_CLASSES))
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    Intent classesIntent = new Intent(context, ClassesActivity.class);
                    context.startActivity(classesIntent);
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showWebsiteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.cCONFIRM_GO_TO_WEBSITE))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, id) -> openWebsite(dialog, id))
                .setNegativeButton(R.string.no, (dialog, id) -> {
                    // Any IllegalArgumentException from dismissing is swallowed, so pressing "no"
                    // never crashes the menu.
                    if (dialog != null){
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e){
                            // ignored
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs on every onStart. The null checks keep it to one consent dialog or helper per activity
     * instance: full-version users get the ConsentDialog, and others get a consent request through
     * ConsentHelper.
     */
    private void initConsent(){
        if (userData.isFullVersion()){
            if (consentDialog == null) {
                consentDialog = new ConsentHelper.ConsentDialog();
                consentDialog.show(context);
            }
        }
        else {
            if (consentHelper == null) {
                consentHelper = new ConsentHelper(this);
                consentHelper.requestConsent(false);
            }
        }
    }

    /**
     * Any exception from starting SearchActivity is swallowed, so a failed launch leaves the user
     * on the menu.
     */
    private void startSearch(String query) {
        Intent searchIntent = new Intent(this, SearchActivity.class);
        searchIntent.putExtra("searchString", query);
        try{
            startActivity(searchIntent);
        }
        catch(Exception e){
            // ignored
        }
    }

    private String getVersionName() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException f) {
            f.printStackTrace();
        }
        return "";
    }

    /**
     * The free test counter is only decremented once a test actually opens. Example: a free user
     * with 3 tests left and classes selected drops to 2 and TestActivity starts. With 0 tests left
     * the demo dialog appears. With no classes selected the select-classes dialog appears and the
     * counter stays as it is. Full-version users are never counted.
     */
    static View.OnClickListener makeTestClickListener(final Context context, final LicenceManager userData){
        return v -> {
            if (userData.isFullVersion() || userData.getTestsLeft() > 0) {
                // check if user has selected any classes, if not show a message
                if (userData.getSelectedClasses().size() > 0) {
                    // decrement test count for simulation tests
                    if (!userData.isFullVersion()) {
                        userData.setTestsLeft(userData.getTestsLeft() - 1);
                    }
                    Intent testIntent = new Intent(context, TestActivity.class);
                    context.startActivity(testIntent);
                } else {
                    showSelectClassesDialog(context);
                }
            } else {
                userData.showDemoTestDialog(context);
            }
        };
    }

    /**
     * Checks in priority order. With no classes selected, class selection opens. Otherwise a saved
     * Session decides between TestActivity and QuestionActivity, and other session types start
     * nothing. Without a Session, getSessionType 2 opens LearnActivity and 3 opens TestActivity.
     * Any other value keeps the menu on screen.
     */
    private void goToStartScreen(){
        Log.d("FuhrerscheinBA", "going to start screen");
        if (userData.getSelectedClasses().size() <= 0) {
            // user doesn't have any classes selected, go to class selection screen
            Intent classesIntent = new Intent(this, ClassesActivity.class);
            startActivity(classesIntent);
        } else {
            // user has selected some classes, go to the right screen depending on his
            // previous state
            Session currentSession = SessionManager.loadSession(context);
            if (currentSession != null) {
                switch (currentSession.getType()) {
                    case TEST_SIMULATION:
                        Intent testIntent = new Intent(this, TestActivity.class);
                        startActivity(testIntent);
                        break;
                    case QUESTION_LEARNING:
                        Intent questionIntent = new Intent(this, QuestionActivity.class);
                        startActivity(questionIntent);
                        break;
                }
            } else if (userData.getSessionType() == 2) {
                Intent learnIntent = new Intent(this, LearnActivity.class);
                startActivity(learnIntent);
            } else if (userData.getSessionType() == 3) {
                Intent testIntent = new Intent(this, TestActivity.class);
                startActivity(testIntent);
            }
        }
    }

    private void onToolbarTitleClick(View view){
        showWebsiteDialog();
    }

    /**
     * The toolbar search opens without checking selected classes, unlike the search row handled by
     * onSearchItemClick.
     */
    private void onSearchClick(View view){
        Intent searchIntent = new Intent(context, SearchActivity.class);
        searchIntent.putExtra("is_from_main_menu", true);
        startActivity(searchIntent);
    }

    private void onSettingsClick(View view){
        Intent settingsIntent = new Intent(context, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    private void onClassClick(View view){
        Intent classesIntent = new Intent(this, ClassesActivity.class);
        startActivity(classesIntent);
    }

    /**
     * This handler and the stats, search-row and settings-row handlers share one guard: they need
     * at least one selected class, and otherwise show the select-classes dialog instead.
     */
    private void onEffectiveClick(View view){
        if (userData.getSelectedClasses().size() > 0) {
            Intent effectiveIntent = new Intent(this, EffectiveLearningActivity.class);
            startActivity(effectiveIntent);
        }
        else {
            showSelectClassesDialog(this);
        }
    }

    private void onStatsClick(View view){
        if (userData.getSelectedClasses().size() > 0) {
            Intent statsIntent = new Intent(this, StatsActivity.class);
            startActivity(statsIntent);
        }
        else {
            showSelectClassesDialog(this);
        }
    }

    private void onSearchItemClick(View view){
        if (userData.getSelectedClasses().size() > 0) {
            Intent searchIntent = new Intent(this, SearchActivity.class);
            searchIntent.putExtra("is_from_main_menu", true);
            startActivity(searchIntent);
        }
        else {
            showSelectClassesDialog(this);
        }
    }

    private void onSettingsItemClick(View view){
        if (userData.getSelectedClasses().size() > 0) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        }
        else {
            showSelectClassesDialog(this);
        }
    }

    /**
     * Opens LearnActivity with the "theorie" extra set to 0.
     */
    private void onTheorieClick(View view) {
        Intent theorieIntent = new Intent(this, LearnActivity.class);
        theorieIntent.putExtra("theorie", 0);
        startActivity(theorieIntent);
    }

    /**
     * Passed as the VideoCheckTask callback in onCreate, so the upgrade prompt appears only when
     * the check finds videos.
     */
    private void startVideoDownload(){
        VideoManager2.checkVideoUpgradePrompt(context, userData);
    }

    /**
     * Adds ACRA custom data: the screen size in pixels, the market, full or free, free and total
     * internal storage, and the count and names of installed packages. Screen sizes go into
     * userDetails by longer and shorter side, so they do not depend on orientation. Example:
     * 1080x2400 at density 2.75 stores widthDp = round(2400/2.75) = 873, widthPx 2400 and heightPx
     * 1080.
     */
    public void reportScreenInfo() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        float dpHeight = outMetrics.heightPixels / density;

        ACRA.getErrorReporter().putCustomData("SCREEN SIZE", outMetrics.widthPixels + "x" + outMetrics.heightPixels);

        PackageManager manager = getPackageManager();
        List<ApplicationInfo> packages = manager.getInstalledApplications(PackageManager.GET_META_DATA);

        StringBuilder sb = new StringBuilder();
        for (ApplicationInfo applicationInfo : packages) {
            sb.append(applicationInfo.packageName).append("\n");
        }

        String appVersion = userData.isFullVersion() ? "full" : "free";
        ACRA.getErrorReporter().putCustomData("market", "" + BuildFlavor.MARKET);
        ACRA.getErrorReporter().putCustomData("version", appVersion);

        // Get internal memory statistics
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long totalBlocks = stat.getBlockCount();
        // Block size and block count are longs, so their product holds storage sizes larger than
        // an int could.
        ACRA.getErrorReporter().putCustomData(
            "FREE SPACE INTERNAL MEMORY",
            Formatter.formatFileSize(this, availableBlocks * blockSize)
        );
        ACRA.getErrorReporter().putCustomData(
            "TOTAL INTERNAL MEMORY",
                Formatter.formatFileSize(this, totalBlocks * blockSize)
        );

        ACRA.getErrorReporter().putCustomData("NO OF INSTALLED APPS", packages.size() + "");
        ACRA.getErrorReporter().putCustomData("INSTALLED APPS", sb.toString());

        SharedPreferences.Editor editor = getSharedPreferences("userDetails", MODE_PRIVATE).edit();
        editor.putInt(
            "widthDp",
            Math.round(Math.max(dpWidth, dpHeight))
        );
        editor.putInt(
            "widthPx",
            Math.round(Math.max(outMetrics.widthPixels, outMetrics.heightPixels))
        );
        editor.putInt(
            "heightPx",
                Math.round(Math.min(outMetrics.widthPixels, outMetrics.heightPixels))
        );

        // Clamps the system font scale into 0.85..1.0. Example: 1.3 becomes 1.0, 0.8 becomes 0.85
        // and 0.9 is kept. If the setting is missing nothing is stored, and any other exception
        // stores 1.0.
        try {
            float settingsFontScale = Settings.System.getFloat(getContentResolver(), "font_scale");
            Log.d("FuhrerscheinBA", "font scale got from settings: " + settingsFontScale);
            float appliedFontScale = settingsFontScale;
            if (settingsFontScale > 1.0){
                appliedFontScale = 1.0F;
            }
            else if (settingsFontScale < 0.85){
                appliedFontScale = 0.85F;
            }
            Log.d("FuhrerscheinBA", "setting font scale after fix: " + appliedFontScale);
            editor.putFloat("fontScale", appliedFontScale);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            editor.putFloat("fontScale", 1.0F);
        }

        // apply() updates the in-memory preferences at once, so anything that reads userDetails
        // afterwards already sees these values.
        editor.apply();

        AppUtils.resetFontScale(this);
    }

    /**
     * Needs setContentView and onCreate's lookups to have run first. Called from onResume and
     * after test-set changes so labels match the current userData.
     */
    public void updateMenu(){
        findViewById(R.id.top_text_container).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.appTitle)).setText(R.string.cAPP_TITLE_LITE);
        TextView testSetTitle = findViewById(R.id.homeTestSetTitle);
        String userTestSetName = userData.getTestSetLabel();
        // An empty test-set label hides the title row instead of showing a blank line.
        if (userTestSetName.equals("")){
            testSetTitle.setVisibility(View.GONE);
        }
        else{
            testSetTitle.setVisibility(View.VISIBLE);
            testSetTitle.setText(userTestSetName);
        }

        testItem = findViewById(R.id.mainMenuTestItem);
        testItem.setOnClickListener(makeTestClickListener(BaseMenuActivity.this, userData));

        LinearLayout testLayout = findViewById(R.id.mainMenuTestItem);
        // Three states. A free user with no tests left gets a lock icon and no counter. A free
        // user with some left sees the counter, in singular wording only when exactly 1 is left. A
        // full version shows the arrow indicator with the counter hidden.
        if (!userData.isFullVersion() && userData.getTestsLeft() == 0){
            ((ImageView) testLayout.findViewById(R.id.mainMenuTestRightIcon)).setImageResource(R.drawable.lock);
            testLayout.findViewById(R.id.testsLeft).setVisibility(View.INVISIBLE);
        }
        else if(!userData.isFullVersion() && userData.getTestsLeft() > 0){
            TextView testsLeftView = testLayout.findViewById(R.id.testsLeft);
            if (userData.getTestsLeft() != 1){
                testsLeftView.setText(getString(R.string.cTESTS_LEFT, userData.getTestsLeft()));
            }
            else {
                testsLeftView.setText(getString(R.string.cTEST_LEFT, userData.getTestsLeft()));
            }
            testsLeftView.setVisibility(View.VISIBLE);
        }
        else{
            testLayout.findViewById(R.id.testsLeft).setVisibility(View.INVISIBLE);
            ((ImageView) testLayout.findViewById(R.id.mainMenuTestRightIcon)).setImageResource(R.drawable.rindicator);
        }

        LinearLayout learnLayout = findViewById(R.id.mainMenuLearnItem);
        // Same three states for learning questions. Since this branch needs at least one, the ">
        // 1" check picks the singular text only for exactly 1.
        if (!userData.isFullVersion() && userData.getQuestionsLeft() == 0){
            ((ImageView)learnLayout.findViewById(R.id.mainMenuLearnRightIcon)).setImageResource(R.drawable.lock);
            learnLayout.findViewById(R.id.evaluationsLeft).setVisibility(View.INVISIBLE);
        }
        else if(!userData.isFullVersion() && userData.getQuestionsLeft() > 0){
            TextView evaluationsLeftView = learnLayout.findViewById(R.id.evaluationsLeft);
            if (userData.getQuestionsLeft() > 1){
                evaluationsLeftView.setText(getString(R.string.cQUESTIONS_LEFT, userData.getQuestionsLeft()));
            }
            else {
                evaluationsLeftView.setText(getString(R.string.cQUESTION_LEFT, userData.getQuestionsLeft()));
            }
            evaluationsLeftView.setVisibility(View.VISIBLE);
        }
        else{
            ((ImageView) learnLayout.findViewById(R.id.mainMenuLearnRightIcon)).setImageResource(R.drawable.rindicator);
            learnLayout.findViewById(R.id.evaluationsLeft).setVisibility(View.INVISIBLE);
        }

        // The theory row shows when the test set number is at least 12, unless the only selected
        // class is class number 13. onResume repeats the same test.
        boolean showTheorie = userData.getTestSetNo() >= 12 && !(userData.getSelectedClasses().size() == 1 && userData.getSelectedClassNumbers().contains(13));
        findViewById(R.id.mainMenuTheorieItem).setVisibility((showTheorie)?(View.VISIBLE):(View.GONE));
        findViewById(R.id.mainMenuAfterTheorieSeparator).setVisibility((showTheorie)?(View.VISIBLE):(View.GONE));

        // for classItemText
        classItemText.setText(
                getString(
                        R.string.cTWO_STRINGS,
                        userData.getClassesLabel(),
                        userData.getClassesText()
                )
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: userData must exist before reportScreenInfo and the handlers use it, and
     * setContentView must come before any findViewById.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FuhrerscheinBA", "onCreate");
        userData = new LicenceManager(this);
        sessionTracker = new SettingsBinder(this, userData);
        videoManager = new VideoManager2(this, null);

        try {
            // A RuntimeException while collecting report data is only logged, so the menu still
            // opens.
            reportScreenInfo();
        } catch (RuntimeException ex) {
            Log.e("FuhrerscheinBA", "setAcraAdditionalVariables has thrown RuntimeException!");
        }
        
        setContentView(R.layout.main);
        
        if (AdBase.adsEnabled(context)) {
            AdBannerLoader.loadBanner(BaseMenuActivity.this, findViewById(R.id.adContainer));
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        String appName = getString(R.string.cAPP_NAME);

        String versionName = getVersionName();
        TextView copyrightsText = findViewById(R.id.appCopyright);
        // Fills the version name, the current calendar year and the app name into one formatted
        // string.
        copyrightsText.setText(getString(R.string.cVERSION_YEAR_AND_COPYRIGHTS,
                versionName, year, appName));

        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        // When launched as a search action, the query goes straight to SearchActivity.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            startSearch(query);
        }

        findViewById(R.id.toolbarTitle).setOnClickListener((v) -> onToolbarTitleClick(v));

        searchButton = findViewById(R.id.toolbarSearchButton);
        searchButton.setOnClickListener((v) -> onSearchClick(v));

        buyButton = findViewById(R.id.toolbarBuyButton);

        findViewById(R.id.toolbarSettingsButton).setOnClickListener((v) -> onSettingsClick(v));

        classItem = findViewById(R.id.mainMenuClassItem);
        classItem.setOnClickListener((v) -> onClassClick(v));

        effectiveItem = findViewById(R.id.mainMenuEffectiveItem);
        effectiveItem.setOnClickListener((v) -> onEffectiveClick(v));

        classItemText = findViewById(R.id.mainMenuClassItemText);
        classItemText.setText(
            userData.getClassesLabel() +
            " " +
            userData.getClassesText()
        );

        findViewById(R.id.mainMenuStatsItem).setOnClickListener((v) -> onStatsClick(v));
        findViewById(R.id.mainMenuSearchItem).setOnClickListener((v) -> onSearchItemClick(v));
        findViewById(R.id.mainMenuSettingsItem).setOnClickListener((v) -> onSettingsItemClick(v));
        // Blocks onCreate, polling every 100 ms on the calling thread, until the database reports
        // itself initialized. An interrupt is only printed and polling goes on.
        while (!DatabaseHelper.isDatabaseInitialized(context)) {
            try {
                Log.d("FuhrerscheinBA", "waiting for db to initialize");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d("FuhrerscheinBA", "db initialized ok");

        // Jumps to a start screen only on a fresh creation. Recreation from saved state, or an
        // activity already finishing, stays on the menu.
        if (!isFinishing() && (savedInstanceState == null)){
            goToStartScreen();
        }

        SharedPreferences acraPrefs = context.getSharedPreferences("ACRA", MODE_PRIVATE);
        // Stores the current test-set id in the ACRA preferences.
        acraPrefs.edit().putString("TestSet", userData.getTestSetId()).apply();

        findViewById(R.id.mainMenuTheorieItem).setOnClickListener(v -> onTheorieClick(v));

        (new SmallVideoCleanupTask(getApplicationContext().getExternalFilesDir(null))).execute();

        SharedPreferences userDetails = getSharedPreferences("userDetails", MODE_PRIVATE);
        // A missing key reads as -1, so a fresh install also takes the upgrade branch. After that
        // the stored 349 skips it on later starts.
        int clientVersion = userDetails.getInt("appversion", -1);
        if (clientVersion < 349){
            Log.d("FuhrerscheinBA", "It's upgraded version: " + clientVersion + " -> 349");

            userDetails.edit().putInt("appversion", 349).apply();
            userDetails.edit().putBoolean("showVideoDownloadPrompt", true).apply();

            // Running video downloads are stopped before any HD video sync.
            VideoManager2.stopDownloadingVideos(this);

            if (VideoManager2.hasHdVideos(this)){
                // When the check returns any entries, the task calls startVideoDownload, which
                // shows the video upgrade prompt.
                ProgressNotifier<ArrayList<String>> videosCheckTask = new VideoCheckTask(this, this::startVideoDownload);
                videosCheckTask.disable();
                VideoManager2.syncHdVideos(this, videosCheckTask);
            }
        }
        else if (VideoManager2.isDownloadInProgress(this) && !VideoManager2.isDownloadServiceRunning(this)){
            VideoManager2 videoManager = new VideoManager2(this, null);
            videoManager.promptDownload();
        }

        Log.d("FuhrerscheinBA", "onCreate done");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fuhrerschein, menu);
        return true;
    }

    /**
     * Clearing this flag lets the old-test-set dialog show once more in the next activity
     * instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FuhrerscheinBA", "onDestroy");

        SharedPreferences userDetails = getSharedPreferences("userDetails", MODE_PRIVATE);
        userDetails.edit().putBoolean("oldTestSetDialogShown", false).apply();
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

        // Any other item, such as the home button, finishes this activity before deferring to the
        // superclass.
        default:
            finish();
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("FuhrerscheinBA", "onPause");

        sessionTracker.pause();
        Log.d("FuhrerscheinBA", "onPause done");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        enqueueId = savedState.getLong("enqueue");
    }

    /**
     * If the cutoff date fails to parse it stays null, and both test-set dialogs below are
     * skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("FuhrerscheinBA", "onResume");

        sessionTracker.resume();

        if (userData.getTestSets().size() > 0 && userData.isFullVersion() && videoManager.isDownloadFinished()){
            userData.getTestSetNo();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date oldTestSetLimitDate = null;
        try {
            oldTestSetLimitDate = dateFormat.parse("01-10-2021");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SharedPreferences userDetails = getSharedPreferences("userDetails", MODE_PRIVATE);

        // after the cutoff date, warn once that the old test set is still in use
        boolean isOldTestSetDateReached = oldTestSetLimitDate != null && oldTestSetLimitDate.getTime() <= System.currentTimeMillis();
        // After the cutoff, the dialog needs test sets to exist, the current test set to be number
        // 21 and the shown flag to be unset. The flag is set before the dialog shows, so it
        // appears once until onDestroy clears it, and OK switches to test set 22.
        if (isOldTestSetDateReached
                && userData.getTestSets().size() > 0 && userData.getTestSetNo() == 21
                && !userDetails.getBoolean("oldTestSetDialogShown", false)){

            userDetails.edit().putBoolean("oldTestSetDialogShown", true).apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.oldTestSetInUseDialog_Text);
            builder
                .setPositiveButton(R.string.oldTestSetInUseDialog_ok, (dialog, id) -> confirmOldTestSet(dialog, id))
                .setNegativeButton(R.string.oldTestSetInUseDialog_cancel, (dialog, id) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        // before the cutoff date, offer the new test set to users not yet on it
        SharedPreferences preferences = getSharedPreferences("userDetails", MODE_PRIVATE);
        // Before the cutoff, the dialog appears when the stored userCurrentTestSetNo is not 21.
        // Since 21 is written unconditionally right after, it shows at most once. Example: a fresh
        // install reads 0, sees the dialog once, and later resumes read 21.
        if (preferences.getInt("userCurrentTestSetNo", 0) != 21
                && oldTestSetLimitDate != null
                && oldTestSetLimitDate.getTime() > System.currentTimeMillis()
                && userData.getTestSets().size() > 0){
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
            LicenceDialogs dialogCreator = new LicenceDialogs(this);
            dialogCreator.showFormattedDialog(
                R.string.newUserTestSetSelectDialog_text,
                R.string.newUserTestSetSelectDialog_ok,
                R.string.newUserTestSetSelectDialog_cancel,
                dateFormatter.format(oldTestSetLimitDate)
            );
            updateMenu();
        }
        preferences.edit().putInt("userCurrentTestSetNo", 21).apply();

        Log.d("FuhrerscheinBA", "app package name: com.jalreza.de");
        Log.d("FuhrerscheinBA", "app compilation: " + BuildFlavor.MARKET);

        // With ads disabled, the ad container is cleared on every resume, including any banner
        // loaded in onCreate.
        if (!AdBase.adsEnabled(context)) {
            AdBase.removeAds(findViewById(R.id.adContainer));
        }

        updateMenu();
        // The application object must be the Fuhrerschein subclass, or this cast throws. The
        // notification queue gets dialogs bound to this activity.
        Fuhrerschein app = (Fuhrerschein) getApplicationContext();
        app.getNotificationQueue().setDialogs(new LicenceDialogs(this));

        boolean showTheorie = userData.getTestSetNo() >= 12 && !(userData.getSelectedClasses().size() == 1 && userData.getSelectedClassNumbers().contains(13));
        findViewById(R.id.mainMenuTheorieItem).setVisibility((showTheorie)?(View.VISIBLE):(View.GONE));
        findViewById(R.id.mainMenuAfterTheorieSeparator).setVisibility((showTheorie)?(View.VISIBLE):(View.GONE));

        Log.d("FuhrerscheinBA", "onResume done");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the download id across recreation under the "enqueue" key.
        savedInstanceState.putLong("enqueue", this.enqueueId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs initConsent each time the activity becomes visible; its own null checks stop
        // repeated prompts.
        initConsent();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("FuhrerscheinBA", "onStop");
    }
}
