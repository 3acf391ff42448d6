/*
 * Robolectric tests of the statistics and search screens. The statistics tests hand in an exam
 * through ExamTest and poll until LicenceManager's question stats count every question of the
 * sheet. Only then do they start the menu again, so the screens read the new numbers. The search
 * tests choose class B, press search and poll for the result list's adapter, because results
 * arrive after the click. Screens further on are reached by following the intent each activity
 * starts.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.Question;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StatsAndSearchTest {

    /**
     * Opens the statistics menu from the main menu, clicks the given item and returns the
     * statistics screen that the click starts.
     */
    static StatsActivity openStats(FuhrerscheinActivity menu, int item) {
        StatsActivity statsMenu = Host.open(menu, R.id.mainMenuStatsItem);
        statsMenu.findViewById(item).performClick();
        StatsActivity stats = Host.follow(statsMenu);
        Host.settle();
        return stats;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theStatisticsShowTheExamsAndAnswersOfThisRun() throws Exception {
        TestActivity exam = ExamTest.openExam();
        ExamTest.answerAll(exam, true);
        ExamTest.handIn(exam);
        // The exam's private questions list gives the sheet size, the number every count below is
        // compared with.
        int sheet = Host.<ArrayList<Question>>field(exam, "questions").size();
        // With every answer right, index 0 of the question stats must reach the sheet size;
        // waitFor polls because the stats may not be written yet when handIn returns.
        Host.waitFor(() -> new com.jalreza.de.units.LicenceManager(exam).getQuestionStats().get(0) == sheet);
        FuhrerscheinActivity menu = AppStart.start();

        StatsActivity tests = openStats(menu, R.id.statsMenuTestsItem);
        String desc = ((TextView) tests.findViewById(R.id.desc)).getText().toString();
        // One exam taken and passed gives 100%; only the end of the sentence is checked, so the
        // text before it may change.
        assertTrue(desc, desc.endsWith("1-mal gemacht und 1-mal bestanden (100% bestanden)"));
        android.view.View chart = ((android.view.ViewGroup) tests.findViewById(R.id.statsTestChart)).getChildAt(0);
        // Draws the chart twice into fresh bitmaps and needs identical pixels, so drawing must not
        // change what the chart shows the next time.
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        chart.draw(new android.graphics.Canvas(drawn));
        android.graphics.Bitmap redrawn = android.graphics.Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        chart.draw(new android.graphics.Canvas(redrawn));
        assertTrue(drawn.sameAs(redrawn));

        StatsActivity questions = openStats(menu, R.id.statsMenuQuestionsItem);
        // All answers were right, so the right count shown equals the sheet size.
        assertEquals(String.valueOf(sheet), ((TextView) questions.findViewById(R.id.statsQuestionsRightCount)).getText().toString());
    }

    @Test
    public void resettingTheStatisticsForgetsTheAnswersAfterConfirmation() throws Exception {
        TestActivity exam = ExamTest.openExam();
        ExamTest.answerAll(exam, false);
        ExamTest.handIn(exam);
        int sheet = Host.<ArrayList<Question>>field(exam, "questions").size();
        // All answers were wrong here, so index 1 is the count that must reach the sheet size.
        Host.waitFor(() -> new com.jalreza.de.units.LicenceManager(exam).getQuestionStats().get(1) == sheet);
        FuhrerscheinActivity menu = AppStart.start();
        StatsActivity questions = openStats(menu, R.id.statsMenuQuestionsItem);

        // Delete only asks first; the reset happens on the dialog's positive button, and settle
        // lets it run before the check.
        questions.findViewById(R.id.toolbarDeleteButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(0, (int) new com.jalreza.de.units.LicenceManager(menu).getQuestionStats().get(1));
    }

    @Test
    public void aSearchFindsQuestionsOfTheChosenClassesAndOpensThem() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity menu = AppStart.start();
        SearchActivity search = Host.open(menu, R.id.mainMenuSearchItem);

        ((TextView) search.findViewById(R.id.editSearch)).setText("Pkw");
        search.findViewById(R.id.searchButton).performClick();
        ListView results = search.findViewById(R.id.listView);
        // Results arrive after the click, so the test polls until the list has an adapter.
        Host.waitFor(() -> results.getAdapter() != null);
        assertEquals(7, results.getAdapter().getCount());

        // Clicking position 2 must open the question screen over all 7 hits, passed as qids,
        // starting at index 2, passed as qIndex.
        shadowOf(results).performItemClick(2);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntegerArrayListExtra("qids").size());
        assertEquals(2, open.getIntExtra("qIndex", -1));
    }

    @Test
    public void anEmptySearchFindsNothing() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity menu = AppStart.start();
        SearchActivity search = Host.open(menu, R.id.mainMenuSearchItem);

        // No text is typed: the search must still finish, with an empty adapter, and open nothing.
        search.findViewById(R.id.searchButton).performClick();
        ListView results = search.findViewById(R.id.listView);
        Host.waitFor(() -> results.getAdapter() != null);
        assertEquals(0, results.getAdapter().getCount());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void leavingTheStatisticsMenuClosesItWhenNoAdIsLoaded() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity menu = AppStart.start();
        StatsActivity statsMenu = Host.open(menu, R.id.mainMenuStatsItem);
        // settle lets the screen finish its start work before back is pressed.
        Host.settle();

        statsMenu.findViewById(R.id.toolbarBackButton).performClick();
        assertTrue(statsMenu.isFinishing());
    }

    @Test
    public void aSystemSearchIsForwardedToTheSearchScreen() throws Exception {
        Host.chooseClasses("B");
        AppStart.start();
        // Drops what the first start opened, so the next started activity is the one the search
        // intent causes.
        Host.forgetStartedActivities();
        Intent systemSearch = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Vorfahrt");
        // A second menu is built straight from an ACTION_SEARCH intent that carries the query, the
        // way the system delivers a search.
        FuhrerscheinActivity menu = org.robolectric.Robolectric.buildActivity(FuhrerscheinActivity.class, systemSearch).setup().get();

        Intent forwarded = shadowOf(menu).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), forwarded.getComponent().getClassName());
        // The query text must be passed on as searchString.
        assertEquals("Vorfahrt", forwarded.getStringExtra("searchString"));
    }
}
