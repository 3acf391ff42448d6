/*
 * Runs a quiz screen that shows one question at a time from an ordered list of question IDs, lets
 * the user tick answers or type numbers, checks them, records right and wrong counts in
 * DatabaseHelper, and moves on through buttons or horizontal swipes. onCreate fills the list from
 * saved instance state, a stored LearningSession or the launch extras. onResume then rebuilds
 * three ViewAnimator slides as a ring (current, next, previous) through goToIndexWithVariant, and
 * every navigation, checkbox change and evaluation writes the whole state back through
 * saveSession. goToNextQuestion and goToPreviousQuestion take slideLock and updateAdjacentSlides
 * hands it back 300 ms later, while variationLock holds star-button variant loads until
 * ThumbnailTask or a failed remote load releases it. Video questions keep their answers hidden
 * behind a play counter that starts at 5, and the ad callbacks resize the question layout when a
 * banner appears or goes.
 */
package com.jalreza.de;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import androidx.core.content.res.ResourcesCompat;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.jalreza.de.units.AdBase;
import com.jalreza.de.units.AdListener2;
import com.jalreza.de.units.BannerAdListener;
import com.jalreza.de.units.BitmapLoader;
import com.jalreza.de.units.BlinkImageTask;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.ImageDialog;
import com.jalreza.de.units.InterstitialAdManager;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.LicenceDialogs;
import com.jalreza.de.units.AppUtils;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.Question;
import com.jalreza.de.units.RateReminder;
import com.jalreza.de.units.SettingsBinder;
import com.jalreza.de.units.SpeechUnit;
import com.jalreza.de.units.TipDialog;
import com.jalreza.de.units.VideoDialog;
import com.jalreza.de.units.VideoManager2;
import com.jalreza.de.units.session.LearningSession;
import com.jalreza.de.units.session.Session;
import com.jalreza.de.units.session.SessionManager;
import com.jalreza.de.units.session.SessionType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.acra.ACRA;

public class QuestionActivity extends Activity implements View.OnClickListener, AdListener2, AdListener, VideoDialog.VideoDialogListener {

    private static final String TAG = "QuestionActivity";
    /**
     * Tag of the log lines that trace variationLock in onRandomClick and in ThumbnailTask.
     */
    private static final String LOG_TAG = "VAR";

    /**
     * The activity itself, kept in a field so lambdas and anonymous listeners can hand it to
     * dialogs, SessionManager and MediaPlayer.create without qualifying this.
     */
    private final Context context = this;

    /**
     * Singleton set in onCreate; the source of every Question, of the ID lists and of the right,
     * wrong and error-percent figures read by applyMostWrongFilter.
     */
    private DatabaseHelper   questionRepo;
    /**
     * Ordered IDs of the current run; currentIndex points into it, entries are removed during
     * navigation when removeCurrentOnAdvance is set, and the list is saved both in the instance
     * bundle and in the LearningSession.
     */
    private ArrayList<Integer> questionIds;
    /**
     * Question on the visible slide; its checked flags, user inputs, video counter and
     * end-of-video flag are mirrored in the fields below so they survive a rebuild.
     */
    private Question           currentQuestion;

    /**
     * Row ID of the last populated question, written by populateQuestion; onRandomClick asks the
     * repository for a variation of this ID.
     */
    private Integer  currentQuestionId      = 0;
    /**
     * When true, the next move drops the current ID from questionIds instead of stepping past it;
     * set by evaluateAnswer, applyMostWrongFilter and toggleDifficult depending on the launch
     * extras, and cleared by the move that consumes it.
     */
    private Boolean  removeCurrentOnAdvance = false;
    /**
     * Set by a counted evaluation and reset by populateQuestion; the next button and swipes
     * evaluate first while it is false and the question has a user answer, and advance otherwise.
     */
    private Boolean  answered               = false;
    /**
     * Set by the next button and the left swipe before they evaluate, so that a correct answer
     * moves straight on at the end of evaluateAnswer.
     */
    private Boolean  autoAdvance            = false;

    /**
     * True when state was restored from a bundle or session, and again after every onPause; while
     * true, evaluateAnswer does not auto-advance. resetAnswerState clears it.
     */
    private boolean stateRestored;
    private int currentIndex;
    /**
     * Draw in 0..99 made once for a fresh run; it seeds Collections.shuffle of the ID list, so the
     * same seed and the same list always give the same order.
     */
    private int seed;
    /**
     * Seed for answer order used by inflateQuestionView when a question carries no stored shuffle
     * seed; replaced by a new 0..99 draw on every button or swipe move.
     */
    private int answerSeed;

    /**
     * Seed that populateQuestion and readAnswers use for the spoken order; it takes the old
     * answerSeed before each new draw and is what onSaveInstanceState stores under "answerSeed".
     */
    private int previousAnswerSeed;
    // while true, click listeners of the video controls are attached with a delay
    private boolean delayListeners = true;

    /**
     * Plays left for a video question; 5 means not yet watched (isEndPartVideo treats any other
     * value as the end part), reset to 5 on every move and decremented per play in onVideoClick.
     */
    private int videoCounter = 5;

    /**
     * The three check flags mirror the checkboxes of the current slide; goToIndexWithVariant
     * pushes them back into a freshly loaded question when preserved is true.
     */
    private boolean check1Checked;
    private boolean check2Checked;
    private boolean check3Checked;

    /**
     * Trimmed texts of the two number inputs, kept current by the watchers from addInputWatchers
     * and written back by fillTextInputs.
     */
    private String inputAnswer1;
    private String inputAnswer2;

    /**
     * True once evaluateAnswer ran for the current question; onResume then calls
     * evaluateAnswer(false) so the result marks reappear after a rebuild.
     */
    private boolean evaluated;
    /**
     * True once the answers of a video question have been revealed; restored into the question
     * through setEndVideo so populateQuestion skips the video controls.
     */
    private boolean answersVisible = false;

    /**
     * Guards showOomDialog so the out-of-memory dialog appears at most once per activity instance.
     */
    private boolean errorFlag = false;

    /**
     * Sound players created in onCreate and released in onDestroy; MediaPlayer.create returns null
     * when it cannot create a player, hence the null checks before each start.
     */
    private MediaPlayer correctSound;
    private MediaPlayer wrongSound;
    private MediaPlayer explanationSound;
    private MediaPlayer difficultSound;
    private MediaPlayer pageSound;
    HashMap<String, String> keyLabels;
    /**
     * Row ID of a variant shown after a star tap, or -1 for the plain list entry; onResume reloads
     * that variant instead of questionIds[currentIndex].
     */
    private int variationId = -1;
    /**
     * Single permit guarding slide moves: goToNextQuestion and goToPreviousQuestion take it with
     * tryAcquire and updateAdjacentSlides releases it, so taps and swipes during a transition are
     * ignored rather than queued.
     */
    private final Semaphore slideLock    = new Semaphore(1);
    /**
     * Single permit taken by onRandomClick; released by ThumbnailTask once the variant image is
     * visible, or by the remote failure callback, so a second star tap cannot start before the
     * first has shown.
     */
    private final Semaphore variationLock = new Semaphore(1);
    /**
     * Launch options (theorie, searchString, mode, qids, qIndex, catalog, type, mostWrongMode),
     * stored with the session so a resumed run applies the same filters.
     */
    private Bundle extras;
    private TextView counterView;
    private TextView pointsView;
    private TextView classesView;
    private TextView numberView;
    private ViewAnimator animator;
    /**
     * Three slide containers of the animator used as a ring: slideIndex is the visible one,
     * (slideIndex + 1) % 3 holds the next question and (slideIndex + 2) % 3 the previous one.
     */
    private final ArrayList<LinearLayout> slides = new ArrayList<>(3);
    private int slideIndex;
    private RateReminder rateReminder;
    private LicenceChecker lifecycleHandler;
    private Toast toast;
    private ImageButton infoButton;
    private ImageButton starButton;
    private VideoDialog videoDialog;
    private Button answerButton;
    private Button cancelButton;
    private ImageButton hardButton;
    private Button nextButton;
    private SpeechUnit speechUnit;
    private TextView     totalCounterView;
    /**
     * Source of the full-version flag, the remaining evaluation count, the sound, random-order and
     * online-mode settings, and the stored question number reset on exit.
     */
    private LicenceManager settings;
    private RelativeLayout topToolbar;

    /**
     * Lets the video dismiss listener show the full-version prompt only once per activity
     * instance.
     */
    private boolean upgradePromptPending;
    private boolean theorieMode = false;

    /**
     * onBackPressed flips this switcher back when its current view contains the image container,
     * and only leaves the activity otherwise.
     */
    private ViewSwitcher mainSwitcher;

    private AdView  adView;
    /**
     * Its "widthDp" entry, read with a default of 800, decides the compact layout: below 800 with
     * a banner shown, question containers and images are shrunk.
     */
    SharedPreferences userDetailsPrefs;

    private GestureDetector gestureDetector;
    /**
     * Blinks the info button after a wrong answer; cancelled on every move and in onPause.
     */
    private BlinkImageTask feedbackTask;
    private SettingsBinder sessionHandler;

    private InterstitialAdManager adManager;

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, which could
     * otherwise be collected before the image arrives.
     */
    private Target target;

    /**
     * Last decoded or downloaded bitmap; fitImageToView scales from its size and
     * showBigImageDialog shows it.
     */
    private Bitmap currentImage;
    /**
     * Created lazily by the next button and swipes for the 0..99 answer seed draws; onCreate
     * creates it only on a fresh run.
     */
    private Random random;

    /**
     * Toolbar button that replays the video of an evaluated question without touching its play
     * counter.
     */
    private Button playVideoButton;

    /**
     * Returns the stored session only when it is a question-learning session, so sessions of other
     * types are never resumed here and count as none.
     */
    private LearningSession getCurrentSession() {
        Session session = SessionManager.loadSession(this.context);
        if (session != null && session.getType() == SessionType.QUESTION_LEARNING) {
            return (LearningSession) session;
        }
        return null;
    }

    /**
     * Shorthand for rebuilding around a list entry with no variant.
     */
    public void goToIndex(Integer index, boolean preserved) {
        goToIndexWithVariant(index, preserved, null);
    }

