/*
 * Plays whole exams through TestActivity for chosen licence classes, using Host to set up the
 * device and AppStart to reach the main menu. The helpers open the exam and wait for its sheet,
 * write answers straight into the Question objects, and hand in through the counter button's
 * confirmation dialog. The tests then check the result screen, the saved results, the time limit,
 * restoring after a restart, scrolling to the answers and the vehicle dialog.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.Question;
import com.jalreza.de.units.ValueSet;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    /** Opens an exam for class B from the main menu and waits for its sheet. */
    static TestActivity openExam() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity menu = AppStart.start();
        TestActivity exam = Host.open(menu, R.id.mainMenuTestItem);
        // The sheet is read from the activity's private questions field because it arrives from a
        // background load; a non-empty list means TestLoadTask has delivered.
        Host.waitFor(() -> !Host.<ArrayList<Question>>field(exam, "questions").isEmpty());
        Host.pass(Duration.ofSeconds(2));
        return exam;
    }

    /** Gives every answer of the sheet as the check boxes and number fields set them, right or wrong. */
    static void answerAll(TestActivity exam, boolean right) throws Exception {
        for (Question question : Host.<ArrayList<Question>>field(exam, "questions")) {
            if (question.isInput()) {
                // A wrong run enters "1" in both number fields, which is wrong only where the
                // expected value differs from "1".
                question.setUserAnswer1(right ? question.getInputValue1() : "1");
                question.setUserAnswer2(right ? question.getInputValue2() : "1");
            } else {
                // Ticks exactly the valid boxes when right is true and exactly the invalid ones
                // when false; valid, invalid, valid becomes ticked, unticked, ticked, or the
                // reverse.
                question.setChecked1(question.isAnswer1Valid() == right);
                question.setChecked2(question.isAnswer2Valid() == right);
                // The third box is ticked only when a third answer exists, so two-answer questions
                // keep it unticked either way.
                question.setChecked3(question.getAnswer3() != null && question.isAnswer3Valid() == right);
            }
        }
    }

    /** Hands the exam in through the counter button and its confirmation. */
    static void handIn(TestActivity exam) {
        exam.findViewById(R.id.qCounterButton).performClick();
        // The counter button opens a confirmation; its positive button hands the exam in, and
        // settle lets the result screen and background saving run.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    static Button resultOf(TestActivity exam) {
        return exam.findViewById(R.id.button);
    }

    @Test
    public void aFullyRightExamIsPassedAndAppearsInTheStatistics() throws Exception {
        TestActivity exam = openExam();
        answerAll(exam, true);
        handIn(exam);

        assertEquals(exam.getString(R.string.cPASSED), resultOf(exam).getText().toString());
        // One saved result shows that handing in recorded exactly this exam.
        ArrayList<ValueSet> results = DatabaseHelper.getInstance(exam).getTestResults(3);
        assertEquals(1, results.size());
    }

    @Test
    public void aWronglyAnsweredExamFailsWithItsErrorPoints() throws Exception {
        TestActivity exam = openExam();
        int points = 0;
        // Sums all points before answering, since a fully wrong class B sheet must fail by exactly
        // this total; points of 5, 4 and 2 would give 11 in the failed-points text.
        for (Question question : Host.<ArrayList<Question>>field(exam, "questions")) {
            points += question.getPoints();
        }
        answerAll(exam, false);
        handIn(exam);

        assertEquals(exam.getString(R.string.cFAILED), resultOf(exam).getText().toString());
        TextView failedPoints = exam.findViewById(R.id.text1);
        assertEquals(exam.getString(R.string.cFAILED_POINTS_PROPER, "B", points), failedPoints.getText().toString());
    }

    @Test
    public void eachClassIsJudgedByItsOwnFivePointErrors() throws Exception {
        // Two chosen classes give one result row each in resultsContainer, A's row first and B's
        // second, as the assertions below expect.
        Host.chooseClasses("A", "B");
        FuhrerscheinActivity menu = AppStart.start();
        TestActivity exam = Host.open(menu, R.id.mainMenuTestItem);
        Host.waitFor(() -> !Host.<ArrayList<Question>>field(exam, "questions").isEmpty());
        Host.pass(Duration.ofSeconds(2));
        answerAll(exam, true);
        for (Question question : Host.<ArrayList<Question>>field(exam, "questions")) {
            if (question.getClassName().equals("A") && question.getPoints() == 5) {
                // Flips the first box of every class A five-point question, turning each right
                // answer wrong; A must then fail on these while B still passes.
                question.setChecked1(!question.isChecked1());
            }
        }
        handIn(exam);

        android.view.ViewGroup results = exam.findViewById(R.id.resultsContainer);
        assertEquals(exam.getString(R.string.cFAILED), ((Button) results.getChildAt(0).findViewById(R.id.button)).getText().toString());
        assertEquals(exam.getString(R.string.cPASSED), ((Button) results.getChildAt(1).findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void whenTheTimeIsOverTheExamIsHandedIn() throws Exception {
        TestActivity exam = openExam();
        answerAll(exam, true);
        // Forty-one simulated minutes pass with the exam open and nothing handed in; the time-over
        // dialog must then be showing.
        Host.pass(Duration.ofMinutes(41));

        AlertDialog timeOver = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(exam.getString(R.string.cTIME_IS_OVER), shadowOf(timeOver).getMessage().toString());
        // Confirming the time-over dialog hands in the answers already given, which are all right,
        // so the exam passes.
        timeOver.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(exam.getString(R.string.cPASSED), resultOf(exam).getText().toString());
    }

    @Test
    public void anExamLeftMidwayIsRestoredAfterARestart() throws Exception {
        TestActivity exam = openExam();
        ArrayList<Question> sheet = Host.field(exam, "questions");
        sheet.get(0).setChecked1(true);
        // Moving on and three simulated seconds come before the new start, so the tick on the
        // first question is in the state that is restored.
        exam.findViewById(R.id.qNextButton).performClick();
        Host.pass(Duration.ofSeconds(3));

        // A second start resets process state through Host.newProcess; the menu then starts the
        // unfinished exam by itself, and Host.follow builds it.
        FuhrerscheinActivity menu = AppStart.start();
        TestActivity restored = Host.follow(menu);
        Host.settle();
        ArrayList<Question> again = Host.field(restored, "questions");
        assertEquals(sheet.size(), again.size());
        assertEquals(sheet.get(0).getRowId(), again.get(0).getRowId());
        // The same sheet size, first question and tick must all come back.
        assertTrue(again.get(0).isChecked1());
    }

    @Test
    public void everyAnswerOfThePictureQuestionCanBeReachedAndTicked() throws Exception {
        TestActivity exam = openExam();
        ArrayList<Question> sheet = Host.field(exam, "questions");
        int picture = 0;
        // Finds the first question with a picture; the sheet must contain one.
        while (!sheet.get(picture).hasImage()) {
            picture++;
        }
        // The up button, a tap on the row at the picture's index in testDialogQuestionsContainer,
        // and the down button are pressed in turn, each given a simulated second.
        exam.findViewById(R.id.qButtonUp).performClick();
        Host.pass(Duration.ofSeconds(1));
        ((android.view.ViewGroup) exam.findViewById(R.id.testDialogQuestionsContainer)).getChildAt(picture).performClick();
        Host.pass(Duration.ofSeconds(1));
        exam.findViewById(R.id.qButtonDown).performClick();
        Host.pass(Duration.ofSeconds(1));
        // tickEveryAnswer fails on a box that can't be scrolled fully into sight or ticked; after
        // it, all three boxes must be checked on the question.
        Host.tickEveryAnswer(exam.findViewById(R.id.viewAnimator1));
        assertTrue(sheet.get(picture).isChecked1() && sheet.get(picture).isChecked2() && sheet.get(picture).isChecked3());
    }

    @Test
    public void theVehicleButtonDescribesTheExamVehicleOfTheClass() throws Exception {
        TestActivity exam = openExam();
        ArrayList<Question> sheet = Host.field(exam, "questions");
        exam.findViewById(R.id.qVehicleButton).performClick();

        android.app.Dialog vehicle = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The title names the class of the first question: Grundstoff as it stands, anything else
        // as Klasse B, since only class B was chosen.
        String expected = sheet.get(0).getClassName().equals("Grundstoff") ? "Grundstoff" : "Klasse B";
        assertEquals(exam.getString(R.string.cTEST_VEHICLE_DIALOG_TITLE, expected),
                ((TextView) vehicle.findViewById(R.id.vehicle_dialog_title)).getText().toString());
    }
}
