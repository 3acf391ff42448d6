/*
 * Shows result statistics in one of three modes, chosen by the "option" extra of the launching
 * Intent. Without the extra it shows a menu whose items start new instances of this activity with
 * "questions" or "tests"; any other value starts a fresh instance without extras. "questions"
 * draws a pie chart and counts from LicenceManager, and "tests" builds one card per class id from
 * DatabaseHelper results, with a bar graph and a pass summary. The toolbar delete button and the
 * options-menu item both ask for confirmation, then reset stored stats and relaunch the same
 * intent to redraw. Lifecycle callbacks are forwarded to LicenceChecker, SettingsBinder and
 * InterstitialAdManager.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalreza.de.units.AdBannerLoader;
import com.jalreza.de.units.AdBase;
import com.jalreza.de.units.BarGraphView;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.InterstitialAdManager;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.PieChartView;
import com.jalreza.de.units.SettingsBinder;
import com.jalreza.de.units.ValueSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StatsActivity extends Activity {


    /**
     * Driven only by the lifecycle: destroyChecker in onResume, exitApp in onStop and stopChecking
     * in onDestroy.
     */
    private LicenceChecker lifecycleHelper;
    private LicenceManager userData;
    private Context context;
    /**
     * Extras of the launching Intent, or null when it had none; read in onCreate to pick the
     * screen and again when clearing, to decide which stats to reset.
     */
    private Bundle options;
    /**
     * True only on the menu screen; there, leaving goes through the interstitial ad instead of
     * finishing directly.
     */
    private boolean menuMode;
    private SettingsBinder statsSync;
    private InterstitialAdManager adManager;
    /**
     * Looked up again after every setContentView, because each screen inflates its own layout
     * containing the toolbar.
     */
    private TextView toolbarTitle;

    {
        // Set in the instance initializer so it is already this activity when onCreate and the
        // dialog and database helpers use it.
        context = this;
    }


    /**
     * Same rule as onBackPressed: in menu mode finish is handed to showAdOrRun, otherwise the
     * activity finishes at once.
     */
    private void onBackClicked(View v) {
        if (menuMode) {
            adManager.showAdOrRun(this::finish);
        } else {
            finish();
        }
    }

    /**
     * "questions" resets only question stats; any other option resets only test stats. Both then
     * restart getIntent() and finish, so the screen reopens with the same option and redraws from
     * emptied data. With no option (the menu), both are reset and nothing is relaunched, because
     * the menu shows no numbers.
     */
    private void clearStats(DialogInterface dialog, int id) {
        DatabaseHelper resultsDb = DatabaseHelper.getInstance(context);
        //delete stats data

        if (options != null && options.containsKey("option")) {
            //delete data per category
            String category = options.getString("option");
            // getString returns null if the extra exists but is not a String, so the null check
            // avoids calling equals on it.
            if (category != null && category.equals("questions")) {
                //delete question data
                resultsDb.resetStats();
                startActivity(getIntent());
                finish();

            } else {
                //delete test data
                resultsDb.resetTestStats();
                startActivity(getIntent());
                finish();
            }
        } else {
            //delete all result data
            resultsDb.resetStats();
            resultsDb.resetTestStats();
        }
    }


    /**
     * Only the positive button deletes anything; the dialog is cancelable, so back or an outside
     * tap dismisses it with no change.
     */
    private void showClearDialog(View v) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(context.getString(R.string.cCONFIRM_RESULTS_CLEAR))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> clearStats(dialog, id))
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Same branching as clearStats, but reached from the options-menu item instead of the toolbar
     * button.
     */
    private void clearStatsFromMenu(DialogInterface dialog, int id) {
        DatabaseHelper resultsDb = DatabaseHelper.getInstance(context);
        //delete stats data
        if (options != null && options.containsKey("option")) {
            //delete data per category
            String category = options.getString("option");
            if (category != null && category.equals("questions")) {
                //delete question data
                resultsDb.resetStats();
                startActivity(getIntent());
                finish();

            } else {
                //delete test data
                resultsDb.resetTestStats();
                startActivity(getIntent());
                finish();
            }
        } else {
            //delete all result data
            resultsDb.resetStats();
            resultsDb.resetTestStats();
        }
    }

    /**
     * Opens another StatsActivity on top with option "questions"; this menu instance stays on the
     * back stack and is not finished.
     */
    private void openQuestionStats(View v) {

        Intent statsIntent = new Intent(StatsActivity.this, StatsActivity.class);
        try {
            statsIntent.putExtra("option", "questions");
            Log.i("StatsActivity", "INFO: added extras");
            startActivity(statsIntent);
        } catch (Exception e) {
            // A failure is only logged, and the user stays on the menu.
            Log.e("StatsActivity", "ERROR: " + e.getMessage());

        }
    }

    private void openTestStats(View v) {

        Intent statsIntent = new Intent(StatsActivity.this, StatsActivity.class);
        try {
            statsIntent.putExtra("option", "tests");
            Log.i("StatsActivity", "INFO: added extras");
            startActivity(statsIntent);
        } catch (Exception e) {
            Log.e("StatsActivity", "ERROR: " + e.getMessage());

        }
    }

    /**
     * Called only after stats_menu has been set as the content view, since the two items are
     * looked up there.
     */
    private void setupMenuListeners() {
        LinearLayout questionStats = findViewById(R.id.statsMenuQuestionsItem);
        LinearLayout testStats = findViewById(R.id.statsMenuTestsItem);
        questionStats.setOnClickListener(v -> openQuestionStats(v));
        testStats.setOnClickListener(v -> openTestStats(v));
    }

    /**
     * getQuestionStats must return at least four entries. Entries 0 to 2 (right, wrong and
     * not-done, going by the view ids) feed the pie slices green, red and blue and the total.
     * Entry 3 fills the hard count and the progress bar.
     */
    private void showQuestionStats() {
        LinearLayout statRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.stats_questions, null);
        LinearLayout container = statRoot.findViewById(R.id.statsQuestionContainer);
        //add section
        View statsItem = getLayoutInflater().inflate(R.layout.stats_question_item, container, false);
        TextView title = statsItem.findViewById(R.id.statsQuestionTitle);
        title.setText(userData.getStatsTitle() + " " + userData.getStatsTitleSuffix());

        PieChartView chart = new PieChartView(this);
        ArrayList<Integer> colorPointers = new ArrayList<Integer>();
        ArrayList<Integer> valuePointers = new ArrayList<Integer>();
        ArrayList<Integer> stats = userData.getQuestionStats();
        colorPointers.add(Color.GREEN);
        colorPointers.add(Color.RED);
        colorPointers.add(context.getResources().getColor(R.color.pieChartBlue));
        //add values to pointer
        valuePointers.add(stats.get(0));
        valuePointers.add(stats.get(1));
        valuePointers.add(stats.get(2));
        chart.setColors(colorPointers);
        chart.setValues(valuePointers);
        // Offsets the pie drawing 30 units from the top-left of the chart view.
        chart.setStartX(30);
        chart.setStartY(30);
        LinearLayout chartLayout = statsItem.findViewById(R.id.chart);
        int width = AdBase.getScreenWidth(this);
        int height = AdBase.getScreenHeight(this);
        // If either screen side is over 1000 px, the radius is 29% of the width; otherwise it is
        // 32%. Example: 720x1280 gives round(208.8) = 209, and 480x800 gives round(153.6) = 154.
        if (width > 1000 || height > 1000) {
            Log.d("StatsActivity", "DENSITY HIGH");
            chart.setRadius(Math.round(width * 0.29d));
        } else {
            Log.d("StatsActivity", "DENSITY MEDIUM OR LOW");
            chart.setRadius(Math.round(width * 0.32d));
        }
        chartLayout.addView(chart);
        //fill section with data
        TextView setsJustRight = statsItem.findViewById(R.id.statsQuestionsRightCount);
        TextView setsJustWrong = statsItem.findViewById(R.id.statsQuestionsWrongCount);
        TextView setsJustHard = statsItem.findViewById(R.id.statsQuestionsHardCount);
        TextView setsJustNotDone = statsItem.findViewById(R.id.statsQuestionsNotDoneCount);

        TextView setsJustAll = statsItem.findViewById(R.id.statsQuestionAllCount);
        ProgressBar progressBar = statsItem.findViewById(R.id.progressBar1);

        Log.d("StatsActivity", "stats = [" + stats.get(0) + ", " + stats.get(1) + ", " + stats.get(2) + ", " + stats.get(3) + "]");
        setsJustRight.setText(getString(R.string.uJUST_INT, stats.get(0)));
        setsJustWrong.setText(getString(R.string.uJUST_INT, stats.get(1)));
        setsJustNotDone.setText(getString(R.string.uJUST_INT, stats.get(2)));
        setsJustHard.setText(getString(R.string.uJUST_INT, stats.get(3)));
        // The total counts only the first three entries; the hard count is a subset shown against
        // it and is not added.
        setsJustAll.setText(getString(R.string.uJUST_INT, (stats.get(0) + stats.get(1) + stats.get(2))));
        // Skipping the division when nothing has been answered avoids ArithmeticException from
        // integer division by zero.
        if ((stats.get(0) + stats.get(1) + stats.get(2) != 0)) {
            //don't divide by zero if there are no questions done yet
            progressBar.setProgress(Math.round((stats.get(3) * 100) / (stats.get(0) + stats.get(1) + stats.get(2))));
        } else {
            progressBar.setProgress(0);
        }
        container.addView(statsItem);
        //show stat

        setContentView(statRoot);
        // The title is cleared here; only the menu screen sets a toolbar title.
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("");
    }

    /**
     * Iterates the class ids from LicenceManager and names each card via the class-name
     * SparseArray from the database. A class with results gets a bar graph and a summary; one
     * without gets the no-results card. Each card is followed by a spacer, and everything is shown
     * by a single setContentView at the end.
     */
    private void showTestStats() {
        Log.d("StatsActivity", "showTestsStats");
        ArrayList<Integer> classes = userData.getClassIds();
        DatabaseHelper resultsDb = DatabaseHelper.getInstance(context);
        SparseArray<String> names = resultsDb.getClassNames();
        LinearLayout statRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.stats_questions, null);
        for (int o = 0; o < classes.size(); o++) {
            //get test stats
            ArrayList<ValueSet> testStats = resultsDb.getTestResults(classes.get(o));
            LinearLayout container = statRoot.findViewById(R.id.statsQuestionContainer);
            Log.d("StatsActivity", "testStats size = " + testStats.size());
            if (testStats.size() > 0) {
                int total = testStats.size();
                int success = 0;
                //calculate success percentage
                for (int s = 0; s < testStats.size(); s++) {
                    // A result counts as passed only when getFifth() is exactly 1.
                    if (testStats.get(s).getFifth() == 1) {
                        success++;
                    }
                }
                //load and process data template
                View statsItem = (View) getLayoutInflater().inflate(R.layout.stats_test_item, container, false);
                // Card height is the screen height minus 3/13 of it, using integer math. Example:
                // 1300 px gives 1300 - 3900/13 = 1300 - 300 = 1000.
                RelativeLayout.LayoutParams statsItemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AdBase.getScreenHeight(context) - Math.round((AdBase.getScreenHeight(context) * (3)) / 13));
                statsItem.setLayoutParams(statsItemLayoutParams);

                TextView titleText = statsItem.findViewById(R.id.statsQuestionTitle);
                titleText.setText(getResources().getString(R.string.cSIMULATIONS_FOR_CLASSES, names.get(classes.get(o))));
                TextView wrongPointText = statsItem.findViewById(R.id.statsTestWrongPointsText);
                wrongPointText.setText(getResources().getString(R.string.cFAILED_POINTS));
                TextView basicText = statsItem.findViewById(R.id.statsTestBasicText);
                basicText.setText(getResources().getString(R.string.cBASIC));
                TextView additionalText = statsItem.findViewById(R.id.statsTestAdditionalText);
                additionalText.setText(getResources().getString(R.string.cEXTENDED));
                LinearLayout chartWrapper = statsItem.findViewById(R.id.statsTestChart);
                BarGraphView testChart = new BarGraphView(this);


                // This formatter is used only to log the current time; it plays no part in the
                // displayed text.
                String dateStrFormat = "ddMMyyyyhhmmss";
                SimpleDateFormat sdf1 = new SimpleDateFormat(dateStrFormat);

                Date d1 = new Date();
                String dateStr1 = sdf1.format(d1);
                Log.d("StatsActivity", "DATE SIMPLE " + dateStr1);

                // The first result's label must start with ddMMyyyy: day in characters 0-1, month
                // in 2-3, year in 4-7. A label shorter than 8 characters makes substring throw
                // StringIndexOutOfBoundsException.
                String testTS = testStats.get(0).getLabel();
                Log.d("StatsActivity", "DATE ts : " + testTS);
                String testDay = testTS.substring(0, 2);
                Log.d("StatsActivity", "DATE day : " + testDay);
                String testMonth = testTS.substring(2, 4);
                Log.d("StatsActivity", "DATE month : " + testMonth);
                String testYear = testTS.substring(4, 8);
                Log.d("StatsActivity", "DATE year : " + testYear);

                // Month digits are parsed with "MM" and formatted again. On API 24 and above they
                // stay as two digits; below that the long pattern gives the full month name in the
                // default locale. If parsing fails, monthStr stays empty.
                SimpleDateFormat fmt_in = new SimpleDateFormat("MM");
                SimpleDateFormat fmt_out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fmt_out = new SimpleDateFormat("MM");
                } else {
                    fmt_out = new SimpleDateFormat("MMMMMMMM");
                }

                String monthStr = "";
                try {
                    monthStr = fmt_out.format(fmt_in.parse(testMonth));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String testDate = "";

                // The heading says "last 15" when there are more than 15 results and "all"
                // otherwise.
                if (testStats.size() > 15) {
                    testDate = "Letzte 15 " + getResources().getString(R.string.cTEST_SIMULATION_RESULTS);
                } else {
                    testDate = "Alle " + getResources().getString(R.string.cTEST_SIMULATION_RESULTS);
                }

                // Drops a leading zero from the day, so "05" becomes "5"; the month keeps its zero
                // on API 24 and above.
                String testDateSub1 = testDay.substring(0, 1);
                if (testDateSub1.equals("0")) {
                    testDay = testDay.substring(1, 2);
                }

                // On API 24 and above the date reads day.MM.yyyy; older versions give "day.
                // MonthName yyyy".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    testDate = testDate + " seit dem " + testDay + "." + monthStr + "." + testYear;
                } else {
                    testDate = testDate + " seit dem " + testDay + ". " + monthStr + " " + testYear;
                }

                // An HTML line break is used because the text is rendered through Html.fromHtml.
                testDate = testDate + "<br />";

                // The pass percentage is truncated by integer division. Example: 2 passes in 3
                // tests gives 200 / 3 = 66.
                int per = Math.round((success * 100) / total);
                String text = "" + total + "-mal gemacht und " + success + "-mal bestanden (" + per + "% bestanden)";
                testDate = testDate + text;
                TextView desc = statsItem.findViewById(R.id.desc);
                desc.setText(Html.fromHtml(testDate));


                testChart.setData(testStats);
                chartWrapper.addView(testChart);
                container.addView(statsItem);
                // Passing container as the root attaches the spacer layout directly after the
                // card.
                getLayoutInflater().inflate(R.layout.space, container);
            } else {
                Log.d("StatsActivity", "No rresults");
                View statsItem = (View) getLayoutInflater().inflate(R.layout.stats_test_no_results_item, container, false);
                TextView titleText = statsItem.findViewById(R.id.statsQuestionTitle);
                titleText.setText(getResources().getString(R.string.cSIMULATIONS_FOR_CLASSES, names.get(classes.get(o))));

                String descriptionText = getResources().getString(R.string.cNO_TEST_RESULTS);
                TextView desc = statsItem.findViewById(R.id.desc);
                desc.setText(Html.fromHtml(descriptionText));

                container.addView(statsItem);
                getLayoutInflater().inflate(R.layout.space, container);

            }


        }
        //add all item to page and display it
        setContentView(statRoot);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("");
    }

    /**
     * In menu mode the finish waits for the interstitial via showAdOrRun; on detail screens normal
     * back handling returns to the menu beneath.
     */
    @Override
    public void onBackPressed() {
        if (menuMode) {
            adManager.showAdOrRun(this::finish);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleHelper = new LicenceChecker(this);

        getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        userData = new LicenceManager(this);
        statsSync = new SettingsBinder(this, userData);
        adManager = new InterstitialAdManager(this);
        // The interstitial is initialised once here; onResume then calls preloadAd on every return
        // to the activity.
        adManager.initInterstitial();
        menuMode = false;
        options = this.getIntent().getExtras();
        // Picks the screen from the extra. The detail screens leave menuMode false, so leaving
        // them never shows an interstitial.
        if (options != null && options.containsKey("option")) {
            String category = options.getString("option");
            if (category != null && category.equals("questions")) {
                showQuestionStats();
            } else if (category != null && category.equals("tests")) {
                showTestStats();
            } else {
                Intent statsIntent = new Intent(StatsActivity.this, StatsActivity.class);
                startActivity(statsIntent);
            }
        } else {
            //stats menu
            setContentView(R.layout.stats_menu);
            menuMode = true;
            toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getResources().getString(R.string.cMY_STATISTICS));
            setupMenuListeners();
        }
        //check whether to add an ad or not (based on ad settings)
        if (AdBase.adsEnabled(context)) {
            AdBannerLoader
                    .loadBanner(this, findViewById(R.id.adContainer));
        }
        // Both toolbar buttons are looked up in the content view just set, so every screen gets
        // the same back and delete behaviour.
        Button backButton = findViewById(R.id.toolbarBackButton);
        Button clearResultsButton = findViewById(R.id.toolbarDeleteButton);
        //listeners
        backButton.setOnClickListener(v -> onBackClicked(v));
        clearResultsButton.setOnClickListener(v -> showClearDialog(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stats, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.stopChecking();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Same confirmation as the toolbar delete button, but the positive action goes through
            // clearStatsFromMenu.
            case R.id.icClearStats:
                //build dialog box
                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage(context.getString(R.string.cCONFIRM_RESULTS_CLEAR))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> clearStatsFromMenu(dialog, id))
                        .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
                // 3. Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            case R.id.icSearch:
                Intent i = new Intent(StatsActivity.this, SearchActivity.class);
                startActivity(i);
                return true;

            case R.id.icSettings:
                Intent j = new Intent(StatsActivity.this, SettingsActivity.class);
                startActivity(j);
                return true;

            default:
                // For any other item, the whole task is moved to the background before the default
                // handling runs.
                moveTaskToBack(true);
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // statsSync is paused here and resumed in onResume, so it is only active while the
        // activity is in the foreground.
        statsSync.pause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume the checker is destroyed, stats syncing restarts and the next
        // interstitial is preloaded, ready for showAdOrRun.
        lifecycleHelper.destroyChecker();
        statsSync.resume();
        adManager.preloadAd();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // exitApp runs on every stop, including when a child StatsActivity, the search screen or
        // the settings screen is opened on top.
        lifecycleHelper.exitApp();
    }
}
