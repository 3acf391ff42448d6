/*
 * Builds the "effective learning" screen, which leads the learner through phases worked out from
 * answer counts in the question database. On each resume, ProgressState.computeCategory sorts
 * progress into a LearnCategory and returns the matching count. The update methods then show, hide
 * or rebuild the message boxes, the daily test button, the learn or most-wrong item, the
 * three-times item and the ready message for that category. The learn and most-wrong items share
 * one container, and each clears it when the phase no longer fits, so the order of those two calls
 * in onResume matters. The daily test is gated by a next-midnight timestamp that
 * scheduleDailyExamMidnight writes to shared preferences and isDailyExamAvailable reads.
 */
package com.jalreza.de;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalreza.de.units.AdBannerLoader;
import com.jalreza.de.units.AdBase;
import com.jalreza.de.units.AppUtils;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.FontUtils;
import com.jalreza.de.units.LicenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EffectiveLearningActivity extends Activity {

    /**
     * Holds the category from the last computeCategory call; onResume recomputes it before any
     * update method reads it.
     */
    private ProgressState progressState;

    private LicenceManager catalogSettings;
    private DatabaseHelper database;

    private LinearLayout dailyTestContainer;
    private LinearLayout menuButtonContainer;
    private LinearLayout makeThreeTimesContainer;

    /**
     * Sets the top and bottom motivation texts for the current category. Both boxes are made
     * visible first so that, after a WRONGS_FINISHED pass has hidden them, they come back once
     * another category applies.
     */
    private void updateMessageBoxes (ProgressState progressState) {

        TextView topTextView = findViewById(R.id.topMessageBox);
        TextView bottomTextView = findViewById(R.id.bottomMessageBox);

        topTextView.setVisibility(View.VISIBLE);
        bottomTextView.setVisibility(View.VISIBLE);

        switch (progressState.category) {
            case NOT_DONE_MORE_THAN_500:
                topTextView.setText(R.string.cMAKE_ALL_QUESTIONS_FIRST);
                bottomTextView.setText(R.string.cDO_NOT_DONE_MORE_THAN_500);
                break;
            case NOT_DONE_200_500:
                topTextView.setText(R.string.cMAKE_ALL_QUESTIONS_FIRST);
                bottomTextView.setText(R.string.cDO_NOT_DONE_MORE_THAN_200);
                break;
            case NOT_DONE_50_200:
                topTextView.setText(R.string.cMAKE_ALL_QUESTIONS_FIRST);
                bottomTextView.setText(R.string.cDO_NOT_DONE_MORE_THAN_50);
                break;
            case NOT_DONE_0_50:
                topTextView.setText(R.string.cMAKE_ALL_QUESTIONS_FIRST);
                bottomTextView.setText(R.string.cDO_NOT_DONE_MORE_THAN_0);
                break;
            case MOST_WRONG_100:
                topTextView.setText(R.string.cMAKE_MOST_WRONG_100);
                bottomTextView.setText(R.string.cMOST_WRONG_MOTIVATION_100);
                break;
            case MOST_WRONG_50_100:
                topTextView.setText(R.string.cMAKE_MOST_WRONG_50_100);
                bottomTextView.setText(R.string.cMOST_WRONG_MOTIVATION_50_100);
                break;
            case MOST_WRONG_25_50:
                topTextView.setText(R.string.cMAKE_MOST_WRONG_25_50);
                bottomTextView.setText(R.string.cMOST_WRONG_MOTIVATION_25_50);
                break;
            case WRONGS_FINISHED:
                topTextView.setVisibility(View.GONE);
                bottomTextView.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Shown only in the most-wrong phase. The test button is inflated only while no menuContainer
     * exists inside the button container, and it is removed with removeAllViews once the day's
     * exam is done. When the exam is available and the button already exists, nothing changes, so
     * the message set when the button was built stays.
     */
    private void updateDailyTest(ProgressState progressState, ViewGroup dailyTestContainer) {

        if (!progressState.isMostWrongPhase()) {
            dailyTestContainer.setVisibility(View.GONE);
        } else {
            dailyTestContainer.setVisibility(View.VISIBLE);
            ViewGroup dailyTestButtonContainer = dailyTestContainer.findViewById(R.id.dailyTestButtonContainer);
            TextView dailyTestMessageTextView = dailyTestContainer.findViewById(R.id.dailyTestMessage);

            LayoutInflater inflater = getLayoutInflater();
            LinearLayout menuContainer = dailyTestButtonContainer.findViewById(R.id.menuContainer);

            boolean dailyExamAvailable = isDailyExamAvailable(progressState);

            if (dailyExamAvailable && menuContainer == null) {
                dailyTestMessageTextView.setText(R.string.cDAILY_EXAM_DO);

                menuContainer = (LinearLayout)inflater.inflate(R.layout.menu_container, dailyTestButtonContainer, false);
                LinearLayout menuItem = (LinearLayout)inflater.inflate(R.layout.main_menu_item, menuContainer, false);

                ImageView menuItemIcon = menuItem.findViewById(R.id.mainMenuItemIcon);
                TextView menuItemTextView = menuItem.findViewById(R.id.mainMenuItemText);

                menuItemIcon.setImageResource(R.drawable.history);
                menuItemTextView.setText(R.string.cTEST_SIMULATION);

                // The click handler comes from BaseMenuActivity.makeTestClickListener and uses
                // this screen's catalog settings.
                menuItem.setOnClickListener(BaseMenuActivity.makeTestClickListener(this, catalogSettings));
                menuItem.setBackgroundResource(R.drawable.list_item_background_firstlast);
                menuItem.setPadding(12, 12, 12, 12);

                menuContainer.addView(menuItem);
                dailyTestButtonContainer.addView(menuContainer);
            } else if (!dailyExamAvailable) {
                dailyTestMessageTextView.setText(R.string.cDAILY_EXAM_ALREADY_DONE);

                if (menuContainer != null) {
                    dailyTestButtonContainer.removeAllViews();
                }
            }
        }

    }

    /**
     * Shows the item backed by countLowRight(3), but only once no question is left unanswered. The
     * item is inflated once and found by its id on later resumes, so only the counter and the
     * progress bar are refreshed each time.
     */
    private void updateMakeThreeTimes(ViewGroup makeThreeTimesContainer) {
        int threeTimesCount = getThreeTimesCount();
        int notDoneCount = getNotDoneCount();

        if (notDoneCount <= 0 && threeTimesCount > 0) {
            makeThreeTimesContainer.setVisibility(View.VISIBLE);
            ViewGroup mostWrongButtonContainer = makeThreeTimesContainer.findViewById(R.id.makeThreeTimesButtonContainer);
            LinearLayout menuContainer = null;
            LinearLayout menuItem = mostWrongButtonContainer.findViewById(R.id.mostWrongMenuItem);
            boolean hasMenuItem = true;

            if (menuItem == null) {
                hasMenuItem = false;
                LayoutInflater inflater = getLayoutInflater();
                menuContainer = (LinearLayout)inflater.inflate(R.layout.menu_container, mostWrongButtonContainer, false);
                menuItem = (LinearLayout) inflater.inflate(R.layout.most_wrong_menu_item, menuContainer, false);
                menuItem.setBackgroundResource(R.drawable.list_item_background_firstlast);
            } else {
                menuContainer = (LinearLayout)mostWrongButtonContainer.findViewById(R.id.menuContainer);
            }

            TextView counterTextView = menuItem.findViewById(R.id.mostWrongMenuItemCounter);
            ProgressBar progressBar = menuItem.findViewById(R.id.mostWrongMenuItemProgressBar);

            int totalCount = database.countAll(0, catalogSettings.getSelectedClasses(), catalogSettings.getTestSetName()).intValue();
            // Integer share of all questions in the selected classes and test set: 30 of 600 gives
            // 3000 / 600 = 5 percent.
            int progressPercent = threeTimesCount * 100 / totalCount;

            counterTextView.setText(getString(R.string.uINT_IN_BRACKETS_SQUARE, Integer.valueOf(threeTimesCount)));
            progressBar.setProgress(progressPercent);

            // The bar is dropped when the largest screen dimension reported by AppUtils is 800 or
            // less, which leaves only the counter.
            if (AppUtils.getScreenMaxDimension(this) <= 800) {
                progressBar.setVisibility(View.GONE);
            }

            // Text, listener and padding are set only on a newly inflated item, since a found item
            // already carries them; the padding is half the text size, so 32 px text gives 16 px.
            if (!hasMenuItem) {
                TextView mostWrongMenuItemTextView = menuItem.findViewById(R.id.mostWrongMenuItemText);
                mostWrongMenuItemTextView.setText(R.string.cANSWERED_CORRECTLY_LESS_THAN_THREE_TIMES);

                menuItem.setOnClickListener(MostWrongActivity.createModeClickListener(this, 11, R.string.cNO_Q_MOSTRIGHT));

                int padding = (int)mostWrongMenuItemTextView.getTextSize() / 2;
                menuItem.setPadding(padding, padding, padding, padding);

                menuContainer.addView(menuItem);
                mostWrongButtonContainer.addView(menuContainer);
            }
        } else {
            makeThreeTimesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * In the most-wrong phase, creates or reuses the most-wrong item in the shared menu container
     * and points it at the current tier. Outside that phase, clears the container if it still
     * holds that item. Text, counter, progress and listener are refreshed on every call, so a move
     * from tier 1 to tier 2 updates the existing item in place.
     */
    private void updateMostWrong (ViewGroup menuButtonContainer, ProgressState progressState, int wrongCount) {

        if (progressState.isMostWrongPhase()) {
            LinearLayout menuContainer = null;
            LinearLayout menuItem = menuButtonContainer.findViewById(R.id.mostWrongMenuItem);
            boolean hasMenuItem = true;

            if (menuItem == null) {
                hasMenuItem = false;
                LayoutInflater inflater = getLayoutInflater();
                menuContainer = (LinearLayout)inflater.inflate(R.layout.menu_container, menuButtonContainer, false);
                menuItem = (LinearLayout)inflater.inflate(R.layout.most_wrong_menu_item, menuContainer, false);
            } else {
                menuContainer = (LinearLayout)menuButtonContainer.findViewById(R.id.menuContainer);
            }

            // update the UI elements with the current information
            ProgressBar menuItemProgressBar = menuItem.findViewById(R.id.mostWrongMenuItemProgressBar);
            final TextView mostWrongMenuItemTextView = menuItem.findViewById(R.id.mostWrongMenuItemText);
            TextView mostWrongMenuItemCounterTextView = menuItem.findViewById(R.id.mostWrongMenuItemCounter);

            // The defaults match MOST_WRONG_100, and the bar value is fixed per tier (100, 65, 35)
            // rather than computed from counts. For example, MOST_WRONG_50_100 gives type 2, its
            // own texts and a bar at 65.
            int progress = 0;
            int mostWrongType = 1;
            int mostWrongTextId = R.string.cMOSTWRONG100;
            int mostWrongNoQTextId = R.string.cNO_Q_MOSTWRONG100;
            switch(progressState.category) {
                case MOST_WRONG_100:
                    mostWrongType = 1;
                    progress = 100;
                    break;
                case MOST_WRONG_50_100:
                    mostWrongType = 2;
                    mostWrongTextId = R.string.cMOSTWRONG50100;
                    mostWrongNoQTextId = R.string.cNO_Q_MOSTWRONG50100;
                    progress = 65;
                    break;
                case MOST_WRONG_25_50:
                    mostWrongType = 3;
                    mostWrongTextId = R.string.cMOSTWRONG2550;
                    mostWrongNoQTextId = R.string.cNO_Q_MOSTWRONG2550;
                    progress = 35;
                    break;
            }

            mostWrongMenuItemTextView.setText(mostWrongTextId);
            mostWrongMenuItemCounterTextView.setText(getString(R.string.uINT_IN_BRACKETS_SQUARE, Integer.valueOf(wrongCount)));
            menuItemProgressBar.setProgress(progress);

            // Passes the tier type (1 to 3) and the text for the case where no question matches;
            // the listener is replaced on each call so it follows the current tier.
            menuItem.setOnClickListener(MostWrongActivity.createModeClickListener(this, mostWrongType, mostWrongNoQTextId));

            // if the menu item was not in the activity window add it to the menu container and the current view
            if (!hasMenuItem) {
                menuItem.setBackgroundResource(R.drawable.list_item_background_firstlast);
                int padding = (int)mostWrongMenuItemTextView.getTextSize() / 2;
                menuItem.setPadding(padding, padding, padding, padding);
                menuContainer.addView(menuItem);
                menuButtonContainer.addView(menuContainer);
            }
        } else {
            // remove the most wrong menu item
            View mostWrongMenuItem = menuButtonContainer.findViewById(R.id.mostWrongMenuItem);
            if (mostWrongMenuItem != null) {
                // removeAllViews clears the whole shared container, including any other item held
                // in it.
                menuButtonContainer.removeAllViews();
            }
        }

    }

    /**
     * In the not-done phase, shows one item that opens unanswered questions, with a count and a
     * percent bar. In the most-wrong phase, clears the container and hides the explanation.
     * Because it calls removeAllViews on the shared container, it has to run before
     * updateMostWrong, or it would remove the item that method had just added.
     */
    private void updateLearnMenu (ViewGroup menuButtonContainer, ProgressState progressState, int wrongCount) {

        // remove the explanation text if in most wrong
        View allQuestionsFirstView = findViewById(R.id.allQuestionsFirstExplanation);
        if (!progressState.isMostWrongPhase()) {

            LayoutInflater inflater = getLayoutInflater();
            int totalCount = database.countAll(0, catalogSettings.getSelectedClasses(), catalogSettings.getTestSetName()).intValue();
            // Here wrongCount is the unanswered count returned by computeCategory: 150 unanswered
            // of 1000 gives 15 percent.
            int progressPercent = wrongCount * 100 / totalCount;

            LinearLayout menuContainer = null;
            LinearLayout menuItem = null;
            boolean hasMenuItem = true;

            menuContainer = (LinearLayout)menuButtonContainer.findViewById(R.id.menuContainer);
            // The tag holds the category the container was built for. A container tagged with a
            // not-done category is reused. One with no tag, or another category, is cleared and
            // rebuilt.
            if (menuContainer != null && menuContainer.getTag() != null && progressState.isNotDone((LearnCategory)menuContainer.getTag())) {
                hasMenuItem = true;
                menuItem = (LinearLayout)menuContainer.findViewById(R.id.learnMenuItem);
            } else {
                hasMenuItem = false;

                // remove old menu item
                if (menuContainer != null) {
                    menuButtonContainer.removeAllViews();
                }

                menuContainer = (LinearLayout)inflater.inflate(R.layout.menu_container, menuButtonContainer, false);
                menuItem = (LinearLayout)inflater.inflate(R.layout.learn_menu_item, menuContainer, false);
                // The tag lets later resumes tell this learn container from a most-wrong one,
                // which is added without a tag.
                menuContainer.setTag(progressState.getCategory());
            }

            ImageView learnMenuItemIcon = menuItem.findViewById(R.id.learnMenuItemIcon);
            TextView learnMenuItemTextView = menuItem.findViewById(R.id.learnMenuItemText);
            TextView countTextView = menuItem.findViewById(R.id.learnMenuItemCount);
            ProgressBar progressBar = menuItem.findViewById(R.id.learnMenuItemProgressBar);
            TextView progressTextView = menuItem.findViewById(R.id.learnMenuItemPercent);

            countTextView.setText(getString(R.string.uINT_IN_BRACKETS_ROUND, Integer.valueOf(wrongCount)));
            progressBar.setProgress(progressPercent);
            progressTextView.setText(getString(R.string.uINT_PERCENT, Integer.valueOf(progressPercent)));
            // The listener is set again on every call, both for reused and for new items.
            menuItem.setOnClickListener(view -> startLearnQuestions(view));

            if (!hasMenuItem) {
                menuItem.setBackgroundResource(R.drawable.list_item_background_firstlast);
                int padding = (int)learnMenuItemTextView.getTextSize() / 2;
                menuItem.setPadding(padding, padding, padding, padding);
                learnMenuItemIcon.setImageResource(R.drawable.document);
                learnMenuItemTextView.setText(R.string.learnMenuNotDone);
                menuContainer.addView(menuItem);
                menuButtonContainer.addView(menuContainer);
            }

            // The all-questions-first explanation is visible only in the not-done phase.
            allQuestionsFirstView.setVisibility(View.VISIBLE);
        } else {
            // remove the learn menu item
            View learnMenuItem = menuButtonContainer.findViewById(R.id.learnMenuItem);
            if (learnMenuItem != null) {
                menuButtonContainer.removeAllViews();
            }

            allQuestionsFirstView.setVisibility(View.GONE);
        }

    }

    /**
     * The ready box appears only when no question is unanswered and all three wrong tiers are
     * empty. It still warns with a red triangle while countLowRight(3) is above zero, and shows
     * the green thumbs-up only when that count is zero as well.
     */
    private void updateReadyMessage (ProgressState progressState) {

        LinearLayout readyMessageHolder = findViewById(R.id.readyMessageBoxHolder);

        if (progressState.isFinished()) {
            readyMessageHolder.setVisibility(View.VISIBLE);

            TextView readyMessageBoxTextView = readyMessageHolder.findViewById(R.id.readyMessageBox);
            TextView readyMessageTextIconView = readyMessageHolder.findViewById(R.id.readyMessageBoxTextIcon);

            int threeTimesCount = getThreeTimesCount();
            if (threeTimesCount > 0) {
                readyMessageBoxTextView.setText(R.string.cREPEAT_UNTIL_THREE_RIGHT_ANSWERS_MOTIVATION);

                readyMessageTextIconView.setText(R.string.fa_exclamation_triangle);
                readyMessageTextIconView.setTextColor(ContextCompat.getColor(this, R.color.red));
            } else {
                readyMessageBoxTextView.setText(R.string.cYOU_ARE_EXAM_READY);

                readyMessageTextIconView.setText(R.string.fa_thumbs_up);
                readyMessageTextIconView.setTextColor(ContextCompat.getColor(this, R.color.green));
            }
        } else {
            readyMessageHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Declared as an inner class so it can call getNotDoneCount and use the activity as its
     * database context. category stays null until computeCategory has run.
     */
    private class ProgressState {

        private LearnCategory category;

        /**
         * True for the MOST_WRONG categories and also for WRONGS_FINISHED, since it is only the
         * negation of isNotDone.
         */
        boolean isMostWrongPhase () {
            return !isNotDone(category);
        }

        LearnCategory getCategory () {
            return category;
        }

        /**
         * Picks the first match in a fixed order: unanswered questions, then wrong tiers 1, 2 and
         * 3, and finally WRONGS_FINISHED with 0. Returns the count behind the chosen category,
         * which onResume passes on as wrongCount. For example, 350 unanswered gives
         * NOT_DONE_200_500 and 350; 0 unanswered, 0 in tier 1 and 12 in tier 2 gives
         * MOST_WRONG_50_100 and 12.
         */
        int computeCategory () {

            DatabaseHelper dbHelper = DatabaseHelper.getInstance(EffectiveLearningActivity.this);

            // check not done categories
            int notDoneCount = getNotDoneCount();
            if (notDoneCount > 0) {
                // The bands are exclusive at their lower bound: exactly 500 falls into
                // NOT_DONE_200_500, and exactly 50 into NOT_DONE_0_50.
                if (notDoneCount > 500) {
                    category = LearnCategory.NOT_DONE_MORE_THAN_500;
                } else if (notDoneCount > 200) {
                    category = LearnCategory.NOT_DONE_200_500;
                } else if (notDoneCount > 50) {
                    category = LearnCategory.NOT_DONE_50_200;
                } else {
                    category = LearnCategory.NOT_DONE_0_50;
                }

                return notDoneCount;
            }

            // check most wrong states/categories
            // 100% most wrong
            int notTooRightCount = dbHelper.countWithWrongCriteria(1);
            if (notTooRightCount > 0) {
                category = LearnCategory.MOST_WRONG_100;
                return notTooRightCount;
            }

            // 50% to 100% most wrong
            notTooRightCount = dbHelper.countWithWrongCriteria(2);
            if (notTooRightCount > 0) {
                category = LearnCategory.MOST_WRONG_50_100;
                return notTooRightCount;
            }

            // 25% to 50% most wrong
            notTooRightCount = dbHelper.countWithWrongCriteria(3);
            if (notTooRightCount > 0) {
                category = LearnCategory.MOST_WRONG_25_50;
                return notTooRightCount;
            }

            // nothing to do -> you are ready to take the exam
            category = LearnCategory.WRONGS_FINISHED;
            return 0;
        }

        /**
         * Queries the same counts as computeCategory and is true exactly when that method would
         * pick WRONGS_FINISHED.
         */
        boolean isFinished () {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(EffectiveLearningActivity.this);

            int notDoneCount = getNotDoneCount();
            int mostWrong100 = dbHelper.countWithWrongCriteria(1);
            int mostWrong50100 = dbHelper.countWithWrongCriteria(2);
            int mostWrong2550 = dbHelper.countWithWrongCriteria(3);

            return notDoneCount <= 0 && mostWrong100 <= 0 && mostWrong50100 <= 0 && mostWrong2550 <= 0;
        }

        boolean isNotDone (LearnCategory category) {
            return category == LearnCategory.NOT_DONE_0_50 ||
                    category == LearnCategory.NOT_DONE_50_200 ||
                    category == LearnCategory.NOT_DONE_200_500 ||
                    category == LearnCategory.NOT_DONE_MORE_THAN_500;
        }
    }

    /**
     * Counts unanswered questions in the selected classes and test set as total minus answered,
     * floored at zero so the result is never negative.
     */
    private int getNotDoneCount() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        LicenceManager catalogSettings = new LicenceManager(this);
        Integer totalCount = dbHelper.countAll(0, catalogSettings.getSelectedClasses(), catalogSettings.getTestSetName());
        Integer finishedCount = dbHelper.countAnswered(0, catalogSettings.getSelectedClasses(), catalogSettings.getTestSetName());
        int notDone = totalCount.intValue() - finishedCount.intValue();
        notDone = Math.max(notDone, 0);

        return notDone;
    }

    /**
     * This count drives both the three-times item and the warning in the ready message.
     */
    private int getThreeTimesCount() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        return dbHelper.countLowRight(3);
    }

    /**
     * Four not-done bands by unanswered count, three most-wrong tiers matching
     * countWithWrongCriteria(1), (2) and (3), and a final state with nothing left to do.
     */
    enum LearnCategory {
        NOT_DONE_0_50,
        NOT_DONE_50_200,
        NOT_DONE_200_500,
        NOT_DONE_MORE_THAN_500,

        MOST_WRONG_100,
        MOST_WRONG_50_100,
        MOST_WRONG_25_50,

        WRONGS_FINISHED
    }

    /**
     * The middle container is hidden only in WRONGS_FINISHED and shown again for any other
     * category.
     */
    private void updateMiddleContainer (ProgressState progressState) {
        if (progressState.getCategory().equals(LearnCategory.WRONGS_FINISHED)) {
            findViewById(R.id.middleContainer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.middleContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the icon font to the icon text views, whose glyph strings, such as fa_thumbs_up, are
     * set later by the update methods.
     */
    private void setupIcons() {
        FontUtils.applyTypeface(FontUtils.getTypeface(this, FontUtils.FontType.FONT_AWESOME),
                findViewById(R.id.dailyTestMessageTextIcon),
                findViewById(R.id.topMessageBoxTextIcon),
                findViewById(R.id.makeThreeTimesTextIcon),
                findViewById(R.id.bottomMessageBoxTextIcon),
                findViewById(R.id.readyMessageBoxTextIcon)
        );
    }

    private void setupToolbarButtons() {
        findViewById(R.id.toolbarBackButton).setOnClickListener(view -> onToolbarBackClicked(view));
        findViewById(R.id.toolbarSearchButton).setOnClickListener(view -> onToolbarSearchClicked(view));
    }

    /**
     * The layout is set first, because the toolbar, the icons and the container fields all come
     * from findViewById. Content is filled in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_effective_learning);

        setToolbarTitle(R.string.effectiveLearnTitle);
        setupToolbarButtons();
        setupIcons();

        // instantiate the member variables
        database = DatabaseHelper.getInstance(this);
        catalogSettings = new LicenceManager(this);
        progressState = new ProgressState();
        dailyTestContainer = findViewById(R.id.dailyTestContainer);
        menuButtonContainer = findViewById(R.id.menuButtonContainer);
        makeThreeTimesContainer = findViewById(R.id.makeThreeTimesContainer);

        // load advertisement
        if (AdBase.adsEnabled(this)) {
            AdBannerLoader.loadBanner(this, findViewById(R.id.adContainer));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputed on every resume, so answers given in activities started from this screen show
        // up when the user returns.
        int wrongCount = progressState.computeCategory();

        updateMessageBoxes(progressState);
        updateDailyTest(progressState, dailyTestContainer);
        // Must stay before updateMostWrong, because both rebuild menuButtonContainer.
        updateLearnMenu(menuButtonContainer, progressState, wrongCount);
        updateMostWrong(menuButtonContainer, progressState, wrongCount);
        updateMiddleContainer(progressState);
        updateMakeThreeTimes(makeThreeTimesContainer);
        updateReadyMessage(progressState);

    }

    /**
     * Starts QuestionActivity with fixed catalog, type and mode extras and does not pass the
     * clicked view on.
     */
    private void startLearnQuestions(View v) {
        Intent questionIntent = new Intent(this, QuestionActivity.class);
        questionIntent.putExtra("catalog", 0);
        questionIntent.putExtra("type", 5);
        questionIntent.putExtra("mode", 2);
        startActivity(questionIntent);
    }

    private void onToolbarBackClicked(View v) {
        onBackPressed();
    }

    private void onToolbarSearchClicked(View v) {
        Intent searchIntent = new Intent(this, SearchActivity.class);
        startActivity(searchIntent);
    }

    /**
     * Stores the start of the next local day: any time on one day gives 00:00:00.000 of the
     * following day. The time fields are zeroed before one day is added, so the result is midnight
     * and not 24 hours from now. isDailyExamAvailable treats the exam as open again once the
     * current time is past this value.
     */
    public static void scheduleDailyExamMidnight(Context context) {
        Calendar midnight = new GregorianCalendar();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DATE, 1);

        SharedPreferences preferences = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        preferences.edit().putLong("effective_daily_exam_midnight", midnight.getTimeInMillis()).apply();
    }

    /**
     * formatArgs go to getString; with none, the plain string resource is shown.
     */
    private void setToolbarTitle (int resId, Object... formatArgs) {
        TextView textView = findViewById(R.id.toolbarTitle);
        textView.setText(getString(resId, formatArgs));
    }

    /**
     * Always false outside the most-wrong phase; otherwise true once the current time is past the
     * stored midnight.
     */
    private boolean isDailyExamAvailable (ProgressState progressState) {
        if (!progressState.isMostWrongPhase()) {
            return false;
        }

        SharedPreferences preferences = getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        // When no value is stored, -1 is read, and a calendar at -1 ms lies before any current
        // time, so the exam counts as available.
        long midnightTimestamp = preferences.getLong("effective_daily_exam_midnight", -1);

        if (midnightTimestamp < -1) {
            return true;
        }

        Calendar midnight = new GregorianCalendar();
        midnight.setTimeInMillis(midnightTimestamp);

        Calendar now = new GregorianCalendar();

        return now.after(midnight);
    }

}