    /**
     * Rebuilds all three slides around index: the visible slide gets the variant when one is
     * given, the neighbours get the list entries before and after, wrapping at both ends. Example
     * with 5 IDs and index 4: the next slide shows IDs[0] and the previous IDs[3]; with one ID
     * both neighbours show the same question. Speech is flushed and re-enabled first because
     * onPause disabled it.
     */
    public void goToIndexWithVariant(Integer index, boolean preserved, Integer variationId) {

        this.speechUnit.flushSpeech();
        this.speechUnit.setEnabled(true);

        // Clamps an index past the end to the last entry, for a list that shrank since the index
        // was saved.
        if (index > questionIds.size() - 1) index = questionIds.size() - 1;
        this.slides.get(this.slideIndex).removeAllViews();
        Log.d("GOTOQUESTION", "currentslide " + this.slideIndex);
        if (variationId != null) {
            this.slides.get(this.slideIndex).addView(inflateQuestionView(questionRepo.getQuestion(variationId)));
        } else {
            this.slides.get(this.slideIndex).addView(inflateQuestionView(questionRepo.getQuestion(questionIds.get(index))));
        }

        // Next neighbour for every entry but the last; the last entry is handled by the
        // wrap-around below.
        if (index < questionIds.size() - 1) {
            this.slides.get((this.slideIndex + 1) % this.slides.size()).removeAllViews();
            this.slides.get((this.slideIndex + 1) % this.slides.size()).addView(inflateQuestionView(questionRepo.getQuestion(questionIds.get(index + 1))));
        }

        if (index > 0) {
            this.slides.get((this.slideIndex + 2) % this.slides.size()).removeAllViews();
            this.slides.get((this.slideIndex + 2) % this.slides.size()).addView(inflateQuestionView(questionRepo.getQuestion(questionIds.get(index - 1))));
        }

        // At the first entry the previous neighbour wraps to the last ID, so a right swipe from
        // question 1 lands on the final question.
        if (index == 0) {
            this.slides.get((this.slideIndex + 2) % this.slides.size()).removeAllViews();
            this.slides.get((this.slideIndex + 2) % this.slides.size()).addView(inflateQuestionView(questionRepo.getQuestion(questionIds.get(questionIds.size() - 1))));
        }

        // At the last entry the next neighbour wraps to the first ID, matching the modulo step in
        // goToNextQuestion.
        if (index == questionIds.size() - 1) {
            this.slides.get((this.slideIndex + 1) % this.slides.size()).removeAllViews();
            this.slides.get((this.slideIndex + 1) % this.slides.size()).addView(inflateQuestionView(questionRepo.getQuestion(questionIds.get(0))));
        }

        this.currentIndex = index;

        // currentQuestion is loaded separately from the Question objects used to inflate the
        // slides, and only after inflating; inflateQuestionView therefore compares against the
        // previous currentQuestion.
        if (variationId != null) {
            currentQuestion = questionRepo.getQuestion(variationId);
        } else {
            currentQuestion = questionRepo.getQuestion(questionIds.get(index));
        }

        // Copies the remembered checks, inputs, play counter and end-of-video flag into the fresh
        // question, so showQuestion redraws the slide as the user left it after rotation, resume
        // or a restored session.
        if (preserved) {
            currentQuestion.setChecked1(this.check1Checked);
            currentQuestion.setChecked2(this.check2Checked);
            currentQuestion.setChecked3(this.check3Checked);
            currentQuestion.setUserAnswer1(this.inputAnswer1);
            currentQuestion.setUserAnswer2(this.inputAnswer2);
            currentQuestion.setVideoCounter(this.videoCounter);
            currentQuestion.setEndVideo(this.answersVisible);
        }

        showQuestion(currentQuestion);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back; previousAnswerSeed is stored as "answerSeed" and
        // loads into both seeds, so the restored question is read in the order it was spoken.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("seed", seed);
        savedInstanceState.putInt("currentQuestionNo", this.currentIndex);
        savedInstanceState.putInt("answerSeed", previousAnswerSeed);
        savedInstanceState.putBoolean("isCheck1", this.check1Checked);
        savedInstanceState.putBoolean("isCheck2", this.check2Checked);
        savedInstanceState.putBoolean("isCheck3", this.check3Checked);
        // The play counter is taken from the question rather than the field, since onConfirmAnswer
        // and onVideoWatched change only the question's value.
        savedInstanceState.putInt("videoCounter", this.currentQuestion.getVideoCounter());
        savedInstanceState.putString("inputAnswer1", this.inputAnswer1);
        savedInstanceState.putString("inputAnswer2", this.inputAnswer2);
        savedInstanceState.putBoolean("evaluated", this.evaluated);
        // Only questions of a catalog containing "-M" have variants, so only their row ID is saved
        // for onResume to reload; every other question saves -1.
        if (currentQuestion.getCatalog().contains("-M")) {
            savedInstanceState.putInt("variationId", currentQuestion.getRowId());
        } else {
            savedInstanceState.putInt("variationId", -1);
        }

        savedInstanceState.putBoolean("answersVisible", this.currentQuestion.isEndVideo());
        savedInstanceState.putBundle("extras", this.extras);

        savedInstanceState.putIntegerArrayList("qids", questionIds);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {

        super.onStop();
        // Passes the stop to the LicenceChecker; onResume calls destroyChecker on it.
        this.lifecycleHandler.exitApp();
    }

    @Override
    public void onDestroy() {

        // Resets the stored question number and the static adShown flag, then frees speech, the
        // banner and each sound player that was created; the null checks cover an early finish in
        // onCreate before the players exist.
        settings.setCurrentQuestionNo(0);
        this.lifecycleHandler.stopChecking();
        AdBase.adShown = false;

        this.speechUnit.shutdown();

        if (this.adView != null) {
            this.adView.destroy();
        }
        for (MediaPlayer sound : new MediaPlayer[]{correctSound, wrongSound, explanationSound, difficultSound, pageSound}) {
            if (sound != null) {
                sound.release();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // With ads turned off, removes the first child of the ad container so no banner space
        // remains.
        if (!AdBase.adsEnabled(this.context)) {
            LinearLayout adLayout = findViewById(R.id.adContainer);
            if (adLayout.getChildCount() > 0) {
                adLayout.removeViewAt(0);
            }
        }
        // Raised while the slides are rebuilt so video buttons created now get their listeners 700
        // ms later; it is lowered at the end of this method, so later rebuilds bind at once.
        delayListeners = true;

        // Restores answerSeed to the seed the visible question was shown with, so re-inflating
        // keeps the same answer order.
        this.answerSeed = this.previousAnswerSeed;
        if (variationId != -1) {
            goToIndexWithVariant(this.currentIndex, true, variationId);
        } else {
            goToIndex(this.currentIndex, true);
        }
        this.lifecycleHandler.destroyChecker();
        // Replays the evaluation without feedback to redraw right and wrong marks and correct
        // values; no answer is recorded again and no sound or toast plays.
        if (this.evaluated) {
            evaluateAnswer(false);
        }
        super.onResume();
        this.sessionHandler.resume();

        adManager.preloadAd();
        if (this.adView != null)
            this.adView.resume();
        // Gestures and toolbar buttons are bound 700 ms after resume, and onPause detached the
        // gestures, so early touches reach no handler.
        scheduleSetupGestures();
        scheduleBindButtons();
        delayListeners = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Speech is stopped and disabled so nothing is read while paused; each rebuild and each
        // move enables it again.
        this.speechUnit.stop();
        this.speechUnit.setEnabled(false);
        this.videoDialog.releaseResources();

        this.sessionHandler.pause();
        if (this.feedbackTask != null) {
            this.feedbackTask.cancel(true);
        }
        if (this.adView != null) {
            this.adView.pause();
        }
        // Marks the state as restored so an evaluation after returning does not auto-advance.
        stateRestored = true;

        removeGestures();
    }

    @Override
    public void onBackPressed() {

        if (mainSwitcher.getCurrentView().findViewById(R.id.qImgContainer) != null)
            mainSwitcher.showNext();
        else {
            // Leaving through back clears the stored question number and the session, then
            // finishes directly or after an interstitial through showAdOrRun.
            settings.setCurrentQuestionNo(0);
            SessionManager.clearSession(context);
            adManager.showAdOrRun(this::finish);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.fuhrerschein, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings and search open their activities; any other item moves the task to the
        // background before deferring to the superclass.
        int id = item.getItemId();

        if (id == R.id.icSettings) {

            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivity(settingsActivity);

            return true;

        } else if (id == R.id.icSearch) {

            Intent searchActivity = new Intent(this, SearchActivity.class);
            startActivity(searchActivity);

            return true;

        }

        moveTaskToBack(true);

        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("ShowToast")
    public void onCreate(Bundle savedInstanceState) {

        // State comes from the first available source: the saved bundle, then a stored learning
        // session, then fresh defaults; the question list is built afterwards only when that
        // source left it empty.
        super.onCreate(savedInstanceState);

        Log.d(TAG, "PRESERVATION: Sanity check (onCreate)");
        setContentView(R.layout.question_container);

        this.lifecycleHandler = new LicenceChecker(this);

        this.rateReminder = new RateReminder(this);
        this.videoDialog = new VideoDialog(this, R.style.dialog_fullscreen);

        this.speechUnit = new SpeechUnit(this);

        upgradePromptPending = true;

        adManager = new InterstitialAdManager(this);
        adManager.initInterstitial();

        userDetailsPrefs = getSharedPreferences("userDetails", 0);

        // Read before the bundle check because a stored session is used only when there is no
        // saved bundle.
        LearningSession resumeSession = getCurrentSession();
        if (savedInstanceState != null) {
            seed = savedInstanceState.getInt("seed");
            currentIndex = savedInstanceState.getInt("currentQuestionNo");
            answerSeed = savedInstanceState.getInt("answerSeed");
            previousAnswerSeed = this.answerSeed;
            check1Checked = savedInstanceState.getBoolean("isCheck1");
            check2Checked = savedInstanceState.getBoolean("isCheck2");
            check3Checked = savedInstanceState.getBoolean("isCheck3");
            videoCounter = savedInstanceState.getInt("videoCounter");
            inputAnswer1 = savedInstanceState.getString("inputAnswer1");
            inputAnswer2 = savedInstanceState.getString("inputAnswer2");
            evaluated = savedInstanceState.getBoolean("evaluated");
            variationId = savedInstanceState.getInt("variationId");
            answersVisible = savedInstanceState.getBoolean("answersVisible");
            questionIds = savedInstanceState.getIntegerArrayList("qids");
            extras = savedInstanceState.getBundle("extras");
            stateRestored = true;
        } else if (resumeSession != null) {
            seed = resumeSession.seed;
            currentIndex = resumeSession.currentIndex;
            answerSeed = resumeSession.answerSeed;
            previousAnswerSeed = this.answerSeed;
            check1Checked = resumeSession.check1;
            check2Checked = resumeSession.check2;
            check3Checked = resumeSession.check3;
            videoCounter = resumeSession.videoCounter;
            inputAnswer1 = resumeSession.inputAnswer1;
            inputAnswer2 = resumeSession.inputAnswer2;
            evaluated = resumeSession.evaluated;
            variationId = resumeSession.variationId;
            answersVisible = resumeSession.answersVisible;
            questionIds = new ArrayList<>(resumeSession.questionIds);
            extras = resumeSession.extras;
            stateRestored = true;
        } else {
            this.currentIndex = 0;
            // A fresh run draws the list seed and the answer seed from 0..99 and starts with no
            // checks or inputs.
            seed = new Random().nextInt(100);
            random = new Random();
            answerSeed = random.nextInt(100);
            previousAnswerSeed = answerSeed;
            check1Checked = false;
            check2Checked = false;
            check3Checked = false;
            inputAnswer1 = "";
            inputAnswer2 = "";
            evaluated = false;

            questionIds = new ArrayList<>();

            // Falls back to an empty bundle so the extras lookups below and later getInt calls
            // never see null on a fresh run.
            extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            stateRestored = false;
        }

        this.toast = Toast.makeText(this.context, "", Toast.LENGTH_SHORT);

        this.questionRepo = DatabaseHelper.getInstance(this);

        this.settings = new LicenceManager(this);
        this.sessionHandler = new SettingsBinder(this, this.settings);

        final LicenceDialogs licenceDialogs = new LicenceDialogs(this);
        // After the video dialog closes, picks one notice: HD chosen but HQ files not downloaded
        // shows the not-fetched dialog; otherwise a full version with low quality or a pending HQ
        // update gets the HQ notice and clears the db_updated flag; otherwise a non-full version
        // gets the upgrade prompt once.
        this.videoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "VideoDialog dismissed");
                String quality = VideoManager2.getSavedQuality(QuestionActivity.this);
                boolean lowQuality = quality.equals("WVGA");
                boolean hqNotDownloaded = QuestionActivity.this.videoDialog.isHqSelected() && !VideoManager2.isHqDownloaded(QuestionActivity.this) &&
                        VideoManager2.isHqUpdateAvailable(QuestionActivity.this);
                boolean manualHqRequest = QuestionActivity.this.videoDialog.isHqSelected() &&
                        !VideoManager2.isHqDownloaded(QuestionActivity.this) &&
                        quality.equals("HD");
                if (manualHqRequest) {
                    licenceDialogs.showHqNotFetched();
                } else if (QuestionActivity.this.settings.isFullVersion()) {
                    if (lowQuality || hqNotDownloaded) {
                        licenceDialogs.checkHqVideoNotice(hqNotDownloaded);
                        QuestionActivity.this.getSharedPreferences("video_manager", 0).edit()
                                .putBoolean("db_updated", false).apply();
                    }
                } else if (QuestionActivity.this.upgradePromptPending) {
                    licenceDialogs.showActionDialog(QuestionActivity.this.context.getString(
                            R.string.cHQ_VIDEOS_AVAIL_IN_FULL_VERSION),
                            R.string.cLATER, LicenceDialogs.LicenceAction.INAPP);
                    QuestionActivity.this.upgradePromptPending = false;

                }
            }
        });

        this.keyLabels = new HashMap<>();
        this.keyLabels.put("1", "1");
        this.keyLabels.put("2", "2");
        this.keyLabels.put("3", "3");
        this.keyLabels.put("4", "4");
        this.keyLabels.put("5", "5");
        this.keyLabels.put("6", "6");
        this.keyLabels.put("7", "7");
        this.keyLabels.put("8", "8");
        this.keyLabels.put("9", "9");
        this.keyLabels.put("0", "0");
        this.keyLabels.put("11", "q");
        this.keyLabels.put("12", "w");
        this.keyLabels.put("13", "e");
        this.keyLabels.put("14", "r");
        this.keyLabels.put("15", "t");
        this.keyLabels.put("16", "y");
        this.keyLabels.put("17", "u");
        this.keyLabels.put("18", "i");
        this.keyLabels.put("19", "o");
        this.keyLabels.put("10", "p");
        this.keyLabels.put("21", "a");
        this.keyLabels.put("22", "s");
        this.keyLabels.put("23", "d");
        this.keyLabels.put("24", "f");
        this.keyLabels.put("25", "g");
        this.keyLabels.put("26", "h");
        this.keyLabels.put("27", "j");
        this.keyLabels.put("28", "k");
        this.keyLabels.put("29", "l");
        this.keyLabels.put("31", "z");
        this.keyLabels.put("32", "x");
        this.keyLabels.put("33", "c");
        this.keyLabels.put("34", "v");
        this.keyLabels.put("35", "b");
        this.keyLabels.put("36", "n");
        this.keyLabels.put("37", "m");
        this.keyLabels.put("-3", "@");
        this.keyLabels.put("-2", ".com");
        this.keyLabels.put("-1", "-");
        this.keyLabels.put("-4", ".");

        if (extras != null) {

            // Any of theorie, searchString or mode means the caller chose the questions; without
            // them every question ID is loaded.
            if (extras.containsKey("theorie") || extras.containsKey("searchString") ||
                    extras.containsKey("mode")
            ) {
                if (extras.containsKey("theorie")) {
                    theorieMode = extras.getBoolean("theorie", false);
                }


                // Restored lists are kept as they are, including removals made during the run, so
                // only an empty list is rebuilt.
                if (questionIds.size() == 0) {
                    // Search results and mode 1 callers pass the exact IDs and start index; those
                    // lists are never shuffled here.
                    if (extras.getString("searchString") != null) {
                        questionIds = extras.getIntegerArrayList("qids");
                        currentIndex = extras.getInt("qIndex", 0);
                    } else {
                        if (extras.getInt("mode") == 1) {
                            questionIds = extras.getIntegerArrayList("qids");
                            currentIndex = extras.getInt("qIndex", 0);
                        } else {
                            // Catalog and type filters come from the extras, each defaulting to 0.
                            questionIds = questionRepo.queryQuestionIds(
                                    extras.getInt("catalog", 0), extras.getInt("type", 0),
                                    theorieMode);
                            // Shuffling with Random(seed) rather than an unseeded generator keeps
                            // the order reproducible from the saved seed.
                            if (settings.isRandomQuestions()) {
                                Collections.shuffle(questionIds, new Random(seed));
                            }
                        }
                    }
                }
            } else {
                if (questionIds.size() == 0) {
                    questionIds = this.questionRepo.getQuestionIds(0, 0);
                    if (settings.isRandomQuestions()) {
                        Collections.shuffle(questionIds, new Random(seed));
                    }
                }
            }
        } else {
            if (questionIds.size() == 0) {
                questionIds = this.questionRepo.getQuestionIds(0, 0);
                if (settings.isRandomQuestions()) {
                    Collections.shuffle(questionIds, new Random(seed));
                }
            }
        }

        // With no questions there is nothing to show, so the activity finishes before any view or
        // sound is set up.
        if (questionIds.size() == 0) {
            finish();
            return;
        }

        this.correctSound = MediaPlayer.create(this.context, R.raw.correct);
        this.wrongSound = MediaPlayer.create(this.context, R.raw.wrong);
        this.explanationSound = MediaPlayer.create(this.context, R.raw.explanation);

        this.difficultSound = MediaPlayer.create(this.context, R.raw.difficult);
        this.pageSound = MediaPlayer.create(this.context, R.raw.page);

        topToolbar = findViewById(R.id.qTopToolbar);
        counterView = findViewById(R.id.qCounter);
        pointsView = findViewById(R.id.qPoints);
        numberView = findViewById(R.id.qNumber);
        animator = findViewById(R.id.qAnimator);

        infoButton = findViewById(R.id.qInfoButton);


        hardButton = findViewById(R.id.qHardButton);
        starButton = findViewById(R.id.qStarButton);

        answerButton = findViewById(R.id.qAnswerButton);

        playVideoButton = findViewById(R.id.qPlayVideoToolbarButton);

        cancelButton = findViewById(R.id.qCancelButton);
        nextButton = findViewById(R.id.qNextButton);

        totalCounterView = findViewById(R.id.qCounterAll);
        totalCounterView.setText(String.valueOf(this.questionIds.size()));
        classesView = findViewById(R.id.qClasses);
        classesView.setText(this.settings.getSelectedClassesText());

        mainSwitcher = findViewById(R.id.qMainViewSwitcher);

        slides.add(((LinearLayout) animator.findViewById(R.id.slide0)));
        slides.add(((LinearLayout) animator.findViewById(R.id.slide1)));
        slides.add(((LinearLayout) animator.findViewById(R.id.slide2)));

        // Loads the first ID only to have a currentQuestion before onResume rebuilds the slides at
        // currentIndex; one retry after 500 ms is made before the run is abandoned with
        // RESULT_CANCELED and a cleared session.
        if (questionIds.size() > 0) {
            int qid = this.questionIds.get(0);
            currentQuestionId = questionIds.get(0);
            currentQuestion = this.questionRepo.getQuestion(qid);
            if (currentQuestion == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                currentQuestion = this.questionRepo.getQuestion(qid);
                if (currentQuestion == null) {
                    Log.e(TAG, "Could not load question with given ID, aborting: " + qid);
                    SessionManager.clearSession(this.context);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }
        // Starts on the middle of the three slides; the ring arithmetic then places the next
        // question at index 2 and the previous at 0.
        slideIndex = 1;
        animator.setDisplayedChild(slideIndex);

        // Persists the new or restored state at once, so leaving right away still leaves a
        // resumable session.
        saveSession();

        if (AdBase.adsEnabled(this.context)) {
            this.adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            // When the banner loads, the question image is refitted to the space that remains.
            this.adView.setAdListener(new BannerAdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    resizeImageView();
                }
            });

            this.adView.loadAd(adRequest);
        }
    }

    /**
     * Binds only the current slide's checkboxes; the third is bound only when the question has a
     * third answer, matching populateQuestion.
     */
    private void bindCheckBoxListeners() {

        // answers, input questions does not have any value for answer, just numbers and text to enter to input
        if (!currentQuestion.isInput()) {

            CheckBox af_chkAnsw1 = slides.get(this.slideIndex).findViewById(R.id.checkBox1);
            CheckBox af_chkAnsw2 = slides.get(this.slideIndex).findViewById(R.id.checkBox2);

            af_chkAnsw1.setOnCheckedChangeListener((buttonView, isChecked) -> onCheck1Changed(buttonView, isChecked));

            af_chkAnsw2.setOnCheckedChangeListener((buttonView, isChecked) -> onCheck2Changed(buttonView, isChecked));

            // third checkbox (the third answer is optional)
            if (currentQuestion.getAnswer3() != null) {
                CheckBox af_chkAnsw3 = slides.get(this.slideIndex).findViewById(R.id.checkBox3);
                af_chkAnsw3.setOnCheckedChangeListener((buttonView, isChecked) -> onCheck3Changed(buttonView, isChecked));

            }
        }
    }

    private void bindAnswerButton() {
        answerButton.setOnClickListener(v -> onAnswerClick(v));
    }

    /**
     * Plays the explanation sound when sound is on, then shows the tip and reads the explanation
     * if the full version or a remaining evaluation allows it; otherwise shows the demo-expired
     * dialog. An exception on the licence path still shows the tip.
     */
    private void onInfoButtonClick(View view) {
        TipDialog dialog = new TipDialog(this, currentQuestion, this.speechUnit);

        try {
            if (settings.isSoundOn())
                this.explanationSound.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (settings.isFullVersion() ||
                    settings.getAvailableEvaluations() > 0) {
                dialog.showTip();
                this.speechUnit.readExplanation(currentQuestion);
            } else {
                settings.showDemoExpiredDialog(this);
            }

        } catch (Exception e) {
            dialog.showTip();
        }
    }


    /**
     * Returns true so the long press is consumed and the normal click does not fire as well.
     */
    private boolean onInfoLongClick(View v) {

        SessionManager.clearSession(this.context);
        Toast.makeText(this.context, "Preservation cleared!", Toast.LENGTH_SHORT).show();

        return true;
    }

    /**
     * A slide without the input view yields an empty string instead of a null dereference.
     */
    private String textOrEmpty(EditText view) {

        return view == null ? "" : view.getText().toString();
    }

    private void onOomDialogDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * The send button hands the caught error to ACRA's reporter; whichever button closes the
     * dialog, its dismissal finishes the activity.
     */
    private void showOomDialog(final Throwable e) {

        if (!errorFlag) {
            errorFlag = true;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder
                    .setTitle(R.string.cERROR).setMessage(R.string.error_oom_message)
                    .setPositiveButton(R.string.error_oom_button_send_bug_report,
                            (di, i) -> ACRA.getErrorReporter().handleException(e)).setNeutralButton(R.string.error_oom_button_go_back, null);

            Dialog confirmDialog = dialogBuilder.create();
            confirmDialog
                    .setOnDismissListener(dialog -> onOomDialogDismissed(dialog));
            confirmDialog.show();

        }
    }

    /**
     * Derives the remote image file name: '-' and '.' in the catalog become '_', video questions
     * add "_anfang" before the first play or "_ende" after it, and the question's image extension
     * ends it. Example: catalog "2.1.04-M" of a video with 3 plays left gives "2_1_04_M_ende"
     * followed by the extension.
     */
    private String imageResourceName(Question question) {
        String name = question.getCatalog().replace('-', '_').replace('.', '_');
        if (question.isVideo()) {
            if (isEndPartVideo(question)) {
                name = name + "_ende";
            } else {
                name = name + "_anfang";
            }
        }
        return name + question.getImageExtension();
    }

    private boolean isEndPartVideo(Question question) {
        // A video counts as past its first part as soon as its play counter is below the starting
        // value of 5.
        return question.isVideo() && question.getVideoCounter() != 5;
    }

    private boolean onTouchSwipe(View view, MotionEvent motionEvent) {
        // SwipeListener.onFling returns false every time, so the detector only triggers moves and
        // never claims the touch.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupGestures() {

        // The detector is created once and reused across pause and resume.
        if (this.gestureDetector == null) {
            this.gestureDetector = new GestureDetector(this, new SwipeListener());
        }

        animator.setOnClickListener(this);
        animator.setOnTouchListener((view, motionEvent) -> onTouchSwipe(view, motionEvent));

    }

    private void scheduleSetupGestures() {
        QuestionActivity activity = this;
        // Deferred 700 ms so gestures become active only after the resumed slides are in place.
        new Handler().postDelayed(() -> activity.setupGestures(), 700L);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void removeGestures() {

        this.animator.setOnClickListener(null);

        this.animator.setOnTouchListener(null);
    }

    private void scheduleBindButtons() {
        new Handler().postDelayed(() -> QuestionActivity.this.bindButtons(), 700L);
    }

    private void bindButtons() {

        // Listeners are bound here, 700 ms after onResume, rather than in onCreate.
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        nextButton.setOnClickListener(v -> onNextClick(v));

        infoButton.setOnClickListener(v -> onInfoButtonClick(v));

        infoButton.setOnLongClickListener(v -> onInfoLongClick(v));

        starButton
                .setOnClickListener(v -> QuestionActivity.this.onRandomClick(v));
        hardButton.setOnClickListener(v -> QuestionActivity.this.toggleDifficult(v));

        bindAnswerButton();
    }

    private void onCancelClick(View view) {
        settings.setCurrentQuestionNo(0);
        // Disabled at once so a second tap cannot start another exit while an interstitial is
        // shown.
        view.setEnabled(false);
        SessionManager.clearSession(context);
        adManager.showAdOrRun(this::finish);
    }

    /**
     * With an unevaluated answer present, evaluates it and lets a correct one auto-advance; a
     * wrong answer stays to show the marks, and the next tap advances because answered is then
     * true. Advancing moves the current answer seed to previousAnswerSeed and draws a new one for
     * the slides inflated later.
     */
    private void onNextClick(View view) {
        if (!answered && currentQuestion.hasUserAnswer()) {
            autoAdvance = true;
            evaluateAnswer(true);
        } else {
            if (random == null) {
                random = new Random();
            }

            previousAnswerSeed = answerSeed;
            answerSeed = random.nextInt(100);
            resetAnswerState();
            goToNextQuestion();
        }
    }

    /**
     * Flips the difficulty mark on the question and in the database and recolours the toolbar.
     * Lists launched with type 4 drop a question that is unmarked here on the next move, and
     * marking it again cancels that. The sound plays only when marking.
     */
    private void toggleDifficult(View view) {

        if (!currentQuestion.isMarked()) {

            toast.setText(R.string.markedAsDifficult);
            toast.show();

            topToolbar.setBackgroundColor(getResources().getColor(R.color.yellow));
            hardButton.setImageDrawable(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.difficult_button_on, null));

            currentQuestion.setMarked(true);

            questionRepo.toggleDifficulty(currentQuestion.getRowId());

            if (extras.getInt("type", 0) == 4) {
                removeCurrentOnAdvance = false;
            }
            if (settings.isSoundOn()) {
                if (this.difficultSound != null) {
                    this.difficultSound.start();
                }
            }
        } else {
            this.toast.setText(R.string.unMarkedAsDifficult);
            this.toast.show();

            topToolbar.setBackgroundColor(getResources().getColor(R.color.lightGrey));
            hardButton.setImageDrawable(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.difficult_button_off, null));

            currentQuestion.setMarked(false);

            this.questionRepo.toggleDifficulty(currentQuestion.getRowId());

            if (extras.getInt("type", 0) == 4) {
                removeCurrentOnAdvance = true;
            }
        }
    }

