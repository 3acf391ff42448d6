/*
 * Robolectric tests of how the main menu behaves when the app starts and resumes. They drive it
 * through real clicks on its views and check the activities and dialogs that follow. Each test
 * first puts state in place, such as chosen classes, free tests left, a saved session, a queued
 * notice or an old test set number, and only then calls AppStart.start, so the menu meets that
 * state while it is built. Started activities are checked through the menu's shadow rather than
 * run, and dialogs by their message text. The two test-set tests share switchFromTheOldTestSet,
 * which confirms the switch and waits for the database before it returns.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.NotificationType;
import com.jalreza.de.units.session.LearningSession;
import com.jalreza.de.units.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartAsksForClassesAndTheMenuShowsTheChosenOnes() throws Exception {
        FuhrerscheinActivity menu = AppStart.start();
        // With no class chosen beforehand, the first activity the menu starts must be the class
        // picker, which Host.follow hands back.
        ClassesActivity classes = Host.follow(menu);
        LinearLayout firstLicence = classes.findViewById(R.id.classMenuErsterwerb);
        // Class buttons are looked up by their tag inside the first-licence group, so renaming the
        // tag in the layout breaks this lookup.
        firstLicence.findViewWithTag("classB").performClick();
        Host.settle();
        classes.findViewById(R.id.toolbarBackButton).performClick();
        Host.settle();
        // Back only finishes the picker and nothing recreates the menu, so the menu's onResume is
        // called by hand next to make it read the new choice.
        assertTrue(classes.isFinishing());

        menu.onResume();
        TextView classText = menu.findViewById(R.id.mainMenuClassItemText);
        // The menu line joins the licence kind and the class, here Ersterwerb and B.
        assertEquals("Ersterwerb Klasse B", classText.getText().toString());
    }

    @Test
    public void examItemSpendsAFreeTestAndThenOffersTheFullVersion() throws Exception {
        Host.chooseClasses("B");
        // With one free test left, the first click must spend it and start the exam, and the
        // second must find none and show the demo notice instead.
        new LicenceManager(Host.app()).setTestsLeft(1);
        FuhrerscheinActivity menu = AppStart.start();

        menu.findViewById(R.id.mainMenuTestItem).performClick();
        Intent exam = shadowOf(menu).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), exam.getComponent().getClassName());
        // The exam is only started, never run, so the count must already drop from 1 to 0 on the
        // click itself.
        assertEquals(0, new LicenceManager(Host.app()).getTestsLeft());

        // Clears anything still queued as started, so the null check below sees only what the
        // second click starts.
        Host.forgetStartedActivities();
        menu.onResume();
        menu.findViewById(R.id.mainMenuTestItem).performClick();
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.cDEMO_TESTS_USED), Host.dialogMessage());
    }

    @Test
    public void aRestartReopensTheQuestionsBeingLearnt() throws Exception {
        Host.chooseClasses("B");
        // A saved session over questions 1, 2 and 3 must by itself make start reopen the question
        // screen, with no click.
        SessionManager.saveSession(Host.app(), new LearningSession(7, 1, 3, false, false, false, 5, "", "", false, 0,
                false, new ArrayList<>(Arrays.asList(1, 2, 3)), new Bundle()));
        FuhrerscheinActivity menu = AppStart.start();

        Intent resumed = shadowOf(menu).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), resumed.getComponent().getClassName());
    }

    @Test
    public void aQueuedLicenceNoticeShowsWhenTheMenuResumes() throws Exception {
        Host.chooseClasses("B");
        ((Fuhrerschein) Host.app()).getNotificationQueue().push(NotificationType.DeviceLimitExceeded);
        FuhrerscheinActivity menu = AppStart.start();

        assertEquals(menu.getString(R.string.cDEVICE_LIMIT), Host.dialogMessage());
    }

    @Test
    public void theTheoryItemIsHiddenWhenOnlyTheMofaIsChosen() throws Exception {
        Host.chooseClasses("Mofa");
        FuhrerscheinActivity menu = AppStart.start();
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.mainMenuTheorieItem).getVisibility());
    }

    /** Restarts on the old test set and confirms the switch to the new one. */
    static FuhrerscheinActivity switchFromTheOldTestSet(FuhrerscheinActivity first) throws Exception {
        // Set number 21 is stored before the restart, so start finds the old set and asks to
        // switch.
        new LicenceManager(first).setTestSetNo(21);
        FuhrerscheinActivity menu = AppStart.start();
        assertEquals(menu.getString(R.string.oldTestSetInUseDialog_Text), Host.dialogMessage());
        // Confirms the switch; the wait then holds until the database reports itself initialized
        // again, so callers can read the carried-over answers at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Host.waitFor(() -> com.jalreza.de.units.DatabaseHelper.isDatabaseInitialized(menu));
        return menu;
    }

    @Test
    public void anOldTestSetIsSwitchedToTheNewOneKeepingTheAnswers() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity first = AppStart.start();
        // One wrong answer for question 1 on the old set, which the switch must carry over.
        com.jalreza.de.units.DatabaseHelper.getInstance(first).recordWrongAnswer(1);

        FuhrerscheinActivity menu = switchFromTheOldTestSet(first);
        // The stored set number moves from 21 to 22.
        assertEquals(22, new LicenceManager(menu).getTestSetNo());
        assertEquals(1, (int) com.jalreza.de.units.DatabaseHelper.getInstance(menu).getWrongCount(1));
    }

    @Test
    public void answersFollowTheirQuestionsWhenTheNewSetNumbersThemAnew() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity first = AppStart.start();
        com.jalreza.de.units.DatabaseHelper old = com.jalreza.de.units.DatabaseHelper.getInstance(first);
        // Question 1 gets a wrong answer and question 2 a right one before their catalog numbers
        // are swapped below.
        old.recordWrongAnswer(1);
        old.recordRightAnswer(2);
        // In the old set question 1 had the catalog number that question 2 has in the new one, and the other way round.
        old.getWritableDatabase().execSQL("UPDATE ZQUESTION SET ZFRAGENKATALOG = CASE ZID WHEN 1 THEN ? ELSE ? END WHERE ZID IN (1, 2)",
                new Object[]{"1.1.01-002", "1.1.01-001"});

        FuhrerscheinActivity menu = switchFromTheOldTestSet(first);
        com.jalreza.de.units.DatabaseHelper renumbered = com.jalreza.de.units.DatabaseHelper.getInstance(menu);
        // Answers follow the catalog number, not the id: question 1's wrong answer now counts for
        // question 2, and question 2's right answer counts for question 1.
        assertEquals(1, (int) renumbered.getWrongCount(2));
        assertEquals(1, (int) renumbered.getRightCount(1));
    }
}
