/*
 * Robolectric tests that drive the learning screens through their real views. Each test starts the
 * app with AppStart, clicks menu items and uses Host.follow to get the activity that click
 * started. It then checks the result through DatabaseHelper counts, LicenceManager, toasts and
 * dialog messages. The static helpers openLearnMenu, openChapter, findText, slide, shown and
 * answer are also used by MediaTest. They read private QuestionActivity fields by name through
 * Host.field. Order matters: classes are chosen before AppStart.start, and started activities are
 * forgotten before the click whose target is followed.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.Question;
import com.jalreza.de.units.TipDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, so activities, dialogs, toasts and the text-to-speech engine are
 * shadowed objects that the tests can inspect and trigger directly.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnTest {

    /** Opens the learn menu from the main menu with class B chosen. */
    static LearnActivity openLearnMenu() throws Exception {
        // The class choice is made before the start, so the menu activity is created with class B
        // already in place.
        Host.chooseClasses("B");
        FuhrerscheinActivity menu = AppStart.start();
        // Clearing the record of started activities means Host.follow below sees the activity
        // started by the learn item click, not one recorded while the app was starting.
        Host.forgetStartedActivities();
        menu.findViewById(R.id.mainMenuLearnItem).performClick();
        return Host.follow(menu);
    }

    /** Opens a chapter of the learn menu, by its number, and then the questions of one of its filters. */
    static QuestionActivity openChapter(String chapter, int filter) throws Exception {
        // findText finds the TextView holding the chapter number, such as "1.3". The click goes to
        // the view two levels above it, which reacts to the click. If no row shows that number,
        // findText returns null and the cast line throws.
        LearnActivity learn = openLearnMenu();
        ((View) findText(learn.findViewById(R.id.learnContainer), chapter).getParent().getParent()).performClick();
        LearnActivity chapterMenu = Host.follow(learn);
        // Pending work on the chapter menu is allowed to finish before its tagged filter items are
        // looked up.
        Host.settle();
        // Filters are found by tag, so filter 6 means the view tagged "item6" anywhere in the
        // window. If no such tag exists, this throws a NullPointerException.
        chapterMenu.getWindow().getDecorView().findViewWithTag("item" + filter).performClick();
        QuestionActivity questions = Host.follow(chapterMenu);
        // One second of clock time passes before the question screen is handed back, so callers
        // read a question that has already been shown.
        Host.pass(Duration.ofSeconds(1));
        return questions;
    }

    /**
     * Depth-first, pre-order search for the first view whose whole text equals the given text
     * exactly. The root is checked before its children, and children are searched in index order.
     * Null is returned when nothing matches anywhere below root. For example, searching for "1.3"
     * does not match a TextView showing "1.3 Gefahrenlehre".
     */
    static View findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the private list "slides" and the private index "slideIndex", and returns the slide
     * view currently in front. It throws if the index lies outside the list.
     */
    static View slide(QuestionActivity questions) throws Exception {
        return Host.<java.util.List<View>>field(questions, "slides").get(Host.<Integer>field(questions, "slideIndex"));
    }

    /**
     * Reads the private field "currentQuestion", the question the screen is presenting.
     */
    static Question shown(QuestionActivity questions) throws Exception {
        return Host.field(questions, "currentQuestion");
    }

    /** Ticks the valid answers of the shown question, or only the invalid ones, and evaluates. */
    static Question answer(QuestionActivity questions, boolean right) throws Exception {
        // The question is read before any click, so the value returned is the one that was
        // evaluated even if the screen changes afterwards.
        Question question = shown(questions);
        // valid[i] and boxes[i] refer to the same answer, so index 0 is answer 1 and checkBox1.
        boolean[] valid = {question.isAnswer1Valid(), question.isAnswer2Valid(), question.isAnswer3Valid()};
        int[] boxes = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3};
        for (int i = 0; i < 3; i++) {
            // A box is ticked when its answer's validity equals the wanted outcome. The third box
            // is skipped when the question has no third answer. Example: with validity {true,
            // false, true} and right == false, only checkBox2 is ticked. If every answer is valid
            // and right is false, nothing is ticked and an empty answer is evaluated.
            if (valid[i] == right && (i < 2 || question.getAnswer3() != null)) {
                ((CheckBox) slide(questions).findViewById(boxes[i])).performClick();
            }
        }
        // Evaluation happens only through the answer button; settling lets its database writes,
        // toasts and dialogs complete before the caller asserts.
        questions.findViewById(R.id.qAnswerButton).performClick();
        Host.settle();
        return question;
    }

    /**
     * The first question of filter 0 in chapter 1.3 is answered right. The toast must read
     * "Richtig!" and the right count of that row becomes 1. After moving on, a wrong answer must
     * toast "Falsch!" and raise the second row's wrong count to 1. The remaining count in
     * LicenceManager must then be 298.
     */
    @Test
    public void aRightAndAWrongAnswerAreCountedAndUseTheFreeEvaluations() throws Exception {
        QuestionActivity questions = openChapter("1.3", 0);
        DatabaseHelper db = DatabaseHelper.getInstance(questions);

        Question first = answer(questions, true);
        assertEquals("Richtig!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, (int) db.getRightCount(first.getRowId()));

        // The next button moves the slide, and the second of clock time lets the new question
        // become current before answer reads it.
        questions.findViewById(R.id.qNextButton).performClick();
        Host.pass(Duration.ofSeconds(1));
        Question second = answer(questions, false);
        assertEquals("Falsch!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, (int) db.getWrongCount(second.getRowId()));
        assertEquals(298, new LicenceManager(questions).getQuestionsLeft());
    }

    /**
     * With the available evaluations set to 0 before answering, the right count stays 0 and the
     * demo-used message is shown as a dialog instead.
     */
    @Test
    public void withoutFreeEvaluationsTheAnswerIsNotEvaluated() throws Exception {
        QuestionActivity questions = openChapter("1.3", 0);
        new LicenceManager(questions).setAvailableEvaluations(0);

        Question question = answer(questions, true);
        assertEquals(0, (int) DatabaseHelper.getInstance(questions).getRightCount(question.getRowId()));
        assertEquals(questions.getString(R.string.cDEMO_EVALUATIONS_USED), Host.dialogMessage());
    }

    /**
     * Filter 6 of chapter 1.2 opens on an input question. Pressing the answer button with both
     * fields empty must record one wrong answer. The next question is then answered with its own
     * stored values and must record one right answer.
     */
    @Test
    public void aNumberQuestionIsCheckedAndAnEmptyInputCountsAsWrong() throws Exception {
        QuestionActivity questions = openChapter("1.2", 6);
        Question question = shown(questions);
        assertTrue(question.isInput());
        questions.findViewById(R.id.qAnswerButton).performClick();
        Host.settle();
        assertEquals(1, (int) DatabaseHelper.getInstance(questions).getWrongCount(question.getRowId()));

        questions.findViewById(R.id.qNextButton).performClick();
        Host.pass(Duration.ofSeconds(1));
        Question next = shown(questions);
        EditText input1 = slide(questions).findViewById(R.id.input1);
        EditText input2 = slide(questions).findViewById(R.id.input2);
        // A single ACTION_DOWN touch at (1, 1) on the first field must open the keypad dialog,
        // which holds keyboardView. It is dismissed before the text is set directly.
        input1.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        android.app.Dialog keypad = ShadowDialog.getLatestDialog();
        assertNotNull(keypad.findViewById(R.id.keyboardView));
        keypad.dismiss();
        input1.setText(next.getInputValue1());
        // The second field is filled only when it is visible, so questions with a single value get
        // just one input.
        if (input2.getVisibility() == View.VISIBLE) {
            input2.setText(next.getInputValue2());
        }
        questions.findViewById(R.id.qAnswerButton).performClick();
        Host.settle();
        assertEquals(1, (int) DatabaseHelper.getInstance(questions).getRightCount(next.getRowId()));
    }

    /**
     * Filter 4 of chapter 1.3 holds no questions, so clicking it starts no activity and only shows
     * the no-question message.
     */
    @Test
    public void aFilterWithoutQuestionsOnlySaysSo() throws Exception {
        LearnActivity learn = openLearnMenu();
        ((View) findText(learn.findViewById(R.id.learnContainer), "1.3").getParent().getParent()).performClick();
        LearnActivity chapterMenu = Host.follow(learn);
        Host.settle();
        // Forgetting earlier activities here makes the null check below mean that this click alone
        // started nothing.
        Host.forgetStartedActivities();
        chapterMenu.getWindow().getDecorView().findViewWithTag("item4").performClick();

        assertNull(shadowOf(chapterMenu).getNextStartedActivity());
        assertEquals(chapterMenu.getString(R.string.cNO_QUESTION_FOUND), Host.dialogMessage());
    }

    /**
     * The info button must open a TipDialog, and the hard button must mark the shown question as
     * difficult in the database.
     */
    @Test
    public void theTipAndTheDifficultMarkOfAQuestion() throws Exception {
        QuestionActivity questions = openChapter("1.3", 0);
        Question question = shown(questions);

        questions.findViewById(R.id.qInfoButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipDialog);

        questions.findViewById(R.id.qHardButton).performClick();
        assertTrue(DatabaseHelper.getInstance(questions).isDifficult(question.getRowId()));
    }

    /**
     * A wrong answer given from the learn menu's first item must show up in the most-wrong list
     * and reopen that same question.
     */
    @Test
    public void aWronglyAnsweredQuestionIsListedAmongTheMostWrong() throws Exception {
        LearnActivity learn = openLearnMenu();
        Host.settle();
        learn.getWindow().getDecorView().findViewWithTag("item0").performClick();
        QuestionActivity questions = Host.follow(learn);
        Host.pass(Duration.ofSeconds(1));
        // The loop skips input and video questions, because answer only ticks checkboxes. It has
        // no bound and ends at the first other question.
        while (shown(questions).isInput() || shown(questions).isVideo()) {
            questions.findViewById(R.id.qNextButton).performClick();
            Host.pass(Duration.ofSeconds(1));
        }
        Question wrong = answer(questions, false);

        Host.forgetStartedActivities();
        // item12 opens MostWrongActivity. Its counter must read "[1]", since exactly one wrong
        // answer has been recorded in this test.
        learn.getWindow().getDecorView().findViewWithTag("item12").performClick();
        MostWrongActivity modes = Host.follow(learn);
        assertEquals("[1]", ((TextView) modes.findViewById(R.id.mostWrong100Counter)).getText().toString());
        modes.findViewById(R.id.mostWrong100).performClick();
        MostWrongActivity list = Host.follow(modes);
        Host.settle();
        android.widget.ListView rows = list.findViewById(R.id.listView);
        assertEquals(1, rows.getAdapter().getCount());
        // Clicking the single row must open a question screen showing the row id that was answered
        // wrong.
        shadowOf(rows).performItemClick(0);
        QuestionActivity again = Host.follow(list);
        Host.pass(Duration.ofSeconds(1));
        assertEquals(wrong.getRowId(), shown(again).getRowId());
    }

    /**
     * Speech is switched on through the "TTS" flag in "userDetails" before the app starts, and
     * German is registered as an available language. The engine's init callback is fired here by
     * hand with SUCCESS. Moving to the next question must then hand some text to the engine.
     */
    @Test
    public void theQuestionIsReadAloudWhenSpeechIsOn() throws Exception {
        Host.app().getSharedPreferences("userDetails", 0).edit().putBoolean("TTS", true).apply();
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.GERMAN);
        QuestionActivity questions = openChapter("1.3", 0);
        android.speech.tts.TextToSpeech engine = Host.field(Host.field(questions, "speechUnit"), "tts");
        shadowOf(engine).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        questions.findViewById(R.id.qNextButton).performClick();
        Host.pass(Duration.ofSeconds(1));

        assertNotNull(shadowOf(engine).getLastSpokenText());
    }

    /** Opens effective learning from the main menu with class B chosen. */
    static EffectiveLearningActivity openEffectiveLearning() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity menu = AppStart.start();
        // Host.open clicks the effective-learning item of the menu and returns the activity that
        // click started.
        EffectiveLearningActivity phases = Host.open(menu, R.id.mainMenuEffectiveItem);
        Host.settle();
        return phases;
    }

    /**
     * With nothing answered yet, the top message box must ask for all questions to be answered
     * first.
     */
    @Test
    public void effectiveLearningFirstAsksToAnswerAllQuestions() throws Exception {
        EffectiveLearningActivity phases = openEffectiveLearning();
        assertEquals(phases.getString(R.string.cMAKE_ALL_QUESTIONS_FIRST),
                ((TextView) phases.findViewById(R.id.topMessageBox)).getText().toString());
    }

    /**
     * The daily exam container is hidden at first. After a wrong answer is recorded for every id
     * returned by getQuestionIds(0, 0), a direct onResume must show it. After switching to class
     * A, a further onResume must still build the phase screen with a learnMenuItem.
     */
    @Test
    public void effectiveLearningShowsEachPhaseAgainWhenItResumes() throws Exception {
        EffectiveLearningActivity phases = openEffectiveLearning();
        View dailyExam = phases.findViewById(R.id.dailyTestContainer);
        assertEquals(View.GONE, dailyExam.getVisibility());

        DatabaseHelper db = DatabaseHelper.getInstance(phases);
        for (Integer id : db.getQuestionIds(0, 0)) {
            db.recordWrongAnswer(id);
        }
        // onResume is called directly rather than through the lifecycle, so only the code that
        // rebuilds the phases runs again.
        phases.onResume();
        assertEquals(View.VISIBLE, dailyExam.getVisibility());

        Host.chooseClasses("A");
        phases.onResume();
        assertNotNull(phases.findViewById(R.id.learnMenuItem));
    }

    /**
     * After an evaluated answer, a pause and resume must leave the right count at 1, so showing
     * the evaluated slide again is not a second evaluation.
     */
    @Test
    public void anEvaluatedAnswerShownAgainAfterAPauseIsNotCountedTwice() throws Exception {
        QuestionActivity questions = openChapter("1.3", 0);
        Question question = answer(questions, true);
        questions.onPause();
        questions.onResume();
        assertEquals(1, (int) DatabaseHelper.getInstance(questions).getRightCount(question.getRowId()));
    }

    /**
     * QuestionActivity is built without any intent extras. It must still show a question that can
     * be marked difficult and answered. After a wrong answer, the same question must stay on
     * screen.
     */
    @Test
    public void questionsOpenedWithoutAFilterCanBeMarkedAndAnswered() throws Exception {
        Host.chooseClasses("B");
        AppStart.start();
        QuestionActivity questions = org.robolectric.Robolectric.buildActivity(QuestionActivity.class).setup().get();
        Host.pass(Duration.ofSeconds(1));
        Question question = shown(questions);
        questions.findViewById(R.id.qHardButton).performClick();
        assertTrue(DatabaseHelper.getInstance(questions).isDifficult(question.getRowId()));

        while (shown(questions).isInput() || shown(questions).isVideo()) {
            questions.findViewById(R.id.qNextButton).performClick();
            Host.pass(Duration.ofSeconds(1));
        }
        Question wrong = answer(questions, false);
        assertEquals(wrong.getRowId(), shown(questions).getRowId());
    }

    /**
     * With class B chosen, the theory list holds "Vorfahrt" but not "Ladung und Fahrzeug".
     * Clicking the parent of the "Vorfahrt" title opens its page, and that page's first item opens
     * questions whose catalog starts with "1.".
     */
    @Test
    public void theTheoryPagesOfTheChosenClassesOpenTheirQuestions() throws Exception {
        Host.chooseClasses("B");
        FuhrerscheinActivity menu = AppStart.start();
        LearnActivity theory = Host.open(menu, R.id.mainMenuTheorieItem);
        Host.settle();
        View vorfahrt = findText(theory.findViewById(R.id.learnContainer), "Vorfahrt");
        assertNotNull(vorfahrt);
        assertNull(findText(theory.findViewById(R.id.learnContainer), "Ladung und Fahrzeug"));

        ((View) vorfahrt.getParent()).performClick();
        LearnActivity page = Host.follow(theory);
        Host.settle();
        page.getWindow().getDecorView().findViewWithTag("item0").performClick();
        QuestionActivity questions = Host.follow(page);
        Host.pass(Duration.ofSeconds(1));
        assertTrue(shown(questions).getCatalog().startsWith("1."));
    }

    /**
     * Up to five next clicks are made to reach a question with an image in chapter 1.1. The
     * assertion fails if none appears. Host.tickEveryAnswer then works through the slide animator.
     */
    @Test
    public void everyAnswerOfAPictureQuestionCanBeReachedAndTicked() throws Exception {
        QuestionActivity questions = openChapter("1.1", 0);
        for (int i = 0; i < 5 && !shown(questions).hasImage(); i++) {
            questions.findViewById(R.id.qNextButton).performClick();
            Host.pass(Duration.ofSeconds(1));
        }
        assertTrue(shown(questions).hasImage());
        Host.tickEveryAnswer(questions.findViewById(R.id.qAnimator));
    }

    /**
     * With classes A and C chosen, each gets its own "Klasse" header. The cargo page must be
     * visible, and clicking it must open a page with the matching header and a WebView whose
     * loaded data contains the page text.
     */
    @Test
    public void eachChosenClassHeadsItsOwnTheoryPages() throws Exception {
        Host.chooseClasses("A", "C");
        FuhrerscheinActivity menu = AppStart.start();
        LearnActivity theory = Host.open(menu, R.id.mainMenuTheorieItem);
        Host.settle();
        View container = theory.findViewById(R.id.learnContainer);
        assertNotNull(findText(container, "Klasse A"));
        assertNotNull(findText(container, "Klasse C"));
        View cargo = findText(container, "Ladung und Fahrzeug");
        assertNotNull(cargo);
        assertTrue(cargo.isShown());

        ((View) cargo.getParent()).performClick();
        LearnActivity page = Host.follow(theory);
        Host.settle();
        assertEquals("Ladung und Fahrzeug", ((TextView) page.findViewById(R.id.theorie_header_text)).getText().toString());
        android.webkit.WebView text = page.findViewById(R.id.tvExpandableDescriptionHolder);
        assertTrue(shadowOf(text).getLastLoadData().data.contains("Ladung muss gesichert sein."));
    }

    /**
     * The theory row with that title is deleted with a bound parameter before the theory screen is
     * opened. Class A must then get no header while class B keeps its header.
     */
    @Test
    public void aClassWithoutOwnTheoryPagesGetsNoHeader() throws Exception {
        Host.chooseClasses("A", "B");
        FuhrerscheinActivity menu = AppStart.start();
        DatabaseHelper.getInstance(menu).getWritableDatabase().execSQL("DELETE FROM ZTHEORIE WHERE ZTITLE = ?", new Object[]{"Motorrad: Schräglage und Bremsen"});
        LearnActivity theory = Host.open(menu, R.id.mainMenuTheorieItem);
        Host.settle();
        View container = theory.findViewById(R.id.learnContainer);
        assertNull(findText(container, "Klasse A"));
        assertNotNull(findText(container, "Klasse B"));
    }

    /**
     * Filter 7 of chapter 1.2 starts on a question whose catalog contains "-M". The star button is
     * pressed until a different row is shown, at most 20 times, so the test fails instead of
     * looping forever. The variation must belong to catalog "1.2.02-010-M" and its text must
     * mention "70".
     */
    @Test
    public void theStarShowsAnotherVariationOfAQuestion() throws Exception {
        QuestionActivity questions = openChapter("1.2", 7);
        Question master = shown(questions);
        assertTrue(master.getCatalog().contains("-M"));
        for (int i = 0; i < 20 && shown(questions).getRowId().equals(master.getRowId()); i++) {
            questions.findViewById(R.id.qStarButton).performClick();
            Host.settle();
        }
        Question variation = shown(questions);
        assertTrue(variation.getCatalog().startsWith("1.2.02-010-M"));
        assertTrue(variation.getQuestionText(), variation.getQuestionText().contains("70"));
    }
}