    /**
     * While delayListeners is raised, the listener is attached 700 ms later so a rebuild during
     * resume cannot start a video by accident.
     */
    private void setDelayedClickListener(Button button, View.OnClickListener listener) {
        if (delayListeners) {
            new Handler().postDelayed(() -> button.setOnClickListener(listener), 700L);
        } else {
            button.setOnClickListener(listener);
        }
    }

    /**
     * afterEvaluation true marks replays from the toolbar button, which leave the play counter
     * alone.
     */
    private View.OnClickListener videoClickListener(Question question, VideoControls controls, boolean afterEvaluation) {
        return view -> onVideoClick(question, afterEvaluation, controls, view);
    }

    private void onVideoClick(Question question, boolean afterEvaluation, VideoControls controls, View view) {
        // On mobile data with HD quality and the file not yet downloaded, shows the data warning
        // instead of playing; the warning turns VideoDialog.enabled off so the retried click
        // passes this check.
        if (AppUtils.isMobileConnected(context) && VideoDialog.enabled
                && !videoDialog.hasDownloadedVideo(question.getVideoFile())
                && VideoManager2.getSavedQuality(context).equals("HD")) {
            showVideoDataWarning();
            return;
        }
        Log.d(TAG, "showing video '" + question.getVideoFile() + "'");
        // A false return from playVideo means nothing was started, so the counter is left as it
        // is.
        if (!videoDialog.playVideo(question.getVideoFile())) {
            return;
        }
        showVideoDialog();
        // An in-question play costs one view: from 5 the counter goes to 4 and the text shows the
        // remaining plays; after the fifth play it reaches 0, the empty text shows and the button
        // is disabled. The answer button becomes available after the first play.
        if (!afterEvaluation && controls != null) {
            controls.showAnswerButton(true);
            question.decrementVideoCounter();
            videoCounter--;
            if (question.getVideoCounter() > 0) {
                controls.setCounterPart(question.getVideoCounter());
            } else {
                controls.setCounterEmpty().disableButton();
            }
            bindImageClick();
            // The thumbnail is reloaded because the counter change switches the remote file to the
            // "_ende" image.
            loadThumbnail((ImageView) slides.get(slideIndex).findViewById(R.id.qImage));
        }
    }

    private void showBigImageDialog() {

        Log.d(TAG, "In showBigImageInDialog");

        ImageDialog dialog = new ImageDialog(this, this.currentImage);
        dialog.show();
    }

    private void showVideoDialog() {

        // clearState runs after show.
        this.videoDialog.show();
        this.videoDialog.clearState();
    }

    private void saveSession() {

        // Snapshot of every field needed to rebuild the screen; overwritten after each move,
        // checkbox change and evaluation.
        LearningSession session = new LearningSession(seed, currentIndex, answerSeed, check1Checked, check2Checked, check3Checked, videoCounter, inputAnswer1, inputAnswer2, evaluated, variationId, answersVisible, questionIds, extras);
        SessionManager.saveSession(context, session);
    }

    private Animation createNextInAnimation() {

        // The next question slides in from the right edge (x offset 1.0 to 0) over 200 ms; the
        // previous question comes from the left (-1.0 to 0).
        Animation inAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );

        inAnimation.setDuration(200);
        inAnimation.setInterpolator(new AccelerateInterpolator());

        return inAnimation;
    }

    private Animation createPrevInAnimation() {

        Animation inAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );

        inAnimation.setDuration(200);
        inAnimation.setInterpolator(new AccelerateInterpolator());

        return inAnimation;
    }

    private Animation createOutToRightAnimation() {

        // The slide that is left moves out to the right on a backward move and to the left on a
        // forward move, in the same 200 ms.
        Animation inAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );

        inAnimation.setDuration(200);
        inAnimation.setInterpolator(new AccelerateInterpolator());

        return inAnimation;
    }

    private Animation createOutToLeftAnimation() {

        Animation inAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );

        inAnimation.setDuration(200);
        inAnimation.setInterpolator(new AccelerateInterpolator());

        return inAnimation;
    }

    /**
     * Steps back one question when slideLock is free; a busy lock skips the move, but the session
     * is still saved.
     */
    private synchronized void goToPreviousQuestion() {

        if (slideLock.tryAcquire()) {
            if (this.feedbackTask != null) {
                this.feedbackTask.cancel(true);
            }

            speechUnit.flushSpeech();
            speechUnit.setEnabled(true);

            rateReminder.onQuestionShown();

            videoCounter = 5;
            answersVisible = false;
            if (this.questionIds.size() > 1) {
                // A pending removal drops the current ID first. Example: removing index 2 of 5
                // leaves 4 IDs, and the decrement below lands on index 1, the question before the
                // removed one.
                if (this.removeCurrentOnAdvance) {
                    removeCurrentOnAdvance = false;
                    questionIds.remove(this.currentIndex);
                }

                // Index 0 wraps to the last entry, e.g. 4 IDs gives index 3.
                if (this.currentIndex == 0)
                    this.currentIndex = this.questionIds.size() - 1;
                else
                    this.currentIndex--;

                // Adding 2 modulo 3 steps back one place in the ring, onto the slide already
                // holding the previous question.
                this.slideIndex = (this.slideIndex + 2) % this.slides.size();

                currentQuestion = this.questionRepo.getQuestion(questionIds.get(this.currentIndex));
                this.answerButton.setVisibility(View.VISIBLE);
                // The target slide is filled before the animation starts; updateSlidesDelayed
                // refills both neighbours and releases slideLock after 300 ms, once the 200 ms
                // animation is over.
                showQuestion(currentQuestion);
                Animation inAnim = createPrevInAnimation();
                updateSlidesDelayed();
                this.animator.setInAnimation(inAnim);
                this.animator.setOutAnimation(createOutToRightAnimation());
                this.animator.showPrevious();
                if (settings.isSoundOn()) {
                    if (this.pageSound != null) {
                        this.pageSound.start();
                    }
                }

            } else if (this.questionIds.size() == 1 && !this.removeCurrentOnAdvance) {

                showQuestion(currentQuestion);
                this.answerButton.setVisibility(View.VISIBLE);

                updateSlidesDelayed();
            }
            // An empty list, or a last question marked for removal, ends the run through a dialog.
            if (this.questionIds.size() == 0 || (this.questionIds.size() == 1 && this.removeCurrentOnAdvance)) {

                new AlertDialog.Builder(this).setMessage(R.string.cNO_QUESTION_FOUND2).setPositiveButton(R.string.cOK,
                        (dialog, which) -> QuestionActivity.this.onNoQuestionsExit(dialog, which)).show();
            }
        }
        saveSession();
    }

    private void goToNextQuestion() {

        // Moves forward when slideLock is free. A pending removal replaces the increment, because
        // removing the current ID shifts the following one into its slot.
        if (slideLock.tryAcquire()) {
            if (this.feedbackTask != null) {
                this.feedbackTask.cancel(false);
            }

            this.speechUnit.flushSpeech();
            this.speechUnit.setEnabled(true);

            videoCounter = 5;
            answersVisible = false;
            rateReminder.onQuestionShown();
            if (this.questionIds.size() > 1) {
                if (!removeCurrentOnAdvance) {
                    this.currentIndex++;
                } else {
                    removeCurrentOnAdvance = false;
                    this.questionIds.remove(this.currentIndex);
                }
                // Wraps past the end. Example: 5 IDs at index 4 gives 0; removing index 4 of 5
                // leaves 4 IDs and 4 % 4 is also 0.
                this.currentIndex %= this.questionIds.size();
                // Adding 1 modulo 3 moves to the slide that already holds the next question.
                this.slideIndex = (this.slideIndex + 1) % this.slides.size();


                currentQuestion = questionRepo.getQuestion(questionIds.get(this.currentIndex));

                this.answerButton.setVisibility(View.VISIBLE);
                showQuestion(currentQuestion);

                Animation inAnim = createNextInAnimation();
                updateSlidesDelayed();
                this.animator.setInAnimation(inAnim);
                this.animator.setOutAnimation(createOutToLeftAnimation());
                this.animator.showNext();

                if (settings.isSoundOn()) {
                    if (this.pageSound != null) {
                        this.pageSound.start();
                    }
                }
            } else if (this.questionIds.size() == 1 && !this.removeCurrentOnAdvance) {

                // A lone question restarts with its checks cleared.
                this.currentQuestion.clearChecked();
                showQuestion(this.currentQuestion);
                this.answerButton.setVisibility(View.VISIBLE);

                updateSlidesDelayed();
            }

            if (this.questionIds.size() == 0 || (this.questionIds.size() == 1 && this.removeCurrentOnAdvance)) {
                new AlertDialog.Builder(this).setMessage(R.string.cNO_QUESTION_FOUND2).setPositiveButton(R.string.cOK,
                        (dialog, which) -> QuestionActivity.this.onNoQuestionsDismissed(dialog, which)).show();
            }
        }
        saveSession();
    }

    private void updateSlidesDelayed() {
        // Waits 300 ms, longer than the 200 ms slide animations, before the neighbours are rebuilt
        // and slideLock is released.
        new Handler().postDelayed(() -> updateAdjacentSlides(), 300L);
    }

    /**
     * Rebuilds the previous and next slides around currentIndex with wrap-around. Example with 3
     * IDs at index 2: previous gets IDs[1] and next IDs[0]. This is the only place slideLock is
     * released.
     */
    private void updateAdjacentSlides() {

        this.slides.get((this.slideIndex + 2) % this.slides.size()).removeAllViews();
        this.slides.get((this.slideIndex + 1) % this.slides.size()).removeAllViews();

        if (currentIndex == 0) {
            this.slides.get((this.slideIndex + 2) % this.slides.size()).addView(inflateQuestionView(questionRepo.getQuestion(questionIds.get(questionIds.size() - 1))));

        } else {
            this.slides.get((this.slideIndex + 2) % this.slides.size()).addView(inflateQuestionView(questionRepo.getQuestion(questionIds.get(currentIndex - 1))));
        }

        if (currentIndex == questionIds.size() - 1) {
            this.slides.get((this.slideIndex + 1) % this.slides.size()).addView(inflateQuestionView(questionRepo.getQuestion(questionIds.get(0))));

        } else {
            this.slides.get((this.slideIndex + 1) % this.slides
                    .size()).addView(inflateQuestionView(this.questionRepo.getQuestion(this.questionIds.get(this.currentIndex + 1))));
        }

        slideLock.release();
    }

    private void onNoQuestionsDismissed(DialogInterface dialog, int which) {

        if (this.extras != null && this.extras.getInt("mode", 0) == 1) {
            // Mode 1 callers receive result code LAUNCH_QUIZ_ACTIVITY when the list has run out.
            setResult(MostWrongActivity.LAUNCH_QUIZ_ACTIVITY);

        }
        // Closes the activity after the no-questions dialog; mode 1 callers also get a result
        // code.
        finish();
    }

    private void onNoQuestionsExit(DialogInterface dialog, int which) {

        finish();
    }

    private void onAnswerClick(View view) {
        evaluateAnswer(true);
    }

    private void onRandomClick(View view) {

        // Only one star tap is handled until the variant's image is shown; the lock is not
        // released in this method.
        if (variationLock.tryAcquire()) {

            Log.e(LOG_TAG, "try acquire");
            if (this.feedbackTask != null)
                this.feedbackTask.cancel(false);

            int nextSeed;
            Random randomGenerator = new Random();
            nextSeed = randomGenerator.nextInt(100);
            // Fetches a variation of the last populated question, so a second tap asks for a
            // variation of the variant itself.
            Question question = questionRepo.getQuestionWithVariation(currentQuestionId, false);
            // A fresh seed of 0..99 becomes the answer shuffle seed in inflateQuestionView in
            // place of answerSeed. populateQuestion passes the same value on, so the spoken order
            // matches.
            question.setShuffleSeed(nextSeed);
            // The variant replaces the current slide's content in place without a move; a seed
            // draw of 0 makes inflateQuestionView fall back to answerSeed instead.
            currentQuestion = question;
            this.slides.get(this.slideIndex).removeAllViews();
            this.slides.get(this.slideIndex).addView(inflateQuestionView(question));

            populateQuestion(question, question.getShuffleSeed());
            // Remembered so onSaveInstanceState, saveSession and onResume restore this variant
            // rather than the list entry.
            variationId = question.getRowId();
            this.answerButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Mirrors the box into the question and the field, then persists it; populateQuestion's
     * setChecked calls also land here when they change a box.
     */
    private void onCheck1Changed(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            this.currentQuestion.setChecked1(true);
            check1Checked = true;
        } else {
            this.currentQuestion.setChecked1(false);
            check1Checked = false;
        }
        saveSession();
    }

    private void onCheck2Changed(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            this.currentQuestion.setChecked2(true);
            check2Checked = true;
        } else {
            this.currentQuestion.setChecked2(false);
            check2Checked = false;
        }
        saveSession();
    }

    private void onCheck3Changed(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            this.currentQuestion.setChecked3(true);
            check3Checked = true;
        } else {
            this.currentQuestion.setChecked3(false);
            check3Checked = false;
        }
        saveSession();
    }

    /**
     * Clears per-question answer state before a move and drops any variant, so the next resume
     * loads the list entry; answered is reset by populateQuestion instead.
     */
    private void resetAnswerState() {

        this.stateRestored = false;
        this.evaluated = false;
        this.check1Checked = false;
        this.check2Checked = false;
        this.check3Checked = false;
        this.inputAnswer1 = "";
        this.inputAnswer2 = "";
        this.variationId = -1;
    }

    private void bindImageClick() {

        // Slides whose layout has no question image get no click handler.
        ImageView imgView = slides.get(this.slideIndex).findViewById(R.id.qImage);
        if (imgView == null) {
            return;
        }

        imgView.setOnClickListener(v -> QuestionActivity.this.onImageClick(v));
    }

    private void onImageClick(View view) {

        // Plain images, and videos with no plays left, open the large image; otherwise the tap
        // acts as the play button, including its counter and data checks.
        if (!this.currentQuestion.isVideo() || this.currentQuestion.getVideoCounter() <= 0) {
            showBigImageDialog();
        } else {
            LinearLayout slide = slides.get(slideIndex);
            Button button = slide.findViewById(R.id.playVideoButton);
            button.performClick();
        }
    }

    /**
     * Evaluates the current slide: withFeedback true records the answer and gives sound and toast,
     * false only redraws the result after a rebuild. Inputs are locked first, then the licence
     * gate, list filters, result marks, speech and the optional auto-advance follow; the session
     * is saved in every case.
     */
    private void evaluateAnswer(boolean withFeedback) {

        evaluated = true;
        answerButton.setVisibility(View.INVISIBLE);

        View slide = slides.get(this.slideIndex);
        EditText answer1 = slide.findViewById(R.id.input1);
        EditText answer2 = slide.findViewById(R.id.input2);

        if (answer1 != null) {

            answer1.setClickable(false);
            answer1.setEnabled(false);
        }

        if (answer2 != null) {

            answer2.setClickable(false);
            answer2.setEnabled(false);
        }


        // Evaluation needs the full version or a remaining demo evaluation; the counter is
        // decremented by one each time this branch runs.
        if (settings.isFullVersion() ||
                settings.getAvailableEvaluations() > 0) {
            settings.setAvailableEvaluations(settings.getAvailableEvaluations() - 1);
            answerButton.setClickable(false);
            answered = true;

            // Lists launched with type 5 drop every evaluated question on the next move, type 3
            // drops correct ones and type 2 drops wrong ones.
            if (extras != null && extras.getInt("type", 0) == 5)
                removeCurrentOnAdvance = true;
            try {
                if (currentQuestion.isInputCorrect()) {

                    // A replay after a resume (no feedback) shows the result without recording it again.
                    if (withFeedback)
                        questionRepo.recordRightAnswer(currentQuestion.getRowId());
                    if (withFeedback) {
                        if (settings.isSoundOn())
                            if (correctSound != null) {
                                correctSound.start();
                            }
                        toast.setText(R.string.rightAnswer);
                        toast.show();
                    }

                    if (extras != null && extras.getInt("type", 0) == 3) {

                        removeCurrentOnAdvance = true;
                    }
                    // Runs after the answer is recorded, so the filter reads counts that already
                    // include this answer whenever withFeedback is true.
                    applyMostWrongFilter(true);
                } else {
                    if (withFeedback)
                        questionRepo.recordWrongAnswer(currentQuestion.getRowId());

                    if (withFeedback) {
                        if (settings.isSoundOn())
                            if (wrongSound != null) {
                                wrongSound.start();
                            }
                        toast.setText(R.string.wrongAnswer);
                        toast.show();
                    }
                    if (extras != null && extras.getInt("type", 0) == 2) {
                        removeCurrentOnAdvance = true;

                    }
                    applyMostWrongFilter(false);

                    // A wrong answer turns the slide background red and blinks the info button
                    // between its two images on the thread pool, pointing at the explanation.
                    Drawable background = ResourcesCompat.getDrawable(getResources(), R.drawable.information_button, null);
                    Drawable foreground = ResourcesCompat.getDrawable(getResources(), R.drawable.information_pressed, null);
                    animator.setBackgroundColor(getResources().getColor(R.color.lightRed));

                    feedbackTask = new BlinkImageTask(infoButton, background, foreground);

                    feedbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);


                }

                if (currentQuestion.isInput()) {

                    this.speechUnit.speakCorrection(currentQuestion, textOrEmpty(answer1), textOrEmpty(answer2), false);
                }

                if (!currentQuestion.isInput()) {
                    // question does not have an input to enter

                    CheckBox answ1Checkbox = slides.get(this.slideIndex).findViewById(R.id.checkBox1);
                    // Each checkbox is marked by whether that answer is valid, not by whether it
                    // was ticked; the third is marked only when the question has a non-empty third
                    // answer.
                    CheckBox answ2Checkbox = slides.get(this.slideIndex).findViewById(R.id.checkBox2);
                    CheckBox answ3Checkbox = slides.get(this.slideIndex).findViewById(R.id.checkBox3);

                    showCheckResult(currentQuestion.isAnswer1Valid(), answ1Checkbox);
                    showCheckResult(currentQuestion.isAnswer2Valid(), answ2Checkbox);

                    if (currentQuestion.getAnswer3() != null && !currentQuestion.getAnswer3().equals("")) {
                        showCheckResult(currentQuestion.isAnswer3Valid(), answ3Checkbox);

                    }

                    // Video questions get the toolbar replay button, bound with afterEvaluation
                    // true so replays do not use up plays.
                    if (currentQuestion.hasImage() && currentQuestion.isVideo()) {

                        playVideoButton.setVisibility(View.VISIBLE);
                        playVideoButton.setOnClickListener(videoClickListener(currentQuestion, null, true));

                    }

                    speechUnit.flushSpeech();
                    // Answers are read in the previousAnswerSeed order, the order used when the
                    // question was shown.
                    speechUnit.readAnswers(this.currentQuestion, previousAnswerSeed);
                } else {

                    // Number questions reveal the hidden form with the correct values beside the
                    // user's; the second pair is shown only for input type 2.
                    LinearLayout form1 = slides.get(slideIndex);
                    LinearLayout form2 = form1.findViewById(R.id.ll2);

                    EditText answ1 = form1.findViewById(R.id.input1);
                    EditText answ2 = form1.findViewById(R.id.input2);

                    EditText answer1R = form2.findViewById(R.id.input1_right);
                    EditText answer2R = form2.findViewById(R.id.input2_right);

                    TextView rightText1 = form2.findViewById(R.id.inputText1_right);
                    TextView rightText2 = form2.findViewById(R.id.inputText2_right);
                    TextView rightText3 = form2.findViewById(R.id.inputText3_right);

                    TextView yourAnswerText = form1.findViewById(R.id.yourAnswerText);
                    TextView rightAnswerText = form1.findViewById(R.id.rightAnswerText);

                    answ1.setFocusable(false);
                    answ2.setClickable(false);

                    rightText1.setText(currentQuestion.getInputText1());
                    rightText2.setText(currentQuestion.getInputText2());
                    rightText3.setText(currentQuestion.getInputText3());

                    answer1R.setText(currentQuestion.getInputValue1());
                    answer1R.setFocusable(false);
                    answer1R.setClickable(false);

                    if (currentQuestion.getInputType() == 2) {
                        answ2.setFocusable(false);
                        answ2.setClickable(false);
                        answer2R.setText(currentQuestion.getInputValue2());
                        answer2R.setFocusable(false);
                        answer2R.setClickable(false);
                        answer2R.setVisibility(View.VISIBLE);
                    }

                    form2.setVisibility(View.VISIBLE);

                    yourAnswerText.setVisibility(View.VISIBLE);
                    rightAnswerText.setVisibility(View.VISIBLE);
                }

                // Only a correct answer given through the next button or a left swipe, outside a
                // restored state, advances at once; it rotates the seeds as a manual move would.
                if (currentQuestion.isInputCorrect() && autoAdvance && !stateRestored) {
                    autoAdvance = false;
                    resetAnswerState();

                    this.previousAnswerSeed = this.answerSeed;
                    this.answerSeed = new Random().nextInt(100);
                    goToNextQuestion();
                }

            } catch (NullPointerException e) {
                Log.d(TAG, "TTS debug: null pointer exception caught in answer button click listener");
                // A missing view or value anywhere above skips to the next question.
                goToNextQuestion();
            }
        } else {
            settings.showDemoExpiredDialog(this);
        }

        saveSession();
    }

    private void showCheckResult(boolean valid, CheckBox checkbox) {
        // Disabled so the result mark cannot be changed by another tap.
        checkbox.setEnabled(false);
        if (valid) {
            checkbox.setButtonDrawable(R.drawable.custom_checkbox_right);
        } else {
            checkbox.setButtonDrawable(R.drawable.custom_checkbox_wrong);
        }
    }

    private void loadRemoteImage(final ImageView imageView) {

        // Kept invisible until the download arrives and ThumbnailTask shows it.
        imageView.setVisibility(View.INVISIBLE);

        String url = "https://images.example/gfx2/large/" + imageResourceName(this.currentQuestion);

        // On failure a held variationLock is released so the star button works again; on success
        // the bitmap becomes currentImage, is fitted, and ThumbnailTask shows the view and
        // releases the lock.
        target = new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.e(TAG, "Picasso: ERROR loading image from internet");
                e.printStackTrace();
                // A star tap's lock is handed back, as ThumbnailTask does after a loaded image.
                if (variationLock.availablePermits() == 0) {
                    variationLock.release();
                }

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                currentImage = bitmap;
                imageView.setImageBitmap(bitmap);
                Log.d(TAG, "Picasso: successfully loaded image from internet");
                fitImageToView(imageView);
                ThumbnailTask task = new ThumbnailTask(variationLock);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageView);
            }
        };
        Picasso.get().load(url).into(target);
    }

    /**
     * Online mode downloads the image by the name from imageResourceName; otherwise the question's
     * local URI is decoded. Any exception in the local path is only logged, leaving the view
     * invisible.
     */
    private void loadThumbnail(ImageView imageView) {

        if (settings.isOnlineMode()) {
            loadRemoteImage(imageView);
        } else {
            try {

                Log.d(TAG, "imageSrc = " + this.currentQuestion.getImageSrc(this.currentQuestion.getVideoCounter()));
                Uri imageUri = this.currentQuestion.getImageUri();
                Log.d(TAG, "setting thumb from uri: " + imageUri.toString());

                InputStream imageStream = getContentResolver().openInputStream(imageUri);
                // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the bitmap
                // memory.
                BitmapLoader.setDefaultConfig(Bitmap.Config.RGB_565);
                try {
                    currentImage = BitmapLoader.decode(this.context, imageStream);
                } catch (OutOfMemoryError e) {
                    // After an out-of-memory error the view gets whatever currentImage held
                    // before, and the dialog ends the activity.
                    showOomDialog(e);
                }
                imageView.setImageBitmap(currentImage);
                fitImageToView(imageView);
                // Hidden again after fitting and shown by ThumbnailTask 100 ms later.
                imageView.setVisibility(View.INVISIBLE);
                ThumbnailTask task = new ThumbnailTask(variationLock);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides from the launch option mostWrongMode whether the just-evaluated question leaves the
     * list on the next move; a null error percent never removes. Modes 2, 3 and 4 keep only one
     * error band whatever the answer: mode 2 keeps 50..99, mode 3 keeps 25..49, mode 4 keeps
     * 1..25. Example: in mode 2 a question at 60 % stays and one at 30 % goes.
     */
    private void applyMostWrongFilter(boolean correct) {

        int mostWrongMode = this.extras.getInt("mostWrongMode", 0);
        if (correct) {
            // Mode 1 drops every correctly answered question.
            if (mostWrongMode == 1) {
                this.removeCurrentOnAdvance = true;
            }
            if (mostWrongMode == 2) {
                int qid = this.currentQuestion.getRowId();
                Integer errorPercent = questionRepo.getErrorPercent(qid);
                if (errorPercent != null && (errorPercent < 50 || errorPercent == 100)) {
                    this.removeCurrentOnAdvance = true;
                }
            }
            if (mostWrongMode == 3) {
                int qid = this.currentQuestion.getRowId();
                Integer errorPercent = questionRepo.getErrorPercent(qid);
                if (errorPercent != null && (errorPercent < 25 || errorPercent >= 50)) {
                    this.removeCurrentOnAdvance = true;
                }
            }
            if (mostWrongMode == 4) {
                int qid = this.currentQuestion.getRowId();
                Integer errorPercent = questionRepo.getErrorPercent(qid);
                if (errorPercent != null && (errorPercent > 25 || errorPercent == 0)) {
                    this.removeCurrentOnAdvance = true;
                }
            }
            // For a correct answer, mode 11 drops questions that were never answered wrongly or
            // have more than three right answers.
            if (mostWrongMode == 11) {
                int qid = this.currentQuestion.getRowId();
                int wrongs = questionRepo.getWrongCount(qid);
                int rights = questionRepo.getRightCount(qid);
                if (wrongs == 0 || rights > 3) {
                    this.removeCurrentOnAdvance = true;
                }
            }
        } else {
            // Mode 5 drops every wrongly answered question.
            if (this.extras.getInt("mostWrongMode", 0) == 5) {
                this.removeCurrentOnAdvance = true;
            }
            if (this.extras.getInt("mostWrongMode", 0) == 2) {
                int qid = this.currentQuestion.getRowId();
                Integer errorPercent = questionRepo.getErrorPercent(qid);
                if (errorPercent != null && (errorPercent < 50 || errorPercent == 100)) {
                    this.removeCurrentOnAdvance = true;
                }
            }
            if (this.extras.getInt("mostWrongMode", 0) == 3) {
                int qid = this.currentQuestion.getRowId();
                Integer errorPercent = this.questionRepo.getErrorPercent(qid);
                if (errorPercent != null && (errorPercent < 25 || errorPercent >= 50)) {
                    this.removeCurrentOnAdvance = true;
                }
            }
            if (this.extras.getInt("mostWrongMode", 0) == 4) {
                int qid = this.currentQuestion.getRowId();
                Integer errorPercent = this.questionRepo.getErrorPercent(qid);
                if (errorPercent != null && (errorPercent > 25 || errorPercent == 0)) {
                    this.removeCurrentOnAdvance = true;
                }
            }
            // For a wrong answer, mode 11 drops the question whenever its stored wrong count is
            // not zero.
            if (this.extras.getInt("mostWrongMode", 0) == 11) {
                int qid = this.currentQuestion.getRowId();
                Integer wrongCount = questionRepo.getWrongCount(qid);
                if (wrongCount != 0) {
                    this.removeCurrentOnAdvance = true;
                }
            }
        }
    }

    /**
     * After a banner loads, the current image is stretched to its parent and refitted to the new
     * space.
     */
    private void resizeImageView() {
        ImageView imgView = slides.get(this.slideIndex).findViewById(R.id.qImage);

        if (imgView == null) {
            return;
        }

        imgView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fitImageToView(imgView);
    }

    /**
     * Adds a one-shot pre-draw listener that sizes the image view from currentImage and the
     * measured view width, then removes itself and returns true so drawing goes on.
     */
    private void fitImageToView(final ImageView view) {

        final ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer == null) {
            return;
        }

        try {

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                private boolean done = false;

                @Override
                public boolean onPreDraw() {

                    if (!done) {
                        try {
                            final int parentWidth = view.getMeasuredWidth();
                            Matrix matrix = view.getImageMatrix();

                            float[] matrixValues = new float[9];

                            matrix.getValues(matrixValues);
                            float currentXScale = matrixValues[Matrix.MSCALE_X];
                            float currentYScale = matrixValues[Matrix.MSCALE_Y];

                            // A scale of exactly 1 means no scaling has been applied yet; only an
                            // image wider than the view is shrunk. Example: a 720 px view and a
                            // 1080 px image give 0.667; a 600 px image gives 1.2, which is
                            // ignored, so it keeps scale 1.
                            if (currentXScale == 1d || currentYScale == 1d) {

                                float newScale = (float) parentWidth / QuestionActivity.this.currentImage.getWidth();
                                if (newScale < 1d) {
                                    currentYScale = newScale;
                                    currentXScale = currentYScale;
                                }
                            }

                            int width = Math.round(QuestionActivity.this.currentImage.getWidth() * currentYScale);
                            int height = Math.round(QuestionActivity.this.currentImage.getHeight() * currentYScale);
                            // Margin in pixels: 1 on screens up to 320 px wide, 15 above 1600,
                            // otherwise 8; it is subtracted only for "-M" images, which carry the
                            // pink border.
                            int margin = 8;
                            int deviceWidth = AdBase.getScreenWidth(QuestionActivity.this);
                            if (deviceWidth <= 320) {
                                margin = 1;
                            } else if (deviceWidth > 1600) {
                                margin = 15;
                            }

                            // Centres the image horizontally. Example: 720 px view, 600 px image
                            // at scale 1 gives (720 - 600) / 2 = 60 px.
                            float currentXTranslation = Math.round((parentWidth - QuestionActivity.this.currentImage.getWidth() * currentXScale) / 2f);
                            view.getImageMatrix().postTranslate(currentXTranslation, 0f);
                            ViewGroup.LayoutParams layout = view.getLayoutParams();

                            if (QuestionActivity.this.currentQuestion.getCatalog().contains("-M")) {
                                layout.width = width - margin;
                            } else {
                                layout.width = width;
                            }

                            layout.height = height;
                            view.setLayoutParams(layout);
                            this.done = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Removed even when sizing failed, for instance with no currentImage, so the
                    // listener never runs twice.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);

                    return true;
                }
            });
        } catch (NullPointerException e) {
            return;
        }
    }

    /**
     * Adjusts the visible slide to the ad state. With a banner on a screen under 800 dp, long
     * question texts without pretext or comment and with a third answer lose space for the
     * pretext: above 200 characters it is hidden, above 100 it shrinks to 10 px by 10 dp. Without
     * a banner the container gets the taller no-ads minimum height.
     */
    private void updateLayoutForAds() {
        if (AdBase.adShown && userDetailsPrefs.getInt("widthDp", 800) < 800) {
            try {
                if (currentQuestion.getQuestionText().length() > 200 && currentQuestion.getPretext().length() == 0
                        && currentQuestion.getComment() == null && currentQuestion.getAnswer3() != null) {
                    slides.get(slideIndex).findViewById(R.id.preText).setVisibility(View.GONE);
                } else if (currentQuestion.getQuestionText().length() > 100 && currentQuestion.getPretext().length() == 0
                        && currentQuestion.getComment() == null && currentQuestion.getAnswer3() != null) {
                    slides.get(slideIndex).findViewById(R.id.preText)
                            .setLayoutParams(new LinearLayout.LayoutParams(10,
                                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics()))));
                }
            } catch (Exception e) {
            }
        }
        if (!AdBase.adShown && userDetailsPrefs.getInt("widthDp", 800) < 800) {
            try {
                slides.get(slideIndex).findViewById(R.id.questionll).setMinimumHeight(context.getResources()
                        .getDimensionPixelSize(R.dimen.question_container_height_no_ads));
            } catch (Exception e) {
            }
        }
        ((TextView) slides.get(slideIndex).findViewById(R.id.qQuestion))
                .setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentQuestion.getTextSizePx());
        // Answer text sizes use the question's minimum size; a slide without checkboxes throws
        // here and is only logged.
        try {
            ((CheckBox) slides.get(slideIndex).findViewById(R.id.checkBox1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentQuestion.getMinTextSize());
            ((CheckBox) slides.get(slideIndex).findViewById(R.id.checkBox2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentQuestion.getMinTextSize());
            ((CheckBox) slides.get(slideIndex).findViewById(R.id.checkBox3)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentQuestion.getMinTextSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (AdBase.adShown && currentQuestion.hasQuestionImage() && userDetailsPrefs.getInt("widthDp", 800) < 800) {
                ((ImageView) slides.get(slideIndex).findViewById(R.id.qQuestionImage)).setMaxHeight(80);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every caller passes currentQuestion, so the download check on currentQuestion applies to the
     * question just populated.
     */
    private void showQuestion(Question question) {
        // The slide was inflated earlier; this only fills in state, with previousAnswerSeed as the
        // spoken order.
        populateQuestion(question, previousAnswerSeed);
        if (currentQuestion.isVideo() && VideoManager2.needsDownload(this, currentQuestion.getCatalog())) {

            new LicenceDialogs(this).showHqNotFetched();

        }

    }

    /**
     * Fills the already inflated slide at slideIndex with header values, minimum height, video
     * controls, answer state, image, marks and speech. The seed argument only sets the order in
     * which the question is read.
     */
    private void populateQuestion(Question question, int seed) {

        this.currentQuestionId = question.getRowId();

        // Number questions hide the correct-value form and its labels until evaluateAnswer reveals
        // them.
        if (question.isInput()) {
            slides.get(slideIndex).findViewById(R.id.ll2).setVisibility(View.GONE);
            slides.get(slideIndex).findViewById(R.id.yourAnswerText).setVisibility(View.INVISIBLE);
            slides.get(slideIndex).findViewById(R.id.rightAnswerText).setVisibility(View.INVISIBLE);
        }

        numberView.setText(this.getString(R.string.uJUST_STRING, question.getCatalog()));
        counterView.setText(this.getString(
                R.string.uJUST_INT, this.currentIndex + 1));
        pointsView.setText(this.getString(
                R.string.uJUST_INT, question.getPoints()));
        totalCounterView.setText(
                this.getString(R.string.uJUST_INT, questionIds.size()));
        if (question.isQzgNone()) {
            classesView.setText(R.string.cQUESTION_TYPE_BASIC);
        } else {
            String typesLabel = this.settings.formatClassNames(question.getTypes());
            classesView.setText(
                    getString(R.string.cQUESTION_TYPE_SUPPLEMENTARY, typesLabel));
        }

        answerButton.setClickable(true);
        animator.setBackgroundColor(getResources().getColor(R.color.lightGreen));

        try {
            // The minimum height depends on the banner and width state, with a separate value when
            // the pretext is longer than 50 characters.
            if (AdBase.adShown && userDetailsPrefs.getInt("widthDp", 800) < 800) {
                if (question.getPretext().length() > 50) {
                    slides.get(slideIndex).findViewById(R.id.questionll).setMinimumHeight(context.getResources()
                            .getDimensionPixelSize(R.dimen.question_container_height_with_ads_and_long_pretext));
                } else {
                    slides.get(slideIndex).findViewById(R.id.questionll).setMinimumHeight(context.getResources()
                            .getDimensionPixelSize(R.dimen.question_container_height_with_ads));
                }
            } else {
                slides.get(slideIndex).findViewById(R.id.questionll).setMinimumHeight(context.getResources()
                        .getDimensionPixelSize(R.dimen.question_container_height_no_ads));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The replay button appears only after evaluation of a video question.
        playVideoButton.setVisibility(View.GONE);

        // An unwatched video hides the answers and pretext behind the play and answer buttons.
        // Counter 5 shows the full text and a prompt to watch; 1 to 4 shows the plays left with
        // the answer button; 0 shows the empty text with the play button disabled.
        if (question.hasImage() && question.isVideo() && !question.isEndVideo()) {

            LinearLayout af_slide = slides.get(slideIndex);

            answerButton.setVisibility(View.INVISIBLE);

            af_slide.findViewById(R.id.checkBox1).setVisibility(View.GONE);
            af_slide.findViewById(R.id.checkBox3).setVisibility(View.GONE);
            af_slide.findViewById(R.id.checkBox2).setVisibility(View.GONE);
            af_slide.findViewById(R.id.preText).setVisibility(View.INVISIBLE);

            VideoControls controls = new VideoControls(af_slide);
            controls.showCounterText().showPlayButton().showAnswerButton(false);

            TextView af_question = af_slide.findViewById(R.id.qQuestion);
            af_question.setText(question.getQuestionText());
            int videoCounter = question.getVideoCounter();

            if (videoCounter == 5) {
                controls.setCounterFull(videoCounter);
                TextView af_question1 = slides.get(slideIndex).findViewById(R.id.qQuestion);
                af_question1.setText(R.string.cPLEASE_WATCH_VIDEO);
            } else if (videoCounter > 0) {
                controls.setCounterPart(videoCounter).showAnswerButton(true);
            } else {
                controls.setCounterEmpty().showAnswerButton(true).disableButton();
            }
            if (!question.isVideoWatched()) {
                af_question.setText(R.string.cPLEASE_WATCH_VIDEO);
            }

            // Listeners honour delayListeners, so during a resume they are attached 700 ms later.
            setDelayedClickListener(controls.playButton, videoClickListener(question, controls, false));
            setDelayedClickListener(controls.questionButton, v -> onVideoWatched(question, controls, seed, v));

        }


        // answers, input questions does not have any value for answer, just numbers and text to enter to input
        if (!question.isInput()) {

            // Listeners are bound before the states are set, so each setChecked that changes a box
            // also updates the mirrored flag and saves the session.
            bindCheckBoxListeners();

            CheckBox af_chkAnsw1 = slides.get(this.slideIndex).findViewById(R.id.checkBox1);
            CheckBox af_chkAnsw2 = slides.get(this.slideIndex).findViewById(R.id.checkBox2);

            af_chkAnsw1.setEnabled(true);
            af_chkAnsw1.setButtonDrawable(R.drawable.custom_checkbox);
            af_chkAnsw1.setChecked(question.isChecked1());
            af_chkAnsw1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, question.computeAnswerSize(1));

            af_chkAnsw2.setEnabled(true);
            af_chkAnsw2.setButtonDrawable(R.drawable.custom_checkbox);
            af_chkAnsw2.setChecked(question.isChecked2());
            af_chkAnsw2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, question.computeAnswerSize(2));

            // third checkbox (the third answer is optional)
            if (currentQuestion.getAnswer3() != null) {
                CheckBox af_chkAnsw3 = slides.get(this.slideIndex).findViewById(R.id.checkBox3);

                af_chkAnsw3.setEnabled(true);
                af_chkAnsw3.setButtonDrawable(R.drawable.custom_checkbox);
                af_chkAnsw3.setChecked(question.isChecked3());
                af_chkAnsw3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, question.computeAnswerSize(3));
            }
        } else {
            // input question, add listeners
            this.addInputWatchers();
            // The watchers are added before the saved texts are written, so the setText calls feed
            // the trimmed values back into the question.
            this.fillTextInputs(slides.get(slideIndex), question);
        }

        if (question.hasImage()) {

            Log.d(TAG, "question is image");
            this.bindImageClick();
            this.loadThumbnail(((ImageView) slides.get(slideIndex).findViewById(R.id.qImage)));

        }

        // Marked questions show a yellow toolbar and the active difficulty icon.
        if (question.isMarked()) {

            topToolbar.setBackgroundColor(getResources().getColor(R.color.yellow));
            hardButton.setImageResource(R.drawable.difficult_button_on);
        } else {
            // question not marked

            topToolbar.setBackgroundColor(getResources().getColor(R.color.lightGrey));
            hardButton.setImageResource(R.drawable.difficult_button_off);
        }

        // Only "-M" catalogs have variants, so only they show the star button.
        if (question.getCatalog().contains("-M")) {
            // question with variations: star button and pink border around the image
            this.starButton.setVisibility(View.VISIBLE);
            ImageView imgView = slides.get(this.slideIndex).findViewById(R.id.qImage);

            if (imgView != null) {
                try {
                    imgView.setBackgroundResource(R.drawable.pink_border);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            this.starButton.setVisibility(View.INVISIBLE);
            slides.get(this.slideIndex).findViewById(R.id.qImage);

        }

        // Reset for every populated question, so the next button first evaluates an answer given
        // to this one.
        answered = false;
        // An unwatched video gets a fixed spoken prompt to start the film instead of the question
        // text.
        if (currentQuestion.isVideo() && !question.isEndVideo()) {
            speechUnit.speakText("Bitte starten Sie den Film, um sich mit der Situation vertraut zu machen.");
        } else {
            speechUnit.readQuestion(currentQuestion, seed);
        }
    }

    private void fillNumberInputs(View v, Question question) {

        TextView text1 = v.findViewById(R.id.inputText1);
        TextView text2 = v.findViewById(R.id.inputText2);
        TextView text3 = v.findViewById(R.id.inputText3);

        text1.setText(question.getInputText1());
        text2.setText(question.getInputText2());
        text3.setText(question.getInputText3());

        // The input labels use two sp less than the question's computed font size.
        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, question.computeFontSize() - 2);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, question.computeFontSize() - 2);
        text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, question.computeFontSize() - 2);

    }

    private void addInputWatchers() {

        EditText input1 = slides.get(slideIndex).findViewById(R.id.input1);
        EditText input2 = slides.get(slideIndex).findViewById(R.id.input2);

        // The first field updates in onTextChanged and the second in afterTextChanged; both trim
        // and neither saves the session, so typed text is persisted by the next saveSession.
        input1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

                QuestionActivity.this.currentQuestion.setUserAnswer1(text.toString().trim());
                QuestionActivity.this.inputAnswer1 = text.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable text) {

            }
        });

        input2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable text) {

                QuestionActivity.this.currentQuestion.setUserAnswer2(text.toString().trim());
                QuestionActivity.this.inputAnswer2 = text.toString().trim();
            }
        });
    }

    private void fillTextInputs(View v, Question question) {

        EditText input1 = v.findViewById(R.id.input1);
        // Re-enables the fields that evaluateAnswer disabled and restores the remembered text; the
        // second field only for input type 2.
        input1.setEnabled(true);
        input1.setFocusable(true);
        input1.setClickable(true);
        input1.setText(inputAnswer1);

        if (question.getInputType() == 2) {
            EditText input2 = v.findViewById(R.id.input2);
            input2.setEnabled(true);
            input2.setFocusable(true);
            input2.setClickable(true);
            input2.setText(inputAnswer2);
        }
    }

    @Override
    public void onClick(View v) {
    }

    public void showVideoDataWarning() {

        // The static flag is turned off so the retried click in onWarningYesClick passes the data
        // check in onVideoClick; it stays off after Yes and only No turns it back on.
        VideoDialog.enabled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(R.string.cDATA_TRANSFER_VIDEO_ALERT);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.cYES, (dialog, which) -> QuestionActivity.this.onWarningYesClick(dialog, which));
        builder.setNegativeButton(R.string.cNO, (dialog, which) -> QuestionActivity.this.onWarningNoClick(dialog, which));

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onNoNetwork() {
        Log.e(TAG, "no internet execution");
        // Without a network the video dialog is closed.
        this.videoDialog.dismiss();
    }

    /**
     * Runs when the user answers anyway and reveals the answers like onVideoWatched. It decrements
     * the counter instead of zeroing it, so further viewings may remain.
     */
    @Override
    public void onConfirmAnswer() {
        LinearLayout slide = slides.get(slideIndex);
        Button playButton = slide.findViewById(R.id.playVideoButton);
        Button questionButton = slide.findViewById(R.id.showQuestionButton);
        LinearLayout videoCounterText = slide.findViewById(R.id.videoCounterText);
        playButton.setVisibility(View.GONE);
        questionButton.setVisibility(View.GONE);
        videoCounterText.setVisibility(View.GONE);
        slide.findViewById(R.id.checkBox1).setVisibility(View.VISIBLE);
        if (this.currentQuestion.getAnswer3() != null) {
            slide.findViewById(R.id.checkBox3).setVisibility(View.VISIBLE);
        }
        slide.findViewById(R.id.checkBox2).setVisibility(View.VISIBLE);
        slide.findViewById(R.id.preText).setVisibility(View.VISIBLE);
        TextView textView = slide.findViewById(R.id.qQuestion);
        textView.setText(
                Html.fromHtml(Question.toBoldHtml(Question.stripBraces(this.currentQuestion.getQuestionText())))
        );
        this.currentQuestion.setEndVideo(true);
        this.answersVisible = true;
        // Unlike onVideoWatched, the counter is decremented rather than set to 0, and the
        // thumbnail is reloaded for the changed counter.
        this.currentQuestion.decrementVideoCounter();
        loadThumbnail((ImageView) slide.findViewById(R.id.qImage));
        bindImageClick();
    }

    @Override
    public void onAdClosed() {
        // Once the interstitial closes, the layout returns to its no-banner sizes.
        AdBase.adShown = false;
        updateLayoutForAds();
    }

    /**
     * Reorders the answer views in place and returns the same list; originalList is the copy it reads
     * from. Lists of other than two or three views come back unchanged, as do lists whose first
     * view lacks checkBox1 or whose second lacks checkBox2. The same seed always gives the same
     * order.
     */
    public ArrayList<View> shuffleAnswers(ArrayList<View> answers, int seed) {

        // Copy of the input order; the list itself is cleared and refilled.
        ArrayList<View> originalList = new ArrayList<View>(answers);
        if (answers.get(0).findViewById(R.id.checkBox1) != null) {

            if (answers.get(1).findViewById(R.id.checkBox2) != null) {
                if (answers.size() == 3) {
                    answers.clear();
                    // Picks one of the six orders from seed % 6. Example: seed 47 gives 5, the
                    // order third, first, second; with two answers, 47 % 2 = 1 swaps them.
                    switch (seed % 6) {
                        case 0:
                            Log.d(TAG, "TTS debug: shuffle; order [123]");
                            answers.add(originalList.get(0));
                            answers.add(originalList.get(1));
                            answers.add(originalList.get(2));
                            break;
                        case 1:
                            Log.d(TAG, "TTS debug: shuffle; order [132]");
                            answers.add(originalList.get(0));
                            answers.add(originalList.get(2));
                            answers.add(originalList.get(1));
                            break;
                        case 2:
                            Log.d(TAG, "TTS debug: shuffle; order [231]");
                            answers.add(originalList.get(1));
                            answers.add(originalList.get(2));
                            answers.add(originalList.get(0));
                            break;
                        case 3:
                            Log.d(TAG, "TTS debug: shuffle; order [213]");
                            answers.add(originalList.get(1));
                            answers.add(originalList.get(0));
                            answers.add(originalList.get(2));
                            break;
                        case 4:
                            Log.d(TAG, "TTS debug: shuffle; order [321]");
                            answers.add(originalList.get(2));
                            answers.add(originalList.get(1));
                            answers.add(originalList.get(0));
                            break;
                        case 5:
                            Log.d(TAG, "TTS debug: shuffle; order [312]");
                            answers.add(originalList.get(2));
                            answers.add(originalList.get(0));
                            answers.add(originalList.get(1));
                            break;
                    }
                } else if (answers.size() == 2) {
                    answers.clear();
                    switch (seed % 2) {
                        case 0:
                            Log.d(TAG, "TTS debug: shuffle; order [12]");
                            answers.add(originalList.get(0));
                            answers.add(originalList.get(1));
                            break;
                        case 1:
                            Log.d(TAG, "TTS debug: shuffle; order [21]");
                            answers.add(originalList.get(1));
                            answers.add(originalList.get(0));
                            break;
                    }
                }
            }
        }

        return answers;
    }

    @Override
    public void onDeclineAnswer() {
        // Moves on without resetting the answer state or drawing a new answer seed.
        goToNextQuestion();
    }

    private void onWarningYesClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Plays again through the play button's listener, now with the data warning off.
        this.slides.get(this.slideIndex).findViewById(R.id.playVideoButton).performClick();
    }

    private void onWarningNoClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        VideoDialog.enabled = true;
    }

    /**
     * Reveals the formatted question, the answers and the pretext, hides the video controls and
     * sets the counter to 0, so the video cannot be played again before answering. The question is
     * read in the order of the seed captured when the listener was bound.
     */
    private void onVideoWatched(Question question, VideoControls controls, int seed, View v) {

        ((TextView) slides.get(slideIndex).findViewById(R.id.qQuestion)).
                setText(Html.fromHtml(Question.toBoldHtml(Question.stripBraces(question.getQuestionText()))));

        controls.hideControls();
        slides.get(slideIndex).findViewById(R.id.checkBox1).setVisibility(View.VISIBLE);
        slides.get(slideIndex).findViewById(R.id.checkBox2).setVisibility(View.VISIBLE);
        if (question.getAnswer3() != null) {
            slides.get(slideIndex).findViewById(R.id.checkBox3).setVisibility(View.VISIBLE);
        }
        slides.get(slideIndex).findViewById(R.id.preText).setVisibility(View.VISIBLE);

        question.setEndVideo(true);
        answersVisible = true;

        answerButton.setVisibility(View.VISIBLE);

        question.setVideoCounter(0);
        speechUnit.readQuestion(currentQuestion, seed);
    }

    /**
     * Static so it holds no reference to the activity; waits 100 ms on a pool thread, then shows
     * the view on the main thread and releases the lock passed in.
     */
    static class ThumbnailTask extends AsyncTask<ImageView, ImageView, ImageView> {

        private Semaphore lock;

        ThumbnailTask(Semaphore lock) {
            this.lock = lock;
        }

        @Override
        protected ImageView doInBackground(ImageView... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(ImageView result) {
            result.setVisibility(View.VISIBLE);
            Log.e(LOG_TAG, "async show thumb post " + lock.availablePermits());
            // Releasing only at zero permits keeps the semaphore at one permit, even though every
            // thumbnail load, not only star taps, ends here.
            if (lock.availablePermits() == 0) {
                lock.release();
            }

        }
    }

    /**
     * Inflates one of four layouts by image and input type, shuffles the answers when random
     * answers are on, and fills question text, pretext, comment and answer texts or images. The
     * new view is not attached; slides.get(0) only supplies layout parameters.
     */
    private View inflateQuestionView(Question question) {

        LayoutInflater inflater = LayoutInflater.from(this);

        LinearLayout view;

        if (!question.hasImage()) {

            if (!question.isInput()) {

                view = (LinearLayout) inflater.inflate(R.layout.question_without_image, slides.get(0), false);
                if (settings.isRandomAnswers()) {
                    LinearLayout answerContainer = view.findViewById(R.id.answersContainer);
                    ArrayList<View> answers = new ArrayList<View>();
                    ArrayList<View> shuffledAnswers;

                    if (question.getAnswer3() != null && !question.getAnswer3().equals("")) {

                        // Children 1 to 3 of the container are the answer views; three removals at
                        // index 1 take them out because each removal shifts the next one down.
                        answers.add(answerContainer.getChildAt(1));
                        answers.add(answerContainer.getChildAt(2));
                        answers.add(answerContainer.getChildAt(3));

                        answerContainer.removeViewAt(1);
                        answerContainer.removeViewAt(1);
                        answerContainer.removeViewAt(1);

                        // A non-zero shuffle seed comes from an earlier inflate or a star tap, so
                        // re-inflating keeps the question's answer order. A seed of 0 falls back
                        // to answerSeed, which is then stored; an answerSeed of 0 gives the
                        // unshuffled order.
                        if (question.getShuffleSeed() != 0) {
                            shuffledAnswers = shuffleAnswers(answers, question.getShuffleSeed());
                        } else {
                            shuffledAnswers = shuffleAnswers(answers, answerSeed);
                            question.setShuffleSeed(answerSeed);
                        }

                        answerContainer.addView(shuffledAnswers.get(0));
                        answerContainer.addView(shuffledAnswers.get(1));
                        answerContainer.addView(shuffledAnswers.get(2));
                    } else {
                        // With two answers only the first two are shuffled; the third child is
                        // kept and re-added after them so it stays last.
                        answers.add(answerContainer.getChildAt(1));
                        answers.add(answerContainer.getChildAt(2));
                        View af_container = answerContainer.getChildAt(3);

                        if (question.getShuffleSeed() != 0) {
                            shuffledAnswers = shuffleAnswers(answers, question.getShuffleSeed());
                        } else {
                            shuffledAnswers = shuffleAnswers(answers, answerSeed);
                            question.setShuffleSeed(answerSeed);
                        }

                        answerContainer.removeViewAt(1);
                        answerContainer.removeViewAt(1);
                        answerContainer.removeViewAt(1);

                        answerContainer.addView(shuffledAnswers.get(0));
                        answerContainer.addView(shuffledAnswers.get(1));
                        answerContainer.addView(af_container);
                    }
                }
            } else {
                view = (LinearLayout) inflater.inflate(R.layout.question_with_numbers, slides.get(0), false);
                fillNumberInputs(view, question);

                if (question.getInputType() == 1) {
                    view.findViewById(R.id.input2).setVisibility(View.GONE);
                }
            }
        } else {

            if (!question.isInput()) {
                view = (LinearLayout) inflater.inflate(R.layout.question_with_image, slides.get(0), false);
                ImageView imageView = view.findViewById(R.id.qImage);
                // Hidden until the thumbnail is loaded and ThumbnailTask shows it.
                imageView.setVisibility(View.INVISIBLE);
                this.context.getAssets();
                if (settings.isRandomAnswers()) {
                    LinearLayout answerContainer = view.findViewById(R.id.answersContainer);
                    ArrayList<View> answers = new ArrayList<View>();

                    ArrayList<View> shuffledAnswers;
                    if (question.getAnswer3() != null && !"".equals(question.getAnswer3())) {

                        answers.add(answerContainer.getChildAt(1));
                        answers.add(answerContainer.getChildAt(2));
                        answers.add(answerContainer.getChildAt(3));

                        answerContainer.removeViewAt(1);
                        answerContainer.removeViewAt(1);
                        answerContainer.removeViewAt(1);

                        if (question.getShuffleSeed() != 0) {
                            shuffledAnswers = shuffleAnswers(answers, question.getShuffleSeed());
                        } else {
                            shuffledAnswers = shuffleAnswers(answers, answerSeed);
                            question.setShuffleSeed(answerSeed);
                        }

                        answerContainer.addView(shuffledAnswers.get(0));
                        answerContainer.addView(shuffledAnswers.get(1));
                        answerContainer.addView(shuffledAnswers.get(2));
                    } else {
                        answers.add(answerContainer.getChildAt(1));
                        answers.add(answerContainer.getChildAt(2));

                        View af_container = answerContainer.getChildAt(3);

                        if (question.getShuffleSeed() != 0) {
                            shuffledAnswers = shuffleAnswers(answers, question.getShuffleSeed());
                        } else {
                            shuffledAnswers = shuffleAnswers(answers, answerSeed);
                            question.setShuffleSeed(answerSeed);
                        }

                        answerContainer.removeViewAt(1);
                        answerContainer.removeViewAt(1);
                        answerContainer.removeViewAt(1);

                        answerContainer.addView(shuffledAnswers.get(0));
                        answerContainer.addView(shuffledAnswers.get(1));
                        answerContainer.addView(af_container);
                    }
                }

                try {
                    // Only the question that is current at inflation time loads its thumbnail
                    // here; neighbours load when populateQuestion shows them.
                    if (question.getRowId().equals(currentQuestion.getRowId())) {
                        loadThumbnail(imageView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                view = (LinearLayout) inflater.inflate(R.layout.question_with_numbers_and_image, slides.get(0), false);
                ImageView imageView = view.findViewById(R.id.qImage);

                this.context.getAssets();
                try {
                    if (question.getRowId().equals(currentQuestion.getRowId())) {
                        loadThumbnail(imageView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fillNumberInputs(view, question);
                if (question.getInputType() == 1) {
                    view.findViewById(R.id.input2).setVisibility(View.GONE);
                }

            }
        }

        TextView questionText = view.findViewById(R.id.qQuestion);
        ImageView questionImage = view.findViewById(R.id.qQuestionImage);
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, question.getTextSizePx());

        // HTML questions with a question image show a drawable found by name instead of the text;
        // other questions show the text with braces stripped and bold markup applied.
        if (question.isHtml()) {
            if (question.hasQuestionImage()) {
                questionText.setBackgroundResource(this.getResources()
                        .getIdentifier(question.getQuestionImageName(), "drawable", getPackageName()));
                questionText.setText("");
                questionText.setVisibility(View.GONE);
                questionImage.setVisibility(View.VISIBLE);
                int resId = this.getResources().getIdentifier(question.getQuestionImageName(), "drawable", getPackageName());
                Drawable img = ResourcesCompat.getDrawable(this.getResources(), resId, null);
                questionImage.setImageDrawable(img);
                if (AdBase.adShown && (userDetailsPrefs.getInt("widthDp", 800) < 800)) {
                    try {
                        ((ImageView) slides.get(slideIndex).findViewById(R.id.qQuestionImage)).setMaxHeight(80);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } else {

                questionText.setVisibility(View.VISIBLE);
                questionImage.setVisibility(View.GONE);
                questionText.setText(Html.fromHtml(Question.toBoldHtml(Question.stripBraces(question.getQuestionText()))));

            }
        } else {
            questionText.setVisibility(View.VISIBLE);
            try {
                questionImage.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            questionText.setText(Html.fromHtml(Question.toBoldHtml(Question.stripBraces(question.getQuestionText()))));
        }

        TextView preText = view.findViewById(R.id.preText);
        try {
            preText.setText(Html.fromHtml(Question.toBoldHtml(Question.stripBraces(question.getPretext()))));
        } catch (Exception error) {
            error.printStackTrace();
        }

        // Only image questions with checkboxes carry a comment view.
        if (question.hasImage() & !question.isInput()) {
            TextView commentText = view.findViewById(R.id.comment);
            commentText.setText(question.getComment());
        }

        // answers, input questions does not have any value for answer, just numbers and text to enter to input
        if (!question.isInput()) {

            CheckBox answ1Checkbox = view.findViewById(R.id.checkBox1);
            CheckBox answ2Checkbox = view.findViewById(R.id.checkBox2);
            CheckBox answ3Checkbox = view.findViewById(R.id.checkBox3);

            // A missing first or second answer removes its checkbox; a missing or empty third
            // answer only hides it, keeping its space.
            if (question.getAnswer1() != null) {

                // Answers given as images use a drawable found by name as the checkbox background
                // and show no text.
                if (question.hasAnswer1Image()) {
                    answ1Checkbox.setBackgroundResource(this.getResources()
                            .getIdentifier(question.getAnswer1ImageName(), "drawable", getPackageName()));
                    answ1Checkbox.setText("");
                } else {
                    answ1Checkbox.setText(Html.fromHtml(Question.toBoldHtml(Question.stripBraces(question.getAnswer1()))));
                }
            } else {
                view.removeView(answ1Checkbox);
            }

            if (question.getAnswer2() != null) {

                if (question.hasAnswer2Image()) {
                    answ2Checkbox.setBackgroundResource(this.getResources()
                            .getIdentifier(question.getAnswer2ImageName(), "drawable", getPackageName()));
                    answ2Checkbox.setText("");
                } else {
                    answ2Checkbox.setText(Html.fromHtml(Question.toBoldHtml(Question.stripBraces(question.getAnswer2()))));
                }
            } else {
                view.removeView(answ2Checkbox);
            }

            if (question.getAnswer3() != null && !"".equals(question.getAnswer3())) {

                if (question.hasAnswer3Image()) {
                    answ3Checkbox.setBackgroundResource(this.getResources()
                            .getIdentifier(question.getAnswer3ImageName(), "drawable", getPackageName()));
                    answ3Checkbox.setText("");
                } else {
                    answ3Checkbox.setText(Html.fromHtml(Question.toBoldHtml(Question.stripBraces(question.getAnswer3()))));
                }
            } else {
                answ3Checkbox.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onAdLoaded() {
        // Banner loaded: the compact layout and the image are recomputed.
        AdBase.adShown = true;
        updateLayoutForAds();
        resizeImageView();
    }

    @Override
    public void onAdLoaded(final Ad a_ad, final AdProperties a_adProperties) {
        // Same handling for the second ad listener interface.
        AdBase.adShown = true;
        updateLayoutForAds();
        resizeImageView();
    }

    @Override
    public void onAdDismissed(final Ad a_ad) {

    }

    @Override
    public void onAdExpanded(final Ad a_ad) {

    }

    @Override
    public void onAdCollapsed(final Ad a_ad) {

    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        // A failed banner restores the no-banner layout.
        AdBase.adShown = false;
        updateLayoutForAds();
    }

    @Override
    public void onAdLeftApplication() {
        // Leaving the app through an ad only clears the flag, without relayout.
        AdBase.adShown = false;
    }

    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                if (Math.abs(e1.getY() - e2.getY()) > 250f) {
                    return false;
                }

                if ((e1.getX() - e2.getX()) > 50 && Math.abs(velocityX) > 200) {
                    // A left fling behaves like the next button, evaluating an unevaluated answer
                    // first and auto-advancing when it is correct.
                    if (!answered && currentQuestion.hasUserAnswer()) {
                        autoAdvance = true;
                        evaluateAnswer(true);
                    } else {
                        previousAnswerSeed = answerSeed;
                        if (random == null) {
                            random = new Random();
                        }
                        answerSeed = random.nextInt(100);
                        resetAnswerState();
                        goToNextQuestion();
                    }
                } else if ((e2.getX() - e1.getX()) > 50 && Math.abs(velocityX) > 200) {
                    // A right fling evaluates an open answer without auto-advance, so even a
                    // correct answer stays; only a further right fling moves back.
                    if (!answered & currentQuestion.hasUserAnswer()) {
                        evaluateAnswer(true);
                    } else {
                        resetAnswerState();
                        previousAnswerSeed = answerSeed;
                        if (random == null) {
                            random = new Random();
                        }
                        answerSeed = random.nextInt(100);
                        goToPreviousQuestion();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Wraps the video views of one slide; each setter returns this so populateQuestion and
     * onVideoClick can chain calls.
     */
    class VideoControls {
        private final LinearLayout counterText;
        private final TextView     counterPre;
        private final TextView     counterValue;
        private final TextView     counterPost;
        private final Button       playButton;
        private final Button       questionButton;

        VideoControls(LinearLayout slide) {
            this.counterText = slide.findViewById(R.id.videoCounterText);
            this.counterPre = slide.findViewById(R.id.videoCounterPre);
            this.counterValue = slide.findViewById(R.id.videoCounter);
            this.counterPost = slide.findViewById(R.id.videoCounterPost);
            this.playButton = slide.findViewById(R.id.playVideoButton);
            this.questionButton = slide.findViewById(R.id.showQuestionButton);
        }

        /**
         * Hidden controls use GONE, so they take no space.
         */
        private void setVisible(View view, boolean visible) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        /**
         * Disables the play button and greys its label once no plays remain.
         */
        VideoControls disableButton() {
            this.playButton.setEnabled(false);
            this.playButton.setTextColor(Color.parseColor("#aab3b3"));
            return this;
        }

        /**
         * Middle state: the part texts around the number of plays left.
         */
        VideoControls setCounterPart(int counter) {
            this.counterPre.setText(R.string.cVIDEO_COUNTER_PART_PRE);
            this.counterValue.setText(QuestionActivity.this.getString(
                    R.string.uJUST_INT, counter));
            this.counterPost.setText(R.string.cVIDEO_COUNTER_PART_POST);
            return this;
        }

        VideoControls setCounterEmpty() {
            this.counterPre.setText(R.string.cVIDEO_COUNTER_EMPTY_PRE);
            this.counterValue.setText(R.string.cVIDEO_COUNTER_EMPTY_BODY);
            this.counterPost.setText(R.string.cVIDEO_COUNTER_EMPTY_POST);
            return this;
        }

        /**
         * Starting state: the full texts around the initial count.
         */
        VideoControls setCounterFull(int counter) {
            this.counterPre.setText(R.string.cVIDEO_COUNTER_FULL_PRE);
            this.counterValue.setText(QuestionActivity.this.getString(
                    R.string.uJUST_INT, counter));
            this.counterPost.setText(R.string.cVIDEO_COUNTER_FULL_POST);
            return this;
        }

        VideoControls hideControls() {
            this.playButton.setVisibility(View.GONE);
            this.questionButton.setVisibility(View.GONE);
            this.counterText.setVisibility(View.GONE);
            return this;
        }

        /**
         * Despite its name, the flag sets visibility, not enabled state.
         */
        VideoControls showAnswerButton(boolean enabled) {
            setVisible(questionButton, enabled);
            return this;
        }

        VideoControls showPlayButton() {
            setVisible(this.playButton, true);
            return this;
        }

        VideoControls showCounterText() {
            setVisible(this.counterText, true);
            return this;
        }
    }
}
