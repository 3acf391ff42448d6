/*
 * Runs a timed driving-test simulation in which questions are loaded on a background task and
 * shown on three recycled slide containers that the user moves through by swiping, by next button
 * or by jumping from the bottom grid of class and number buttons. Answers, flags, difficulty marks
 * and video watch counters are written straight into the Question objects. Submitting the test or
 * running out of time switches mode to 2, which grades each class against its allowed error
 * points, renders catalog result grids and stores statistics. The shared fields (questions,
 * currentIndex, currentSlot, randomChoices, mode, screenIndex, timeLeftMillis) are persisted
 * through SessionManager on every tick and every displayed question, and also to the instance
 * bundle, so onCreate can rebuild the test from either source. Ad callbacks set the global
 * AdBase.adShown flag and re-run the layout of the current slide.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import androidx.core.util.Pair;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.jalreza.de.units.AdBase;
import com.jalreza.de.units.AdBannerLoader;
import com.jalreza.de.units.AdListener2;
import com.jalreza.de.units.AppUtils;
import com.jalreza.de.units.BillingLauncher;
import com.jalreza.de.units.BitmapLoader;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.ImageDialog;
import com.jalreza.de.units.InAppReviewHelper;
import com.jalreza.de.units.InterstitialAdManager;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.Question;
import com.jalreza.de.units.RateReminder;
import com.jalreza.de.units.SettingsBinder;
import com.jalreza.de.units.SpeechUnit;
import com.jalreza.de.units.TipDialog;
import com.jalreza.de.units.VideoDialog;
import com.jalreza.de.units.VideoManager2;
import com.jalreza.de.units.test.TestLoadTask;
import com.jalreza.de.units.test.TestSaveTask;
import com.jalreza.de.units.session.Session;
import com.jalreza.de.units.session.SessionManager;
import com.jalreza.de.units.session.SessionType;
import com.jalreza.de.units.session.TestSimulationState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Semaphore;

/**
 * Implements the local ad listener, the ad SDK listener and the video dialog listener, so the ad
 * and video components call back into this activity to relayout slides or reveal answers after a
 * video.
 */
public class TestActivity extends Activity implements AdListener2, AdListener, VideoDialog.VideoDialogListener {

	/**
	 * Reopens answerSemaphore after a navigation step: the semaphore travels through the
	 * background thread and is released in onPostExecute on the UI thread, so next and previous
	 * are ignored for roughly 300 ms after each step.
	 */
	static class UnlockTask extends AsyncTask<Semaphore, Void, Semaphore> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Semaphore doInBackground(Semaphore... params) {
			try {
				// Any exception from the sleep is only printed and the semaphore is still
				// returned, so the release in onPostExecute always happens.
				System.gc();
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Callers always pass exactly one semaphore, answerSemaphore; an empty argument array
			// would fail here.
			return params[0]; // return semaphore
		}

		@Override
		protected void onPostExecute(Semaphore lock) {
			// Releasing here, on the UI thread, is what lets the next tryAcquire in
			// goToNextQuestion or goToPreviousQuestion succeed.
			lock.release();
			Log.d("LOCK", "SUCCESSFUL UNLOCK IN THREAD");
		}
	}

	/**
	 * Used only in the lifecycle methods (stopChecking, destroyChecker, exitApp).
	 */
	private LicenceChecker adController;
	private RateReminder rateReminder;
	private SpeechUnit speechUnit;
	private InterstitialAdManager adManager;
	/**
	 * The activity itself; dialogs, sessions and resource lookups use it as their Context.
	 */
	private Context appContext = this;
	private VideoDialog videoDialog;

	private MediaPlayer correctSound;
	private MediaPlayer wrongSound;
	private MediaPlayer explanationSound;
	private MediaPlayer difficultSound;
	private MediaPlayer pageSound;
	/**
	 * Paused in onPause and resumed in onResume together with the activity.
	 */
	private SettingsBinder soundManager;
	/**
	 * Supplies the sound switch, the random answer order switch, the full version state, the
	 * remaining demo tests and the selected classes.
	 */
	private LicenceManager settings;

	/**
	 * Kept equal to questions.get(currentIndex) by every navigation method; the checkbox and text
	 * listeners write the user's answers into it.
	 */
	private Question currentQuestion;
	/**
	 * The bitmap last decoded by loadThumbnail, shared by scaleThumbnail, onAdLoaded and
	 * showImageDialog; it stays null until an image has loaded successfully.
	 */
	private Bitmap thumbnail;
	/**
	 * Remaining test time in milliseconds, refreshed on every timer tick and stored in the session
	 * and the bundle.
	 */
	private long timeLeftMillis;
	/**
	 * Snapshot of timeLeftMillis taken in onPause; onResume restarts the timer from it only when
	 * it is above 2000, and onCancelConfirmed sets it to 0 so a submitted test never restarts.
	 */
	private long pausedTimeMillis;
	/**
	 * Holds the question screen and, after showResults, the results list; showResults removes the
	 * child at index 1 and adds the results view in its place.
	 */
	private ViewSwitcher mainViewSwitcher;
	private ViewSwitcher bottomViewSwitcher;
	/**
	 * Shows the three slide containers held in slideViews and animates between them.
	 */
	private ViewAnimator viewAnimator;
	/**
	 * Class buttons of the bottom panel; each button's tag is its class name.
	 */
	private LinearLayout classButtonsContainer;
	/**
	 * Question number buttons; each tag is a String[] of {className, index into questions}.
	 */
	private LinearLayout questionButtonsContainer;
	/**
	 * The factories capture their argument per call, so every button created in a loop keeps its
	 * own button or index.
	 */
	View.OnClickListener createCategoryClickListener(final Button clicked) {
		return v -> onClassSelected(clicked, v);
	}

	View.OnClickListener createResultClickListener(final int questionIndex) {
		return v -> onResultQuestionClicked(questionIndex, v);
	}

	View.OnClickListener createQuestionClickListener(final int questionIndex) {
		return v -> onQuestionButtonClicked(questionIndex, v);
	}

	/**
	 * Shared database instance; showResults obtains it again if it is null before saving.
	 */
	private DatabaseHelper database;
	private SharedPreferences prefs;

	// timer for counter
	private CountDownTimer countDownTimer;

	// helper semaphore to avoid double clicks on next-prev
	private Semaphore answerSemaphore = new Semaphore(1);

	/**
	 * Inflates the result rows, class buttons and question buttons.
	 */
	private LayoutInflater inflater;

	// test number as string to display
	private String testNumber;

	/**
	 * Exactly three containers after setupQuestions; currentSlot is the visible one, (currentSlot
	 * + 1) % 3 holds the next question and (currentSlot + 2) % 3 the previous one.
	 */
	ArrayList<LinearLayout> slideViews = new ArrayList<>();

	// questions for test
	private ArrayList<Question> questions = new ArrayList<>();

	// current question index
	private int currentIndex = 0;

	// current slot of the three slides
	private int currentSlot = 1;

	// current class selected in dialog
	private String selectedCategory = null;

	// current number of marked questions
	private Integer markedCount = 0;

	// mark button
	private Button markButton;

	// counter button
	private Button counterButton;

	// define app mode (test and results are same object, different views)
	private Integer mode = 1;

	/**
	 * Screen size value from AdBase.getLayoutSize, used by buildButtonParams to pick the size of
	 * result buttons.
	 */
	private int layoutSize = 0;

	// map to hold temp random choices from test
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> randomChoices = new HashMap<>();

	// random to instantiate random choices
	private Random random = new Random();

	// flag to manage restored object
	private boolean isRestored = false;

	// flag to assign click listeners only after a short delay
	private boolean deferClicks = true;
	// loading dialog, dismissed once the questions are loaded
	private Dialog loadingDialog;

	// which screen is active in runtime
	// possible values:
	// 0 = question zoom screen
	// 1 = test screen container
	private int screenIndex = 1;

	// unanswered question counter
	private Integer unansweredCount;
	// gesture detector for swipe questions in viewflipper
	private GestureDetector gestureDetector;

	private void showToast(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// adds/removes the current question from highlighted
	private void toggleMark(View v) {
		// markedCount is adjusted from the flag value before toggling, so it always equals the
		// number of flagged questions; the button then shows the action a further tap would take.
		Button markHolder = (Button) v;
		if (currentQuestion.isFlagged()) {
			markedCount -= 1;
			showToast(R.string.setQuestionUnmarked);
			markHolder.setText(getResources().getString(R.string.mark));
		} else {
			markedCount += 1;
			showToast(R.string.setQuestionMarked);
			markHolder.setText(getResources().getString(R.string.unMark));
		}
		currentQuestion.toggleFlagged();
		// Repaints the bottom grid so the flagged state shows at once.
		updateQuestionButtons();
	}

	// shows only buttons in selected classes
	private void refreshClassButtons() {
		// loop classes and set selected unselected
		for (int j = 0; j < classButtonsContainer.getChildCount(); j++) {
			// Class names longer than two characters use the wider category1 drawables, shorter
			// ones the category drawables; the _alt variant marks the selected class. A null
			// selectedCategory matches no button.
			Button b = (Button) classButtonsContainer.getChildAt(j);
			if (b.getText().length() > 2) {
				if (b.getTag().equals(selectedCategory)) {
					b.setBackgroundResource(R.drawable.category1_alt);
				} else {
					b.setBackgroundResource(R.drawable.category1);
				}
			} else {
				if (b.getTag().equals(selectedCategory)) {
					b.setBackgroundResource(R.drawable.category_alt);
				} else {
					b.setBackgroundResource(R.drawable.category);
				}
			}
		}
	}

	// resize video thumbnail to fit window
	private void fitQuestionImage() {

		// Does nothing before setupQuestions has filled slideViews.
		if (slideViews != null && slideViews.size() > 0) {
			ImageView img = slideViews.get(currentSlot).findViewById(R.id.qImage);
			if (img != null) {
				// Resets the image to fill its parent so scaleThumbnail measures the full
				// available width before sizing it to the bitmap.
				img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				ImageView finalImg = img;
				scaleThumbnail(finalImg);
			}
		}
	}

	// loops question buttons and changes indexed with adjusted index
	private void updateQuestionButtons() {
		// loop questions and set buttons
		for (int j = 0; j < questionButtonsContainer.getChildCount(); j++) {
			// The tag written in setupQuestions decides both whether the button is visible (same
			// class as selectedCategory) and which question it represents.
			Button b = (Button) questionButtonsContainer.getChildAt(j);
			String[] tag = (String[]) b.getTag();
			int index = Integer.parseInt(tag[1]);
			Question ques = questions.get(index);
			// tags are actually class name and current index--> {className,
			// index}
			if (tag[0].equals(selectedCategory)) {
				// make sure button is inside a selected class
				b.setVisibility(View.VISIBLE);
			} else {
				b.setVisibility(View.GONE);
			}
			// The button of the question on screen is drawn bold in the active color; all other
			// buttons return to black, normal weight.
			if (index == currentIndex) {
				b.setTextColor(getResources().getColor(R.color.testActiveQuestion));
				b.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				b.setTextColor(getResources().getColor(R.color.black));
				b.setTypeface(Typeface.DEFAULT);
			}
			// Picks one of eight backgrounds from three flags: flagged, answered (any checkbox or
			// typed text) and video; for example a flagged, unanswered video question gets
			// question_not_done_marked_video.
			if (ques.isFlagged()) {
				if (ques.anyChecked() || ques.hasTextAnswer()) {
					if (ques.isVideo()) {
						b.setBackgroundResource(R.drawable.question_done_marked_video);
					} else {
						b.setBackgroundResource(R.drawable.question_done_marked);
					}
				} else {
					if (ques.isVideo()) {
						b.setBackgroundResource(R.drawable.question_not_done_marked_video);
					} else {
						b.setBackgroundResource(R.drawable.question_not_done_marked);
					}
				}
			} else {
				if (ques.anyChecked() || ques.hasTextAnswer()) {
					if (ques.isVideo()) {
						b.setBackgroundResource(R.drawable.question_done_video);
					} else {
						b.setBackgroundResource(R.drawable.question_done);
					}

				} else {
					if (ques.isVideo()) {
						b.setBackgroundResource(R.drawable.question_not_done_video);
					} else {
						b.setBackgroundResource(R.drawable.question_not_done);
					}
				}
			}
		}

	}

	// show whatever image
	private void onPlayVideoClicked(View v) {
		// A video question with plays left hands the tap to the slide's play button, which counts
		// down and starts the player; otherwise the current thumbnail opens in the image dialog.
		if (currentQuestion.isVideo() && currentQuestion.getVideoCounter() > 0) {
			Button playVid = slideViews.get(currentSlot).findViewById(R.id.playVideoButton);
			playVid.performClick();
		} else {
			showImageDialog();
		}
	}

	// center the thumbnail and fit the view to its scaled size
	private void scaleThumbnail(final ImageView c) {
		// get the observer
		ViewTreeObserver observer = c.getViewTreeObserver();
		// we use this one because it has a method to remove a previously attached listener
		if (observer != null) {
			// Waits until the view is measured, then on the first pre-draw computes a horizontal
			// offset from the image matrix scale and sizes the view to the scaled bitmap; the
			// listener removes itself after one pass.
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				private boolean scaled = false;

				@Override
				public boolean onPreDraw() {
					// The flag stops a second computation if the listener fires again before it is
					// removed.
					if (!scaled) {
						try {
							// get image view width
							int imgViewWidth = c.getMeasuredWidth();
							// A null thumbnail throws here; the catch swallows it and the listener
							// is still removed below.
							int prevImgWidth = thumbnail.getWidth();
							// get current image scale matrix
							Matrix matrix = c.getImageMatrix();
							float[] values = new float[9];
							matrix.getValues(values);
							// get current scale x and y
							float scaleX = values[Matrix.MSCALE_X];
							float scaleY = values[Matrix.MSCALE_Y];
							// calculate translation xy
							int translateX = Math.round((imgViewWidth - prevImgWidth * scaleX) / 2.0f);
							int translateY = 0;
							// set new translation
							matrix.postTranslate(translateX, translateY);
							// Both sides use scaleY, so the view keeps the bitmap's aspect ratio:
							// 400 x 300 at scale 1.2 becomes 480 x 360 px.
							c.setLayoutParams(new LinearLayout.LayoutParams(Math.round(prevImgWidth * scaleY), Math.round(thumbnail.getHeight() * scaleY)));
							// make sure we don't do this again
							scaled = true;
							Log.e("THUMB", "sclaex " + values[0] + " scaley " + values[4]);
						} catch (NullPointerException npe) {
						}
					}
					//And at one point we must remove the listener
					c.getViewTreeObserver().removeOnPreDrawListener(this);
					// Returning true lets the pending draw go ahead.
					return true;
				}
			});
		}
	}

	// show the results of the submitted test
	private void submitTest() {
		// showResults reads this value as its restored parameter, so false makes it insert test
		// statistics and save the answered questions.
		boolean showXPromoBanner = false;
		showResults(showXPromoBanner);
	}

	// shows the left button count
	private void updateQuestionsLeft() {
		// Starts from the total and subtracts each question that has a typed answer or any checked
		// box; 30 questions with 12 answered give 18.
		int questionsLeft = questions.size();
		for (int i = 0; i < questions.size(); i++) {
			Question tmQues = questions.get(i);
			if (tmQues.hasTextAnswer() || tmQues.anyChecked()) {
				questionsLeft -= 1;
			}
		}
		// showCancelConfirm reads this count to warn about unanswered questions.
		unansweredCount = questionsLeft;
		// set text to your group
		String qLeft = getResources().getQuantityString(R.plurals.cQUESTIONS_LEFT, questionsLeft, questionsLeft);
		TextView txtView = slideViews.get(currentSlot).findViewById(R.id.questionsLeft);
		txtView.setText(qLeft);
		// The counter is shown only during the test (mode 1) and hidden on results screens.
		if (mode == 1) {
			slideViews.get(currentSlot).findViewById(R.id.questionsLeft).setVisibility(View.VISIBLE);
		} else {
			slideViews.get(currentSlot).findViewById(R.id.questionsLeft).setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after the mobile data warning is accepted; confirmVideoData left VideoDialog.enabled
	 * false, so this simulated tap passes the HD check in playVideoAndUpdate and starts playback.
	 */
	private void onVideoDialogYes(DialogInterface dialog, int id) {
		dialog.dismiss();
		Button playVideoButton = slideViews.get(currentSlot).findViewById(R.id.playVideoButton);
		playVideoButton.performClick();
	}

	// set the layout according to ad availability
	private void applyAdLayout() {
		// Adjusts the visible slide for ad space; the narrow-screen branches apply only when the
		// stored widthDp is below 800, and a missing value counts as 800, which is not narrow.
		if (slideViews != null && slideViews.size() > 0) {
			// check weather ad was loaded
			if (AdBase.adShown) {
				if (prefs.getInt("widthDp", 800) < 800) {
					try {
						// With an ad on a narrow screen, a question over 200 characters with no
						// pretext, no comment and a third answer hides the pretext; over 100
						// characters shrinks it to 10 px by 10 dp.
						if (currentQuestion.getQuestionText().length() > 200 && currentQuestion.getPretext().equals("") && currentQuestion.getComment() == null && currentQuestion.getAnswer3() != null) {
							slideViews.get(currentSlot).findViewById(R.id.preText).setVisibility(View.GONE);
						} else if (currentQuestion.getQuestionText().length() > 100 && currentQuestion.getPretext().equals("") && currentQuestion.getComment() == null && currentQuestion.getAnswer3() != null) {
							slideViews.get(currentSlot).findViewById(R.id.preText).setLayoutParams(new LinearLayout.LayoutParams(10, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()))));
						}
					} catch (Exception e) {
					}
				}
			}

			// Without an ad the question container gets the taller no-ads minimum height.
			if (!AdBase.adShown) {
				if (prefs.getInt("widthDp", 800) < 800) {
					try {
						slideViews.get(currentSlot).findViewById(R.id.questionll).setMinimumHeight(appContext.getResources().getDimensionPixelSize(R.dimen.question_container_height_no_ads));
					} catch (Exception e) {
						// NullPointer possible
					}
				}
			}

			// resize question and answer texts
			((TextView) slideViews.get(currentSlot).findViewById(R.id.qQuestion)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) currentQuestion.getTextSizePx());
			// Input questions have no checkboxes, so the casts may meet null views; the exception
			// is only printed.
			try {
				((CheckBox) slideViews.get(currentSlot).findViewById(R.id.checkBox1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) currentQuestion.getMinTextSize());
				((CheckBox) slideViews.get(currentSlot).findViewById(R.id.checkBox2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) currentQuestion.getMinTextSize());
				((CheckBox) slideViews.get(currentSlot).findViewById(R.id.checkBox3)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) currentQuestion.getMinTextSize());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Caps the question image at 80 px when an ad takes space on a narrow screen.
				if (AdBase.adShown && currentQuestion.hasQuestionImage()) {

					if (prefs.getInt("widthDp", 800) < 800) {
						((ImageView) slideViews.get(currentSlot).findViewById(R.id.qQuestionImage)).setMaxHeight(80);
					}

				}
			} catch (Exception e) {
			}
		}
	}

	// method to add catalog results, returns missed points
	private int addCatalogResults(String catalog, ArrayList<Question> questions, LinearLayout resultsContainer, SparseIntArray postitions) {

		// Adds one catalog header and its grid of result buttons (red for a wrong answer, green
		// for a right one) and returns the points lost in this catalog; the header and grid are
		// attached only on the last iteration, so an empty list adds nothing and returns 0.
		int missedPoints = 0;
		LinearLayout catalogNo = (LinearLayout) inflater.inflate(R.layout.test_result_catalog, resultsContainer, false);
		((TextView) catalogNo.findViewById(R.id.catalog)).setText(catalog);
		LinearLayout btnContainer = (LinearLayout) inflater.inflate(R.layout.test_result_button_container_horizontal, resultsContainer, false);
		LinearLayout containerAligner = btnContainer.findViewById(R.id.buttonsContainerHorizontal);
		int missedPerClass = 0;
		int maxPoints = 0;
		for (int i = 0; i < questions.size(); i++) {
			// add buttons to layout
			RelativeLayout btnHolder = (RelativeLayout) inflater.inflate(R.layout.test_result_button, containerAligner, false);
			// Every button gets the same size from layoutSize.
			RelativeLayout.LayoutParams layoutParams = buildButtonParams(layoutSize);
			btnHolder.setLayoutParams(layoutParams);
			Button btn = btnHolder.findViewById(R.id.single_question_button);
			// open the question on click
			setClickListenerDelayed(btn, createResultClickListener(postitions.get(questions.get(i).getRowId())));
			containerAligner.addView(btnHolder);
			// increase missed points if necessary
			if (!questions.get(i).isInputCorrect()) {
				btn.setBackgroundColor(getResources().getColor(R.color.red));
				missedPerClass += questions.get(i).getPoints();
				missedPoints += questions.get(i).getPoints();
			} else {
				btn.setBackgroundColor(getResources().getColor(R.color.green));
			}
			// The video marker stays visible only on video questions.
			if (!questions.get(i).isVideo()) {
				View vid = btnHolder.findViewById(R.id.vid);
				vid.setVisibility(View.INVISIBLE);
			}
			// add points to max
			maxPoints += questions.get(i).getPoints();
			// on the last question add the catalog header and buttons
			if (i == questions.size() - 1) {
				// put max points
				((TextView) catalogNo.findViewById(R.id.points)).setText(getString(R.string.uNUMBERS_SLASH_SEPARATED, (maxPoints - missedPerClass), maxPoints));
				resultsContainer.addView(catalogNo);
				resultsContainer.addView(btnContainer);
			}
			// start a new row of buttons
			if ((i % 7 == 1) && i > 6) {
				containerAligner = new LinearLayout(this);
				btnContainer.addView(containerAligner);
			}
		}
		return missedPoints;
	}

	// method to show a question in view; refreshes header , bottom, anything.
	// does not cycle questions
	private void showQuestion(Question ques) {
		// Refreshes everything shown for ques on the current slot, which the caller must already
		// have set, then persists the session; it never changes currentIndex or currentSlot.
		TextView qPoints = findViewById(R.id.qPoints);
		TextView qCounterAll = findViewById(R.id.qCounterAll);
		TextView qCounter = findViewById(R.id.qCounter);
		TextView qNumber = findViewById(R.id.qNumber);
		EditText input1 = slideViews.get(currentSlot).findViewById(R.id.input1);
		EditText input2 = slideViews.get(currentSlot).findViewById(R.id.input2);
		// Reset to the neutral color first; the mode 2 branch further down repaints it red or
		// green by correctness.
		FrameLayout topLayout = mainViewSwitcher.findViewById(R.id.qContainer);
		topLayout.setBackgroundColor(getResources().getColor(R.color.lightGreen));
		// fill the header
        qPoints.setText(String.valueOf(ques.getPoints()));
		qCounterAll.setText(String.valueOf(questions.size()));
		qCounter.setText(String.valueOf(currentIndex + 1));
		qNumber.setText(questions.get(currentIndex).getCatalog());
		// if question is input type
		if (ques.isInput()) {
			// disable user editing in results mode
			if (mode == 2) {
				input1.setClickable(false);
				input1.setFocusable(false);
				input1.setEnabled(false);
				LinearLayout mockInput = slideViews.get(currentSlot).findViewById(R.id.ll2);
				TextView inputText1 = mockInput.findViewById(R.id.inputText1_right);
				TextView inputText2 = mockInput.findViewById(R.id.inputText2_right);
				TextView inputText3 = mockInput.findViewById(R.id.inputText3_right);
				inputText1.setText(currentQuestion.getInputText1());
				inputText2.setText(currentQuestion.getInputText2());
				inputText3.setText(currentQuestion.getInputText3());
				EditText mockInput1 = mockInput.findViewById(R.id.input1_right);
				mockInput1.setText(currentQuestion.getInputValue1());
				mockInput1.setClickable(false);
				mockInput1.setFocusable(false);
				// Input type 2 questions have a second field, which gets the same locked
				// treatment.
				if (currentQuestion.getInputType() == 2) {
					input2.setClickable(false);
					input2.setFocusable(false);
					input2.setEnabled(false);
					EditText mock2 = mockInput.findViewById(R.id.input2_right);
					mock2.setText(currentQuestion.getInputValue2());
					mock2.setClickable(false);
					mock2.setFocusable(false);
					mock2.setVisibility(View.VISIBLE);
				}
				mockInput.setVisibility(View.VISIBLE);
				slideViews.get(currentSlot).findViewById(R.id.yourAnswerText).setVisibility(View.VISIBLE);
				slideViews.get(currentSlot).findViewById(R.id.rightAnswerText).setVisibility(View.VISIBLE);
			} else { // or is normal test
				// During the test the correct-answer row and its captions are hidden.
				slideViews.get(currentSlot).findViewById(R.id.ll2).setVisibility(View.GONE);
				slideViews.get(currentSlot).findViewById(R.id.yourAnswerText).setVisibility(View.INVISIBLE);
				slideViews.get(currentSlot).findViewById(R.id.rightAnswerText).setVisibility(View.INVISIBLE);
				// add watchers to handle manually written answers
				addAnswerWatchers();
			}
			// check if user has written an answer or is second round
			fillAnswers();
		} else {
			((CheckBox) slideViews.get(currentSlot).findViewById(R.id.checkBox1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) ques.computeLayoutSize(1));
			((CheckBox) slideViews.get(currentSlot).findViewById(R.id.checkBox2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) ques.computeLayoutSize(2));
			if (ques.getAnswer3() != null) {
				((CheckBox) slideViews.get(currentSlot).findViewById(R.id.checkBox3)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) ques.computeLayoutSize(3));
			}
		}

		// The label shows the action the next tap performs.
		if (ques.isFlagged()) {
			markButton.setText(R.string.unMark);
		} else {
			markButton.setText(R.string.mark);
		}

		// use Ads
		try {
			// With an ad shown, long question texts lose or shrink the pretext, and a pretext
			// longer than 50 characters gets the taller minimum height; view lookups that fail are
			// silently ignored.
			if (AdBase.adShown) {
				if (ques.getQuestionText().length() > 200 && ques.getPretext().equals("") && ques.getComment() == null) {
					slideViews.get(currentSlot).findViewById(R.id.preText).setVisibility(View.GONE);
				} else if (ques.getQuestionText().length() > 40 && ques.getPretext().equals("") && ques.getComment() == null) {
					slideViews.get(currentSlot).findViewById(R.id.preText).setLayoutParams(new LinearLayout.LayoutParams(10, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()))));
				}
				if (!ques.getPretext().equals("") && ques.getPretext().length() > 50) {
					slideViews.get(currentSlot).findViewById(R.id.questionll).setMinimumHeight(appContext.getResources().getDimensionPixelSize(R.dimen.question_container_height_with_ads_and_long_pretext));
				} else {
					slideViews.get(currentSlot).findViewById(R.id.questionll).setMinimumHeight(appContext.getResources().getDimensionPixelSize(R.dimen.question_container_height_with_ads));
				}
			} else {
				slideViews.get(currentSlot).findViewById(R.id.questionll).setMinimumHeight(appContext.getResources().getDimensionPixelSize(R.dimen.question_container_height_no_ads));
			}
		} catch (Exception e) {
		}

		// Refreshes the mark button, bottom grid, class buttons and unanswered counter for the new
		// question.
		setupMarkButton();
		updateQuestionButtons();
		refreshClassButtons();
		updateQuestionsLeft();

		// init video
		if (ques.hasImage() && ques.isVideo() && !ques.isEndVideo()) {
			// toggle video elements
			View cBoxRem = slideViews.get(currentSlot).findViewById(R.id.checkBox1);
			cBoxRem.setVisibility(View.GONE);
			cBoxRem = slideViews.get(currentSlot).findViewById(R.id.checkBox3);
			cBoxRem.setVisibility(View.GONE);
			cBoxRem = slideViews.get(currentSlot).findViewById(R.id.checkBox2);
			cBoxRem.setVisibility(View.GONE);
			slideViews.get(currentSlot).findViewById(R.id.preText).setVisibility(View.INVISIBLE);
			TextView counterTxt = slideViews.get(currentSlot).findViewById(R.id.videoCounter);
			TextView counterTxtPre = slideViews.get(currentSlot).findViewById(R.id.videoCounterPre);
			TextView counterTxtPost = slideViews.get(currentSlot).findViewById(R.id.videoCounterPost);
			LinearLayout counterWrapper = slideViews.get(currentSlot).findViewById(R.id.videoCounterText);
			counterWrapper.setVisibility(View.VISIBLE);
			Button videoBtn = slideViews.get(currentSlot).findViewById(R.id.playVideoButton);
			videoBtn.setVisibility(View.VISIBLE);
			Button showBtn = slideViews.get(currentSlot).findViewById(R.id.showQuestionButton);
			showBtn.setVisibility(View.GONE);
			TextView questionText = slideViews.get(currentSlot).findViewById(R.id.qQuestion);
			questionText.setText(ques.getQuestionText());

			// A counter of 5 shows the full-count text and a prompt to watch, with no
			// show-question button; 1 to 4 offers both buttons; 0 disables the play button and
			// leaves only the show-question button.
			if (ques.getVideoCounter() == 5) {
				counterTxtPre.setText(R.string.cVIDEO_COUNTER_FULL_PRE);
				counterTxt.setText(getString(R.string.uJUST_INT, ques.getVideoCounter()));
				counterTxtPost.setText(R.string.cVIDEO_COUNTER_FULL_POST);
				questionText = (TextView) slideViews.get(currentSlot).findViewById(R.id.qQuestion);
				questionText.setText(R.string.cPLEASE_WATCH_VIDEO);
			} else if (ques.getVideoCounter() > 0) {
				counterTxtPre.setText(R.string.cVIDEO_COUNTER_PART_PRE);
				counterTxt.setText(getString(R.string.uJUST_INT, ques.getVideoCounter()));
				counterTxtPost.setText(R.string.cVIDEO_COUNTER_PART_POST);
				showBtn.setVisibility(View.VISIBLE);
			} else {
				counterTxtPre.setText(R.string.cVIDEO_COUNTER_EMPTY_PRE);
				counterTxt.setText(R.string.cVIDEO_COUNTER_EMPTY_BODY);
				counterTxtPost.setText(R.string.cVIDEO_COUNTER_EMPTY_POST);
				showBtn.setVisibility(View.VISIBLE);
				videoBtn.setEnabled(false);
				videoBtn.setTextColor(Color.parseColor("#aab3b3"));
			}

			// The lambdas capture this slide's views, so counter updates reach the slide the
			// buttons belong to.
			setClickListenerDelayed(videoBtn, v -> playVideoAndUpdate(ques, showBtn, counterTxtPre, counterTxt, counterTxtPost, videoBtn, v));

			setClickListenerDelayed(showBtn, v -> onShowQuestionClicked(ques, videoBtn, showBtn, counterWrapper, v));

		}

		// if question is normal test
		if (!ques.isInput()) {
			// Checked states and drawables are reset from the question before listeners are
			// attached.
			bindCheckBoxes(ques);
			attachCheckListeners();
			// deferClicks is cleared once loading has finished and set again in every onResume.
			if (deferClicks) {
				disableCheckboxesBriefly();
			}
		} else {
			// Only during the test are the inputs made editable and watched.
			if (mode != 2) { // is not second round
				addAnswerWatchers();
				input1.setEnabled(true);
				input1.setFocusable(true);
				input1.setClickable(true);
				if (ques.getInputType() == 2) {
					input2.setEnabled(true);
					input2.setFocusable(true);
					input2.setClickable(true);
				}
			}
		}

		// bind the video click and load the thumbnail
		if (ques.hasImage()) {
			// Binds the image tap to the video and decodes the thumbnail that matches the current
			// video counter.
			retryVideoBinding();
			setupVideoClick();
			ImageView videoImg = slideViews.get(currentSlot).findViewById(R.id.qImage);
			loadThumbnail(videoImg);
		}

		// load im second round mode: loop checks and matching check boxes
		if (mode == 2) {
			FrameLayout relLay = mainViewSwitcher.findViewById(R.id.qContainer);

			// Results background: light red for a wrong answer, light green for a right one.
			if (!currentQuestion.isInputCorrect()) {
				relLay.setBackgroundColor(getResources().getColor(R.color.lightRed));
			} else {
				relLay.setBackgroundColor(getResources().getColor(R.color.lightGreen));
			}

			// isMarked is the difficult mark stored through toggleDifficult; it is separate from
			// the isFlagged mark of the bottom grid.
			if (ques.isMarked()) {
				mainViewSwitcher.findViewById(R.id.qTopToolbar).setBackgroundColor(getResources().getColor(R.color.yellow));
				try {
					((ImageButton) mainViewSwitcher.findViewById(R.id.qHardButton)).setImageResource(R.drawable.warning);
				} catch (NullPointerException npe) {
				}
			} else {
				mainViewSwitcher.findViewById(R.id.qTopToolbar).setBackgroundColor(getResources().getColor(R.color.lightGrey));
				try {
					((ImageButton) mainViewSwitcher.findViewById(R.id.qHardButton)).setImageResource(R.drawable.not_difficult);
				} catch (NullPointerException npe) {
				}
			}
			// toggle the video functionality for video
			try {
				if (ques.isVideo()) {
					mainViewSwitcher.findViewById(R.id.startVideo)
							.setVisibility(View.VISIBLE);
				} else {
					mainViewSwitcher.findViewById(R.id.startVideo)
							.setVisibility(View.INVISIBLE);
				}
			} catch (NullPointerException npe) {
			}
			// toggle the checkboxes for text question
			if (!currentQuestion.isInput()) {
				CheckBox cb1 = slideViews.get(currentSlot).findViewById(R.id.checkBox1);
				CheckBox cb2 = slideViews.get(currentSlot).findViewById(R.id.checkBox2);
				cb1.setChecked(ques.isChecked1());
				cb1.setEnabled(false);
				cb2.setChecked(ques.isChecked2());
				cb2.setEnabled(false);

				if (currentQuestion.isAnswer1Valid()) {
					cb1.setButtonDrawable(R.drawable.custom_checkbox_right);
				} else {
					cb1.setButtonDrawable(R.drawable.custom_checkbox_wrong);
				}
				if (currentQuestion.isAnswer2Valid()) {
					cb2.setButtonDrawable(R.drawable.custom_checkbox_right);
				} else {
					cb2.setButtonDrawable(R.drawable.custom_checkbox_wrong);
				}
				if (ques.getAnswer3() != null) {
					// There exists a third question
					CheckBox cb3 = slideViews.get(currentSlot).findViewById(R.id.checkBox3);
					cb3.setChecked(currentQuestion.isChecked3());
					cb3.setEnabled(false);
					if (ques.isAnswer3Valid()) {
						cb3.setButtonDrawable(R.drawable.custom_checkbox_right);
					} else {
						cb3.setButtonDrawable(R.drawable.custom_checkbox_wrong);
					}
				}
			}
		}//END mode 2
		else {
			FrameLayout relLay = mainViewSwitcher.findViewById(R.id.qContainer);
			relLay.setBackgroundColor(getResources().getColor(R.color.lightGreen));
		}
		// read current question out loud
		if (currentQuestion.isVideo() && !ques.isEndVideo()) {
			speechUnit.speakText(getString(R.string.cPLEASE_WATCH_VIDEO));
		} else {
			if (mode == 2) {
				if (!currentQuestion.isInput()) {
					speechUnit.readQuestionAndAnswers(ques, randomChoices.get(ques.getRowId()));
				}
			} else {
				speechUnit.readQuestion(currentQuestion, randomChoices.get(ques.getRowId()));
			}
			// speak input text question
			if (currentQuestion.isInput() && mode == 2) {
				// speak feedback
				String yours1 = input1 == null ? "" : input1.getText().toString();
				String yours2 = input2 == null ? "" : input2.getText().toString();
				speechUnit.speakCorrection(currentQuestion, yours1, yours2, true);
			}
		}
		// Runs after the slide content is set, so the ad layout and image fitting see the final
		// views.
		applyAdLayout();
		fitQuestionImage();
		// save current question to disk
		saveSession();
	}

	/**
	 * Disables the current slide's boxes for 700 ms and then enables them again; the third box is
	 * absent on some layouts, hence the null checks.
	 */
	private void disableCheckboxesBriefly() {
		View slide = slideViews.get(currentSlot);
		CheckBox cb1 = slide.findViewById(R.id.checkBox1);
		CheckBox cb2 = slide.findViewById(R.id.checkBox2);
		CheckBox cb3 = slide.findViewById(R.id.checkBox3); // may be null for some questions
		cb1.setEnabled(false);
		cb2.setEnabled(false);
		if (cb3 != null) cb3.setEnabled(false);
		new Handler().postDelayed(() -> {
			cb1.setEnabled(true);
			cb2.setEnabled(true);
			if (cb3 != null) cb3.setEnabled(true);
		}, 700);
	}

	// shows the current class and its description
	@SuppressLint("SetTextI18n")
	private void showVehicleDialog() {
		// Shows the current question's class name and description in a dialog without a title bar.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_test_vehicle);
		Button dialogButton = dialog.findViewById(R.id.vehicle_dialog_close);
		dialogButton.setOnClickListener(v -> dialog.dismiss());
		// set the custom dialog components
		TextView title = dialog.findViewById(R.id.vehicle_dialog_title);
		TextView content = dialog.findViewById(R.id.vehicle_dialog_content);
		Pair<String, String> vehicleInfo = getVehicleInfo();
		title.setText(getResources().getString(R.string.cTEST_VEHICLE_DIALOG_TITLE, vehicleInfo.first));
		// The description is prefixed with an ellipsis character.
		content.setText("\u2026" + vehicleInfo.second);
		dialog.show();
	}

	// methods for counter button clicks
	private void showCancelConfirm() {
		// define possible alert messages
		String message = getString(R.string.cCONFIRM_CANCEL_TEST_SIMULATION);
		// check if any unanswered questions
		if (unansweredCount > 0) {
			// Builds an HTML message; for example 3 unanswered and 1 marked yields the confirm
			// text, a blank paragraph, then the have-still-3-not-answered clause joined by "and"
			// to the still-1-marked clause, ending with a period.
			message += "<br /><br />";
			message += getString(R.string.cYOU_HAVE);
			message += " "; // separator
			message += getString(R.string.cSTILL);
			message += " " + unansweredCount + " ";
			if (unansweredCount == 1) {
				message += getString(R.string.cNOT_ANSWERED_SINGULAR);
			} else {
				message += getString(R.string.cNOT_ANSWERED_PLURAL);
			}
			// check also for marked questions
			if (markedCount > 0) {
				// add 'and' clause
				message += " " + getString(R.string.cAND) + " ";
				message += getString(R.string.cSTILL);
				message += " " + markedCount + " ";
				if (markedCount == 1) {
					message += getString(R.string.cMARKED_SINGULAR);
				} else {
					message += getString(R.string.cMARKED_PLURAL);
				}
			}
			message += ".";
		} else if (markedCount > 0) {
			message += "<br /><br />";
			message += getString(R.string.cYOU_HAVE);
			message += " "; // separator
			message += getString(R.string.cSTILL);
			message += " " + markedCount + " ";
			if (markedCount == 1) {
				message += getString(R.string.cMARKED_SINGULAR);
			} else {
				message += getString(R.string.cMARKED_PLURAL);
			}
		}
		// build the alert
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// fromHtml turns the line breaks into paragraphs; yes runs onCancelConfirmed, which stops
		// the timer and submits.
		builder.setMessage(Html.fromHtml(message)).setCancelable(false)
				.setPositiveButton(getString(R.string.yes), (dialog, id) -> onCancelConfirmed(dialog, id))
				.setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel());
		builder.create().show();
	}

	/**
	 * Returns from the zoom screen in results mode to the results list, recorded as screenIndex 1.
	 */
	private void onBackToQuestions(View v) {
		mainViewSwitcher.showNext();
		screenIndex = 1;
		speechUnit.flushSpeech();
	}

	/**
	 * Confirm dialog for leaving the test; yes clears the session and finishes, possibly after an
	 * interstitial.
	 */
	private void showAbortConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.cCONFIRM_ABORT_TEST_SIMULATION));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> onAbortConfirmed(dialog, id));
		builder.setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel());
		builder.create().show();
	}

	/**
	 * Runs when TestLoadTask delivers questions; it builds the test UI, starts the timer and
	 * clears deferClicks, or reports that no questions were found and finishes.
	 */
	private TestLoadTask.LoadListener createLoadCallback() {
		return new TestLoadTask.LoadListener() {

			@Override
			public void onQuestionsLoaded(ArrayList<Question> list) {
				// An empty list keeps the questions already restored from the bundle or session.
				if (list.size() > 0) questions = list;
				if (questions.size() > 0) {
					// A fresh test draws a shuffle index from 0 to 5 per rowId when random answers
					// are on, otherwise 0, and starts at the first question with its test number.
					if (!isRestored) { // do not recalculate/ reinitialize if
						// this is a restore
						for (int i = 0; i < questions.size(); i++) {
							// put the key-value pair for rowId and choices
							randomChoices.put(questions.get(i).getRowId(),
									settings.isRandomAnswers() ? random.nextInt(6) : 0);
						}
						if (questions.size() > 0) {
							currentQuestion = questions.get(0);
						}
						testNumber = questions.get(0).getTestNumber();
					}
					// build the question buttons and slides
					setupQuestions();
					// in results mode show the results
					if (mode == 2) {
						// A restored results screen is rebuilt without storing statistics again.
						showResults(isRestored);
					}

					// run the countdown timer
					startCountdown(timeLeftMillis);
					// The dismissal may fail when the dialog's window is gone; that exception is
					// ignored.
					try {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					} catch (IllegalArgumentException e) {
					}
					// activate question clicks after loading
					deferClicks = false;
					// sync the session saved
					saveSession();
				} else { // cursor query is zero, thus no questions alert
					// build the alert
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					// display the alert
					builder.setMessage(R.string.cCURSOR_ZERO_ROWS).setCancelable(false)
							.setPositiveButton(R.string.cOK, (dialog, id) -> {
								// Dismisses the loading dialog and closes the activity, since
								// there is nothing to test.
								try {
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
								} catch (IllegalArgumentException e) {
								}
								finish();
							});
					builder.create().show();
				}
			}
		};
	}

	// mark a question with difficult
	private void toggleDifficult(View v) {
		// The in-memory flag and the database toggle are changed together in both branches, so the
		// stored difficult state flips together with the one on screen; the sound plays only when
		// marking.
		if (!currentQuestion.isMarked()) {
			showToast(R.string.markedAsDifficult);
			mainViewSwitcher.findViewById(R.id.qTopToolbar).setBackgroundColor(getResources().getColor(R.color.yellow));
			((ImageView) mainViewSwitcher.findViewById(R.id.qHardButton)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
			currentQuestion.setMarked(true);
			// update db
			database.toggleDifficulty(currentQuestion.getRowId());
			if (settings.isSoundOn() && difficultSound != null) {
				difficultSound.start();
			}
		} else {
			showToast(R.string.unMarkedAsDifficult);
			mainViewSwitcher.findViewById(R.id.qTopToolbar).setBackgroundColor(getResources().getColor(R.color.lightGrey));
			((ImageView) mainViewSwitcher.findViewById(R.id.qHardButton)).setImageDrawable(getResources().getDrawable(R.drawable.not_difficult));
			currentQuestion.setMarked(false);
			// update db
			database.toggleDifficulty(currentQuestion.getRowId());
		}
	}

	/**
	 * Inflates one of four layouts by image and input type, shuffles the choice checkboxes by the
	 * question's randomChoices entry and fills the texts; slideViews must already hold slide0,
	 * which serves only as the layout params parent.
	 */
	private View createQuestionView(Question ques) {
		LayoutInflater li = LayoutInflater.from(this);
		LinearLayout questionTemplate = null;
		boolean isImage = ques.hasImage();
		boolean isInput = ques.isInput();
		// A third answer counts only when it is non-null and non-empty.
		boolean checkThree = ques.getAnswer3() != null && !ques.getAnswer3().equals("");
		// determine if question is text question or number question
		if (isImage) {
			if (isInput) {
				// has picture and is input type
				questionTemplate = (LinearLayout) li.inflate(R.layout.question_with_numbers_and_image,
						slideViews.get(0), false);
			} else {
				// has an image and is regular text
				questionTemplate = (LinearLayout) li.inflate(R.layout.question_with_image,
						slideViews.get(0), false);
			}
		} else {
			if (isInput) {
				// no image and is input type
				questionTemplate = (LinearLayout) li.inflate(R.layout.question_with_numbers,
						slideViews.get(0), false);
			} else {
				// no image and normal text question
				questionTemplate = (LinearLayout) li.inflate(R.layout.question_without_image,
						slideViews.get(0), false);
			}
		}
		// shuffle the answers of choice questions
		if (!isInput) {
			// get the container of answers
			LinearLayout parentView = questionTemplate.findViewById(R.id.answersContainer);
			// Children 1 to 3 of the answers container are the answer views; removing at index 1
			// three times clears them because each removal shifts the rest down, and they are
			// re-added at the end in shuffled order.
			ArrayList<View> checkBoxViews = new ArrayList<>();
			// if contains 3rd answer
			if (checkThree) {
				checkBoxViews.add(parentView.getChildAt(1));
				checkBoxViews.add(parentView.getChildAt(2));
				checkBoxViews.add(parentView.getChildAt(3));
				parentView.removeViewAt(1);
				parentView.removeViewAt(1);
				parentView.removeViewAt(1);
				// suffle and add them in correct sequence
				ArrayList<View> shuffledViews = shuffleAnswers(checkBoxViews,
						randomChoices.get(ques.getRowId()));
				parentView.addView(shuffledViews.get(0));
				parentView.addView(shuffledViews.get(1));
				parentView.addView(shuffledViews.get(2));
			} else {
				// With two answers only the first two are shuffled; the third child is re-added
				// unchanged after them.
				checkBoxViews.add(parentView.getChildAt(1));
				checkBoxViews.add(parentView.getChildAt(2));
				View third = parentView.getChildAt(3);
				ArrayList<View> shuffledViews = shuffleAnswers(checkBoxViews,
						randomChoices.get(ques.getRowId()));
				parentView.removeViewAt(1);
				parentView.removeViewAt(1);
				parentView.removeViewAt(1);
				parentView.addView(shuffledViews.get(0));
				parentView.addView(shuffledViews.get(1));
				parentView.addView(third);
			}
		} else {
			// Input type 1 uses a single field, so the second is hidden.
			if (ques.getInputType() == 1) {
				EditText input2 = questionTemplate.findViewById(R.id.input2);
				input2.setVisibility(View.GONE);
			}
			TextView description1 = questionTemplate.findViewById(R.id.inputText1);
			TextView description2 = questionTemplate.findViewById(R.id.inputText2);
			TextView description3 = questionTemplate.findViewById(R.id.inputText3);
			description1.setText(ques.getInputText1());
			// The field labels are drawn 2 sp smaller than the question text.
			description1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (ques.computeFontSize() - 2));
			description2.setText(ques.getInputText2());
			description2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (ques.computeFontSize() - 2));
			description3.setText(ques.getInputText3());
			description3.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (ques.computeFontSize() - 2));
		}
		TextView qText = questionTemplate.findViewById(R.id.qQuestion);
		qText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				(float) ques.computeFontSize());

		// An HTML question with a question image shows that drawable, looked up by name, as the
		// text view's background and clears the text.
		if (ques.isHtml()) {
			if (ques.hasQuestionImage()) {
				qText.setBackgroundResource(getResources().getIdentifier(ques.getQuestionImageName(), "drawable", getPackageName()));
				qText.setText("");
				// with ads on a narrow screen limit the image height
				if (AdBase.adShown && prefs.getInt("widthDp", 800) < 800) {
					// The 80 px cap is applied to the current slot's image view and any lookup
					// failure is only printed.
					try {
						((ImageView) slideViews.get(currentSlot).findViewById(R.id.qQuestionImage)).setMaxHeight(80);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}

			} else {
				// Braces and brackets are stripped before HTML rendering; the pretext below strips
				// brackets first, then braces.
				qText.setText(Html.fromHtml(Question.stripBrackets(Question.stripBraces(ques.getQuestionText()))));
			}
		} else {
			qText.setText(Html.fromHtml(Question.stripBrackets(Question.stripBraces(ques.getQuestionText()))));
		}
		TextView pText = questionTemplate.findViewById(R.id.preText);
		try {
			pText.setText(Html.fromHtml(Question.stripBraces(
					Question.stripBrackets(ques.getPretext()))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A comment is shown only for image questions that are not input questions.
		if (ques.hasImage() & !ques.isInput()) {

			((TextView) questionTemplate.findViewById(R.id.comment)).setText(ques.getComment());
		}

		// Answers one and two use the remove option when their text is null, answer three only
		// becomes invisible, which keeps its space.
		if (!ques.isInput()) {
			// bind checkboxes to objects
			CheckBox c1 = questionTemplate.findViewById(R.id.checkBox1);
			CheckBox c2 = questionTemplate.findViewById(R.id.checkBox2);
			CheckBox c3 = questionTemplate.findViewById(R.id.checkBox3);
			bindCheckBox(c1, questionTemplate, ques.getAnswer1(), ques.hasAnswer1Image(),
					ques.getAnswer1ImageName(), true);
			bindCheckBox(c2, questionTemplate, ques.getAnswer2(), ques.hasAnswer2Image(),
					ques.getAnswer2ImageName(), true);
			bindCheckBox(c3, questionTemplate, ques.getAnswer3(), ques.hasAnswer3Image(),
					ques.getAnswer3ImageName(), false);
		}
		return questionTemplate;
	}

	// arraylist method to shuffle Answers for test round
	public ArrayList<View> shuffleAnswers(ArrayList<View> checkBoxList, int rand) {
		// The copy is needed because the list is cleared before the views are added back.
		ArrayList<View> originalList = new ArrayList<>(checkBoxList);
		if (checkBoxList.get(0).findViewById(R.id.checkBox1) != null
				&& checkBoxList.get(1).findViewById(R.id.checkBox2) != null
				&& checkBoxList.size() == 3) { // is question view of three
			// checkboxes?
			checkBoxList.clear();
			// rand % 6 picks one of the six orders of three; rand 4 gives indices 2, 1, 0 and rand
			// 5 gives 2, 0, 1.
			switch (rand % 6) { // shuffle with given random
				case 0:
					checkBoxList.add(originalList.get(0));
					checkBoxList.add(originalList.get(1));
					checkBoxList.add(originalList.get(2));
					break;
				case 1:
					checkBoxList.add(originalList.get(0));
					checkBoxList.add(originalList.get(2));
					checkBoxList.add(originalList.get(1));
					break;
				case 2:
					checkBoxList.add(originalList.get(1));
					checkBoxList.add(originalList.get(2));
					checkBoxList.add(originalList.get(0));
					break;
				case 3:
					checkBoxList.add(originalList.get(1));
					checkBoxList.add(originalList.get(0));
					checkBoxList.add(originalList.get(2));
					break;
				case 4:
					checkBoxList.add(originalList.get(2));
					checkBoxList.add(originalList.get(1));
					checkBoxList.add(originalList.get(0));
					break;
				case 5:
					checkBoxList.add(originalList.get(2));
					checkBoxList.add(originalList.get(0));
					checkBoxList.add(originalList.get(1));
					break;
			}
		} else if (checkBoxList.get(0).findViewById(R.id.checkBox1) != null
				&& checkBoxList.get(1).findViewById(R.id.checkBox2) != null
				&& checkBoxList.size() == 2) { // is question view of two
			// checkboxes?
			checkBoxList.clear();
			// With two answers rand % 2 decides; an even value such as 4 keeps the order and an
			// odd value swaps it, so both answers follow the same stored draw.
			switch (rand % 2) { // shuffle with given random
				case 0:
					checkBoxList.add(originalList.get(0));
					checkBoxList.add(originalList.get(1));
					break;
				case 1:
					checkBoxList.add(originalList.get(1));
					checkBoxList.add(originalList.get(0));
					break;
			}
		}
		return checkBoxList;
	}//END Method shuffleAnswers

	// when clicking on a category button, it must be marked green, all others
	// not
	private void onClassSelected(Button clicked, View v) {
		// Repaints every class button as unselected, highlights the clicked one and then clicks
		// the first question button of that class, which navigates there via showQuestionAt.
		selectedCategory = (String) clicked.getTag();
		for (int j = 0; j < classButtonsContainer.getChildCount(); j++) {
			// loop classes and set selected unselected
			Button b = (Button) classButtonsContainer.getChildAt(j);
			if (b.getText().length() > 2) {
				b.setBackgroundResource(R.drawable.category1);
			} else {
				b.setBackgroundResource(R.drawable.category);
			}
		}
		// set clicked green
		if (clicked.getText().length() > 2) {
			clicked.setBackgroundResource(R.drawable.category1_alt);
		} else {
			clicked.setBackgroundResource(R.drawable.category_alt);
		}
		// find the first button with in the same class and go to it
		for (int i = 0; i < questionButtonsContainer.getChildCount(); i++) {
			Button b = (Button) questionButtonsContainer.getChildAt(i);
			String[] range = (String[]) b.getTag();
			if (range[0].equals(clicked.getTag())) {
				b.performClick();
				break;
			}
		}
	}

	// go to next question with layout changes
	private void goToNextQuestion() {
		// normal forward slide with implicit cycling
		// use semaphore lock to avoid double click
		if (answerSemaphore.tryAcquire()) {
			speechUnit.flushSpeech();
			speechUnit.setEnabled(true);
			viewAnimator.setInAnimation(slideInFromRight());
			viewAnimator.setOutAnimation(slideOutToLeft());
			viewAnimator.showNext();
			if (settings.isSoundOn() && pageSound != null) {
				pageSound.start();
			}
			// Wraps past the end; with 30 questions index 29 becomes 0.
			currentIndex = (currentIndex + 1) % questions.size();
			// move slot pointer forward with cycling
			currentSlot = (currentSlot + 1) % 3;
			currentQuestion = questions.get(currentIndex);
			selectedCategory = currentQuestion.getClassName();
			showQuestion(currentQuestion);
			// add+recycle layout views
			if (currentIndex < questions.size() - 1) {
				slideViews.get((currentSlot + 1) % 3).removeAllViews();
				slideViews.get((currentSlot + 1) % 3)
						.addView(createQuestionView(questions.get(currentIndex + 1)));
			} else { // implicit cycling to first slide
				slideViews.get((currentSlot + 1) % 3).removeAllViews();
				slideViews.get((currentSlot + 1) % 3).addView(createQuestionView(questions.get(0)));
			}
			// The release runs on the pool thread and then on the UI thread, about 300 ms later.
			new UnlockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, answerSemaphore);
		}
	}

	private void goToPreviousQuestion() {
		// back slide with implicit cycling
		// use semaphore lock to avoid double click
		if (answerSemaphore.tryAcquire()) {
			speechUnit.flushSpeech();
			speechUnit.setEnabled(true);
			viewAnimator.setInAnimation(slideInFromLeft());
			viewAnimator.setOutAnimation(slideOutToRight());
			viewAnimator.showPrevious();
			if (settings.isSoundOn() && pageSound != null) {
				pageSound.start();
			}
			// Index 0 wraps to the last question.
			currentIndex -= 1;
			if (currentIndex == -1) {
				currentIndex = questions.size() - 1;
			}
			// Adding 2 mod 3 steps the slot back one place, for example 0 to 2.
			currentSlot = (currentSlot + 2) % 3;
			currentQuestion = questions.get(currentIndex);
			selectedCategory = currentQuestion.getClassName();
			showQuestion(currentQuestion);
			// add+recycle layout views
			if (currentIndex > 0) {
				slideViews.get(Math.abs(currentSlot + 2) % 3).removeAllViews();
				slideViews.get(Math.abs(currentSlot + 2) % 3)
						.addView(createQuestionView(questions.get(currentIndex - 1)));
			} else { // implicit cycling to last slide
				slideViews.get(Math.abs(currentSlot + 2) % 3).removeAllViews();
				slideViews.get(Math.abs(currentSlot + 2) % 3).addView(
						createQuestionView(questions.get(questions.size() - 1)));
			}
			new UnlockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, answerSemaphore);
		}
	}

	// handle swipe from viewflipper: only 3 slides are inflated and recycled from slideViews
	class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent start, MotionEvent finish,
							   float velocityX, float velocityY) {

			// A fling counts only when vertical drift stays within 250 px and the horizontal
			// travel exceeds 50 px at more than 200 px/s; right to left goes forward, left to
			// right goes back.
			final int SWIPE_MIN_DISTANCE = 50;
			final int SWIPE_MAX_OFF_PATH = 250;
			final int SWIPE_THRESHOLD_VELOCITY = 200;
			try {
				if (Math.abs(start.getY() - finish.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// right to left swipe
				if (start.getX() - finish.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// next question
					goToNextQuestion();
				} // left to right swipe
				else if (finish.getX() - start.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// previous question
					goToPreviousQuestion();
				}
			} catch (Exception e) {
				// nothing
			}
			// Always returns false, so the fling is never reported as consumed; errors during
			// navigation are swallowed.
			return false;
		}
	}

	// helper animations for view switching
	private Animation slideInFromLeft() {
		// Each animation slides one full parent width over 200 ms with acceleration; in and out
		// pairs are set together before each showNext or showPrevious.
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation slideInFromRight() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation slideOutToLeft() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private Animation slideOutToRight() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	// build the layout params for test results buttons
	private RelativeLayout.LayoutParams buildButtonParams(int metrics) {
		// set the parameters for created buttons
		RelativeLayout.LayoutParams buttonParams = null;
		// Sizes in pixels by threshold: up to 1000 gives 85 x 65, up to 1281 gives 105 x 80, up to
		// 1300 at high density or up to 1400 at extra-high density gives 135 x 105, otherwise 165
		// x 145; 1350 at extra-high density gives 135 x 105 and at high density 165 x 145.
		if (metrics <= 1000) {
			buttonParams = new RelativeLayout.LayoutParams(85, 65);
		} else if (metrics <= 1281) {
			buttonParams = new RelativeLayout.LayoutParams(105, 80);
		} else if (metrics <= 1300 && AdBase.getDensityDpi(appContext) == DisplayMetrics.DENSITY_HIGH) {
			buttonParams = new RelativeLayout.LayoutParams(135, 105);
		} else if (metrics <= 1400 && AdBase.getDensityDpi(appContext) == DisplayMetrics.DENSITY_XHIGH) {
			buttonParams = new RelativeLayout.LayoutParams(135, 105);
		} else {
			buttonParams = new RelativeLayout.LayoutParams(165, 145);
		}
		// add margin around buttons
		buttonParams.setMargins(15, 0, 0, 15);

		return buttonParams;
	}

	/**
	 * Plays the explanation sound, opens the tip dialog and reads the explanation aloud.
	 */
	private void onInfoClicked(View v) {
		// play explanation sound
		if (settings.isSoundOn() && explanationSound != null) {
			explanationSound.start();
		}
		new TipDialog(this, currentQuestion, speechUnit).showTip();
		speechUnit.readExplanation(currentQuestion);
	}

	private Pair<String, String> getVehicleInfo() {
		String className = currentQuestion.getClassName();
		String classDescription = database.getClassDescription(className);
		// The base class "Grundstoff" is shown as is; every other class is prefixed with "Klasse
		// ".
		if (className.equals("Grundstoff")) {
			return new Pair<>(className, classDescription);
		} else {
			return new Pair<>("Klasse " + className, classDescription);
		}

	}

	/**
	 * Jumps without animation: the current slot is rebuilt for question i and the neighbour slots
	 * are refilled only where i + 1 or i - 1 exists, so at the ends the neighbour keeps its old
	 * content.
	 */
	private void showQuestionAt(int i) {
		speechUnit.flushSpeech();
		speechUnit.setEnabled(true);
		currentQuestion = questions.get(i);
		currentIndex = i;
		selectedCategory = currentQuestion.getClassName();
		slideViews.get(currentSlot).removeAllViews();
		slideViews.get(currentSlot).addView(createQuestionView(currentQuestion));
		// preload index+1
		if (currentIndex < questions.size() - 1) {
			slideViews.get((currentSlot + 1) % 3).removeAllViews();
			slideViews.get((currentSlot + 1) % 3).addView(createQuestionView(questions.get(i + 1)));
		}
		// preload index-1
		if (currentIndex > 0) {
			slideViews.get((currentSlot + 2) % 3).removeAllViews();
			slideViews.get((currentSlot + 2) % 3).addView(createQuestionView(questions.get(i - 1)));
		}
		showQuestion(currentQuestion);
	}

	private void onStartVideoClicked(View v) {
		// Nothing else happens if the player did not start.
		if (!videoDialog.playVideo(currentQuestion.getVideoFile())) return;
		showVideoLoading();
	}

	private void onToolbarBackClicked(View v) {
		// Uses the same exit handling as the system back button.
		onBackPressed();
	}

	// sets up the question buttons and slides from the loaded questions
	private void setupQuestions() {
		// set test number
		((TextView) findViewById(R.id.qTno)).setText(testNumber);
		// add buttons to question button container
		String lastClass = "";
		// Numbering restarts at 1 whenever the class name changes from the previous question, and
		// each change adds a class button; classes B, B, A give B buttons 1, 2 and an A button 1,
		// so questions grouped by class get one class button each.
		int catNo = 1;
		for (int i = 0; i < questions.size(); i++) {
			// create the single button
			Button numberButton = (Button) inflater.inflate(R.layout.test_bottom_dialog_question_button,
					questionButtonsContainer, false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(2, 5, 5, 10);
			numberButton.setLayoutParams(params);
			// check if question is in a new catalog
			if (!lastClass.equals(questions.get(i).getClassName())) {
				Button clsBtn = (Button) inflater.inflate(R.layout.test_bottom_dialog_class_button,
						classButtonsContainer, false);
				lastClass = questions.get(i).getClassName();
				clsBtn.setText(lastClass);
				clsBtn.setTag(lastClass);
				// Longer class names start with the highlighted wide drawable; refreshClassButtons
				// later sets the proper state.
				if (lastClass.length() > 2) {
					clsBtn.setBackgroundResource(R.drawable.category1_alt);
				}
				clsBtn.setOnClickListener(createCategoryClickListener(clsBtn));
				classButtonsContainer.addView(clsBtn);
				catNo = 1;
			}
			// add human number
			numberButton.setText(String.valueOf(catNo++));
			// Read back by updateQuestionButtons and onClassSelected as {className, index}.
			numberButton.setTag(new String[]{lastClass, String.valueOf(i)});
			numberButton.setOnClickListener(createQuestionClickListener(i));
			questionButtonsContainer.addView(numberButton);
		}

		// all are unanswered in start
		unansweredCount = questions.size();

		// attach CURRENT question view
		slideViews.add((LinearLayout) viewAnimator.findViewById(R.id.slide0));
		// Slot 1 holds the current question, slot 2 the next and slot 0 the previous, both
		// wrapping: with 30 questions and currentIndex 0, slot 0 holds index 29.
		slideViews.add((LinearLayout) viewAnimator.findViewById(R.id.slide1));
		slideViews.add((LinearLayout) viewAnimator.findViewById(R.id.slide2));

		// add preview and last question views
		slideViews.get(2).addView(createQuestionView(questions.get((currentIndex + 1) % questions.size())));
		slideViews.get(1).addView(createQuestionView(questions.get(currentIndex)));
		// we need that for sliding to the left at first question
		slideViews.get(0)
				.addView(createQuestionView(questions.get((currentIndex + (questions.size() - 1)) % questions.size())));
		// currentSlot starts at 1, matching the slot filled with the current question.
		currentQuestion = questions.get(currentIndex);
		selectedCategory = currentQuestion.getClassName();
		// On the results list of mode 2 nothing is shown here; showResults renders that screen.
		if (mode != 2 || screenIndex != 1) {
			showQuestion(currentQuestion);
		}
		viewAnimator.setDisplayedChild(1);
	}

	// repeat the test with the same test number
	private void onRepeatClicked(View v) {
		// check if user has any tests left
		if (!settings.isFullVersion() && settings.getAvailableTests() <= 0) {
			// Demo users without tests left get the demo dialog; otherwise a demo test is used up
			// and the activity restarts with the same number under the "taExKTNO" extra. With no
			// selected classes nothing happens.
			settings.showDemoTestDialog(appContext);
		} else if (settings.getSelectedClassNumbers().size() > 0) {
			if (!settings.isFullVersion()) {
				settings.setAvailableTests(settings.getAvailableTests() - 1);
			}
			// clear previous test progress
			SessionManager.clearSession(appContext);
			// retry with current number
			Intent i = new Intent(TestActivity.this, TestActivity.class);
			// The session is cleared first, so the new instance starts the test fresh instead of
			// restoring.
			Bundle errorBundle = new Bundle();
			errorBundle.putString("taExKTNO", testNumber);
			i.putExtras(errorBundle);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

	// method to start the video in a question
	private void playVideoAndUpdate(final Question question, Button showBtn, TextView counterTxtPre,
									TextView counterTxt, TextView counterTxtPost, Button videoBtn, View v) {
		// check if video data transfer is enabled
		if (AppUtils.isMobileConnected(appContext) && VideoDialog.enabled
				&& VideoManager2.getSavedQuality(appContext).equals("HD")) {
			// quality setting is HD, meaning warning up and return out
			confirmVideoData();
			// HD video over mobile data first asks for confirmation; confirmVideoData sets
			// VideoDialog.enabled to false, so the repeated tap after a yes skips this branch.
			return;
		}
		// If the player does not start, the counter and buttons stay as they are.
		if (!videoDialog.playVideo(question.getVideoFile())) return;
		showVideoLoading();
		// manage the video buttons only after confirmed starting of player
		showBtn.setVisibility(View.VISIBLE);
		// set text to counter accordingly
		question.decrementVideoCounter();
		// Counted down after playback starts; 5 becomes 4 with the partial text, and 1 becomes 0,
		// which shows the empty text and disables the play button.
		if (question.getVideoCounter() > 0) {
			counterTxtPre.setText(R.string.cVIDEO_COUNTER_PART_PRE);
			counterTxt.setText(String.valueOf(question.getVideoCounter()));
			counterTxtPost.setText(R.string.cVIDEO_COUNTER_PART_POST);
		} else {
			counterTxtPre.setText(R.string.cVIDEO_COUNTER_EMPTY_PRE);
			counterTxt.setText(R.string.cVIDEO_COUNTER_EMPTY_BODY);
			counterTxtPost.setText(R.string.cVIDEO_COUNTER_EMPTY_POST);
			// disable the video button
			videoBtn.setEnabled(false);

			videoBtn.setTextColor(ContextCompat.getColor(this, R.color.videoButtonTextInactive));

		}
		// set image click video listener
		retryVideoBinding();
		setupVideoClick();
		// turn correct image before video starts
		ImageView view = slideViews.get(currentSlot).findViewById(R.id.qImage);
		loadThumbnail(view);

	}

	/**
	 * Cancels the timer and zeroes pausedTimeMillis so onResume cannot restart it, then submits.
	 */
	private void onCancelConfirmed(DialogInterface dialog, int id) {
		// cancel the timer
		countDownTimer.cancel();
		countDownTimer = null;
		pausedTimeMillis = 0;
		// submit test in show results mode
		submitTest();
	}

	/**
	 * After the user agrees to skip the remaining plays, reveals the answers and marks the video
	 * as finished with a counter of 0, so later showQuestion calls keep the answers visible.
	 */
	private void onShowQuestionConfirmed(Button videoBtn, Button btn, LinearLayout lL, Question ques,
										 DialogInterface dialog, int id) {
		dialog.dismiss();
		videoBtn.setVisibility(View.GONE);
		btn.setVisibility(View.GONE);
		lL.setVisibility(View.GONE);
		View cBox = null;
		// toggle video elements
		cBox = slideViews.get(currentSlot).findViewById(R.id.checkBox1);
		cBox.setVisibility(View.VISIBLE);
		if (ques.getAnswer3() != null) {
			cBox = slideViews.get(currentSlot).findViewById(R.id.checkBox3);
			cBox.setVisibility(View.VISIBLE);
		}
		cBox = slideViews.get(currentSlot).findViewById(R.id.checkBox2);
		cBox.setVisibility(View.VISIBLE);
		slideViews.get(currentSlot).findViewById(R.id.preText).setVisibility(View.VISIBLE);
		TextView questionText = slideViews.get(currentSlot).findViewById(R.id.qQuestion);
		questionText.setText(ques.getQuestionText());
		// mark video as done
		ques.setEndVideo(true);
		// get rid of video counter
		ques.setVideoCounter(0);
		// speak question out
		if (mode == 2) {
			speechUnit.readQuestionAndAnswers(currentQuestion, randomChoices.get(ques.getRowId()));
		} else {
			speechUnit.readQuestion(currentQuestion, randomChoices.get(ques.getRowId()));
		}
	}

	// exits the test, possibly showing an exit ad
	private void onAbortConfirmed(DialogInterface dialog, int id) {
		// clear the session
		SessionManager.clearSession(appContext);
		// exit with possible promo
		adManager.showAdOrRun(this::finish);
	}

	// show the question instead of the video
	private void onShowQuestionClicked(final Question ques, final Button videoBtn,
									   final Button btn, final LinearLayout lL, View v) {
		// With no plays left the answers are revealed directly; otherwise the user must confirm
		// giving up the remaining plays.
		if (ques.getVideoCounter() <= 0) {
			videoBtn.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
			lL.setVisibility(View.GONE);
			View cBox = null;
			// toggle video elements
			cBox = slideViews.get(currentSlot).findViewById(R.id.checkBox1);
			cBox.setVisibility(View.VISIBLE);
			if (ques.getAnswer3() != null) {
				cBox = slideViews.get(currentSlot).findViewById(R.id.checkBox3);
				cBox.setVisibility(View.VISIBLE);
			}
			cBox = slideViews.get(currentSlot).findViewById(R.id.checkBox2);
			cBox.setVisibility(View.VISIBLE);
			slideViews.get(currentSlot).findViewById(R.id.preText).setVisibility(View.VISIBLE);
			TextView questionText = slideViews.get(currentSlot).findViewById(R.id.qQuestion);
			questionText.setText(ques.getQuestionText());
			// mark video as done
			ques.setEndVideo(true);
			// get rid of video counter
			ques.setVideoCounter(0);
			// speak question out
			if (mode == 2) {
				speechUnit.readQuestionAndAnswers(currentQuestion, randomChoices.get(ques.getRowId()));
			} else {
				speechUnit.readQuestion(currentQuestion, randomChoices.get(ques.getRowId()));
			}
		} else {
			// build the alert
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			// display the alert
			builder.setMessage(R.string.cSHOW_QUESTION_ALERT)
					.setPositiveButton(R.string.cYES,
							(dialog, id) -> onShowQuestionConfirmed(videoBtn, btn, lL, ques, dialog, id))
					.setNegativeButton(R.string.cNO, (dialog, id) -> dialog.dismiss());
			builder.create().show();
		}
	}

	// listener on cancel button
	private void onCancelClicked(View v) {
		showAbortConfirm();
	}

	/**
	 * Returns the saved session only when it is a test simulation; none or another type yields
	 * null and the test starts fresh.
	 */
	private TestSimulationState getSimulationState() {
		Session session = SessionManager.loadSession(appContext);
		if (session == null) return null;
		if (session.getType() != SessionType.TEST_SIMULATION) return null;
		return (TestSimulationState) session;
	}

	/**
	 * Any failure while binding the image tap is printed and ignored.
	 */
	private void retryVideoBinding() {
		// set image click video listener
		try {
			setupVideoClick();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// save the current test mode state
	private void saveSession() {
		// Snapshot of every field needed to resume; called on each tick, each shown question,
		// after loading and on the results screen.
		TestSimulationState testState = new TestSimulationState(testNumber, questions,
				timeLeftMillis, currentIndex, randomChoices, mode, screenIndex);
		SessionManager.saveSession(appContext, testState);
	}

	// listener on next button
	private void onNextClicked(View v) {
		goToNextQuestion();
	}

	// helper VehicleClass button listener
	private void onVehicleClicked(View v) {
		showVehicleDialog();
	}

	private void onCounterClicked(View v) {
		showCancelConfirm();
	}

	private void showVideoLoading() {
		// display progress
		videoDialog.show();
		videoDialog.clearState();
	}

	// handle touch on viewflipper
	private boolean onTouchSwipe(View v, MotionEvent event) {
		// Feeds the viewAnimator touch events to SwipeListener.
		return gestureDetector.onTouchEvent(event);
	}

	// runs the number of minutes approximately until time is zero and then show
	// results if desired
	private void startCountdown(Long millisInFuture) {

		// Ticks every second from the given remainder; each tick stores the remainder, shows
		// minutes and seconds and saves the session, for example 125400 ms gives 125 s, shown as 2
		// and 5.
		countDownTimer = new CountDownTimer(millisInFuture, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				timeLeftMillis = millisUntilFinished;
				// get seconds left from milliseconds
				long secondsLeft = millisUntilFinished / 1000;
				// get minutes left from seconds left
				int seconds = (int) (secondsLeft % 60);
				// get current minutes left
				int minutes = (int) (secondsLeft / 60);
				// set timer text
				counterButton.setText(getString(R.string.cCOUNTER_ABORT, minutes, seconds));
				// sync the test saved throughout ticking for interruptions
				saveSession();
			}

			// The time-over alert appears only when the last stored tick left under 2000 ms; its
			// OK button submits the test.
			@Override
			public void onFinish() {
				// force submit if test is not finished
				if (timeLeftMillis < 2000) {
					// set timer to 0
					counterButton.setText(getString(R.string.cCOUNTER_ABORT, 0, 0));
					// build the alert
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					// display the alert
					builder.setMessage(appContext.getString(R.string.cTIME_IS_OVER)).setCancelable(false)
							.setPositiveButton(R.string.cOK, (dialog, id) -> submitOnTimeout(dialog, id));
					AlertDialog alert = builder.create();
					alert.show();
				}
			}

			// The results are shown only after the user closes the alert.
			private void submitOnTimeout(DialogInterface alert, int b) {
				submitTest();
			}

		}.start();
	}

	// set visibility of second test buttons
	private void onUpClicked(View v) {
		// Toggles the bottom panel between its two children, as onDownClicked does in the other
		// direction.
		bottomViewSwitcher.showNext();
	}

	/**
	 * Shows the answer text or image; a null text uses the remove option when useImage is true
	 * (answers one and two) and only hides the view otherwise.
	 */
	private void bindCheckBox(TextView textView, LinearLayout qTemplate, String text, boolean hasImage,
							  String imgName, boolean useImage) {
		if (text != null) {
			if (hasImage) {
				// set this image
				textView.setBackgroundResource(getResources().getIdentifier(imgName, "drawable", getPackageName()));
				textView.setText("");
			} else { // set text
				textView.setText(Html.fromHtml(Question.stripBrackets(Question.stripBraces(text))));
			}
		} else if (useImage) {
			qTemplate.removeView(textView);
		} else {
			textView.setVisibility(View.INVISIBLE);
		}
	}

	// reference: slideviews.get(currentSlot)
	private void attachCheckListeners() {
		// Each listener writes its checked state into currentQuestion, then refreshes the grid and
		// the unanswered counter.
		if (!currentQuestion.isInput()) {
			View slide = slideViews.get(currentSlot);
			CheckBox cb1 = slide.findViewById(R.id.checkBox1);
			CheckBox cb2 = slide.findViewById(R.id.checkBox2);
			cb1.setOnCheckedChangeListener((buttonView, isChecked) -> onCheck1Changed(buttonView, isChecked));
			cb2.setOnCheckedChangeListener((buttonView, isChecked) -> onCheck2Changed(buttonView, isChecked));
			if (currentQuestion.getAnswer3() != null) {
				CheckBox cb3 = slide.findViewById(R.id.checkBox3);
				cb3.setOnCheckedChangeListener((buttonView, isChecked) -> onCheck3Changed(buttonView, isChecked));
			}
		}
	}

	// set visibility of second test buttons
	private void onDownClicked(View v) {
		// Counterpart of onUpClicked.
		bottomViewSwitcher.showPrevious();
	}

	// binds checkboxe
	private void bindCheckBoxes(Question ques) {
		// Resets enabled state and the neutral drawable that mode 2 may have replaced with right
		// or wrong icons, then restores the stored checks and sets text sizes in sp.
		CheckBox c1 = slideViews.get(currentSlot).findViewById(R.id.checkBox1);
		CheckBox c2 = slideViews.get(currentSlot).findViewById(R.id.checkBox2);
		c1.setEnabled(true);
		c1.setButtonDrawable(R.drawable.custom_checkbox);
		c1.setChecked(ques.isChecked1());
		// set correct text size for text type
		c1.setTextSize(ques.computeAnswerSize(1));
		c2.setEnabled(true);
		c2.setButtonDrawable(R.drawable.custom_checkbox);
		c2.setChecked(ques.isChecked2());
		// set correct text size for text type
		c2.setTextSize(ques.computeAnswerSize(2));
		// create only if three questions
		if (currentQuestion.getAnswer3() != null) {
			CheckBox c3 = slideViews.get(currentSlot).findViewById(R.id.checkBox3);
			c3.setEnabled(true);
			c3.setButtonDrawable(R.drawable.custom_checkbox);
			c3.setChecked(ques.isChecked3());
			// set correct text size for text type
			c3.setTextSize(ques.computeAnswerSize(3));
		}
	}

	// helper to assign a listener after button creation
	private void setClickListenerDelayed(View target, View.OnClickListener listener) {
		// While deferClicks is set the listener is attached after 1000 ms, so taps in that second
		// do nothing; otherwise it is attached at once.
		if (deferClicks) {
			new Handler().postDelayed(() -> target.setOnClickListener(listener), 1000);
		} else {
			target.setOnClickListener(listener);
		}
	}

	/**
	 * Opens a question from the results grid on the zoom screen, recorded as screenIndex 0 for
	 * restores.
	 */
	private void onResultQuestionClicked(int i, View v) {
		mainViewSwitcher.showNext();
		screenIndex = 0;
		showQuestionAt(i);
	}

	// add listeners to edittexts
	private void addAnswerWatchers() {
		// Every call adds new watchers without removing earlier ones; all of them write into
		// whatever currentQuestion is at the time.
		EditText input1 = slideViews.get(currentSlot).findViewById(R.id.input1);
		EditText input2 = slideViews.get(currentSlot).findViewById(R.id.input2);
		input1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable newText) {
			}
			@Override
			public void beforeTextChanged(CharSequence S, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence S, int start, int before, int after) {
				// store the first answer
				currentQuestion.setUserAnswer1(S.toString().trim());
				// Typed text counts as an answer, so the grid and counter change with every
				// keystroke.
				updateQuestionButtons();
				updateQuestionsLeft();
			}
		});
		input2.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable newText) {
				// The second field stores its trimmed value after each change.
				currentQuestion.setUserAnswer2(newText.toString().trim());
				updateQuestionButtons();
				updateQuestionsLeft();
			}

			@Override
			public void beforeTextChanged(CharSequence S, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence S, int start, int before, int after) {
			}
		});
	}

	// check if user has written something into edittexts
	private void fillAnswers() {
		// Restores the typed answers, and in results mode the correct values, into the current
		// slot's fields.
		View slide = slideViews.get(currentSlot);
		EditText input1 = slide.findViewById(R.id.input1);
		EditText input2 = slide.findViewById(R.id.input2);
		// fill edittexts
		input1.setText(currentQuestion.getUserAnswer1());
		input2.setText(currentQuestion.getUserAnswer2());
		if (mode == 2) {
			EditText mockup1 = slide.findViewById(R.id.input1_right);
			EditText mockup2 = slide.findViewById(R.id.input2_right);
			mockup1.setText(currentQuestion.getInputValue1());
			mockup2.setText(currentQuestion.getInputValue2());
		}
	}

	// listener for question button click
	private void onQuestionButtonClicked(int index, View v) {
		showQuestionAt(index);
	}

	// helper listener for mark button
	private void setupMarkButton() {
		// Subject to the same deferred attach as other clicks.
		setClickListenerDelayed(markButton, v -> toggleMark(v));
	}

	// helper to assign touch listener after child button creation
	private void setTouchListenerDelayed(View target, View.OnTouchListener listener) {
		// Always waits 1000 ms, whatever deferClicks says.
		new Handler().postDelayed(() -> target.setOnTouchListener(listener), 1000);
	}

	// listener on first checkbox
	private void onCheck1Changed(CompoundButton buttonView, boolean isChecked) {
		// Same pattern for all three boxes: store, then refresh the grid and counter.
		currentQuestion.setChecked1(isChecked);
		updateQuestionButtons();
		updateQuestionsLeft();
	}

	private void loadThumbnail(ImageView imgQuestionBox) {
		try {
			// getImageSrc is called with the video counter before getImageUri is read; its return
			// value is not used.
			currentQuestion.getImageSrc(currentQuestion.getVideoCounter());
			Uri selectedImageUri = currentQuestion.getImageUri();
			Log.d("TestActivity", "setting thumb from URI: " + selectedImageUri.toString());
			InputStream input = getContentResolver().openInputStream(selectedImageUri);
			// RGB_565 uses two bytes per pixel.
			BitmapLoader.setDefaultConfig(Bitmap.Config.RGB_565);
			thumbnail = BitmapLoader.decode(appContext, input);
			input.close();
			imgQuestionBox.setImageBitmap(thumbnail);
			// sciale the image to fit it
			scaleThumbnail(imgQuestionBox);
		} catch (Exception ex) {
			// Any failure is only logged and the previous thumbnail stays in the field.
			Log.w("TestActivity", "setting thumb image failed. " + "Is current question image? " + currentQuestion.hasImage());
		}
	}

	/**
	 * Binds the image tap of the current slot to onPlayVideoClicked.
	 */
	private void setupVideoClick() {
		ImageView img = slideViews.get(currentSlot).findViewById(R.id.qImage);
		try {
			setClickListenerDelayed(img, v -> onPlayVideoClicked(v));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// listener on second checkbox
	private void onCheck2Changed(CompoundButton buttonView, boolean isChecked) {
		currentQuestion.setChecked2(isChecked);
		updateQuestionButtons();
		updateQuestionsLeft();
	}

	/**
	 * The dialog is created in any case but shown only when a thumbnail exists.
	 */
	private void showImageDialog() {
		Dialog d = new ImageDialog(this, this.thumbnail);
		if (this.thumbnail != null) {
			d.show();
		}
	}

	//  listener on third checkbox
	private void onCheck3Changed(CompoundButton buttonView, boolean isChecked) {
		currentQuestion.setChecked3(isChecked);
		updateQuestionButtons();
		updateQuestionsLeft();
	}

	// shows the results with passed and failed classes and catalog button grids
	private void showResults(boolean restored) {
		// remove ths viewflipper view from parrent
		mainViewSwitcher.removeViewAt(1);
		// remove current bottom layout
		bottomViewSwitcher.removeAllViews();
		// set mode to results
		mode = 2;
		// silence speech
		speechUnit.flushSpeech();
		// From here on mode is 2, speech has stopped and the question slider has been removed from
		// the main switcher.
		EffectiveLearningActivity.scheduleDailyExamMidnight(appContext);
		// Grading loops over this list; further down "Grundstoff" is inserted at index 0 of it
		// before the catalog grids are built.
		ArrayList<String> classes = settings.getSelectedClasses();
		// define tmp map
		HashMap<String, ArrayList<Question>> classMap = new HashMap<>();
		// questionMap groups one class's questions by catalog number; questionPositions maps rowId
		// to the index in questions for the result buttons.
		SparseArray<ArrayList<Question>> questionMap = new SparseArray<>();
		SparseIntArray questionPositions = new SparseIntArray();
		// inflate the layout
		LinearLayout resultsView = (LinearLayout) inflater.inflate(R.layout.test_reults,
				mainViewSwitcher, false);
		LinearLayout resultsContainer = (LinearLayout) resultsView
				.findViewById(R.id.resultsContainer);
		// get lowest points per class
		AppUtils appUtils = new BillingLauncher(this);
		HashMap<String, Integer> errorPointsAllowed = database.getErrorPointsAllowed();
		SparseArray<String> catalogs = appUtils.loadCatalogTexts();
		// init hashmap for results
		classMap.put("Grundstoff", new ArrayList<Question>());
		for (int i = 0; i < classes.size(); i++) {
			classMap.put(classes.get(i), new ArrayList<Question>());
		}
		Question q;
		for (int i = 0; i < questions.size(); i++) {
			q = questions.get(i);
			questionPositions.put(q.getRowId(), i);
			ArrayList<Question> tmpArray = classMap.get(q.getClassName());
			tmpArray.add(q);
			classMap.put(questions.get(i).getClassName(), tmpArray);
			// Video gating is switched off for every question so results show the answers
			// directly.
			q.setVideoCounter(0);
			q.setEndVideo(true);
		}
		// sum the failed and total points of the base material
		int gpFail = 0;
		// gpFail sums the points of wrong base questions, gpPoints counts wrong 5-point base
		// questions and gpTotal sums all base points.
		int gpPoints = 0;
		int gpTotal = 0;
		ArrayList<Question> currentClassCandidates = classMap.get("Grundstoff");
		for (int iq1 = 0; iq1 < currentClassCandidates.size(); iq1++) {
			// check every question in catalog
			if (!currentClassCandidates.get(iq1).isInputCorrect()) {
				gpFail += currentClassCandidates.get(iq1).getPoints();
				if (currentClassCandidates.get(iq1).getPoints() == 5) {
					gpPoints++;
				}
			}
			gpTotal += currentClassCandidates.get(iq1).getPoints();
		}
		// loop classes to build results
		int fails = 0;
		int points = 0;
		// failed 5-point questions of the current class
		int classFivePointFails = 0;
		boolean clsFail = false;
		for (int m = 0; m < classes.size(); m++) {
			// loop catalogs
			currentClassCandidates = classMap.get(classes.get(m));
			points = 0;
			fails = 0;
			classFivePointFails = 0;
			// Declared outside the loop because its final value identifies the last question of
			// the class afterwards.
			int c2 = 0;
			for (; c2 < currentClassCandidates.size(); c2++) {

				// check every question in catalog
				if (!currentClassCandidates.get(c2).isInputCorrect()) {
					fails += currentClassCandidates.get(c2).getPoints();
					if (currentClassCandidates.get(c2).getPoints() == 5) {
						classFivePointFails++;
					}
				}
				points += currentClassCandidates.get(c2).getPoints();
			}
			// set Button result
			LinearLayout clsResult = (LinearLayout) inflater.inflate(R.layout.test_class_result,
					resultsContainer, false);
			TextView failedPointsH = clsResult.findViewById(R.id.text1);
			Button resultButton = clsResult.findViewById(R.id.button);
			// Shown error points are the class's plus the base material's.
			failedPointsH.setText(getString(R.string.cFAILED_POINTS_PROPER, classes.get(m), fails + gpFail));
			// check if failed
			if (((fails + gpFail) > errorPointsAllowed.get(classes.get(m)))
					|| (gpPoints + classFivePointFails) > 1) {
				// A class fails when base plus class error points exceed its allowed value, or
				// when more than one 5-point question is wrong across both; with 10 allowed, one
				// wrong 5-point base question and 3 + 2 wrong in the class give 10 and one
				// 5-pointer, a pass, and a second wrong 5-pointer fails it.
				resultButton.setBackgroundColor(getResources().getColor(R.color.red));
				resultButton.setText(R.string.cFAILED);
				clsFail = true;
				if (settings.isSoundOn() && wrongSound != null) {
					wrongSound.start();
				}
			} else {
				resultButton.setBackgroundColor(getResources().getColor(R.color.green));
				resultButton.setText(R.string.cPASSED);
				clsFail = false;
				if (settings.isSoundOn() && correctSound != null) {
					correctSound.start();
				}

			}
			if (!restored) {
				// Stored only on first display, keyed by the test id of the class's last question,
				// with 1 for passed and 0 for failed.
				database.insertTestStats(currentClassCandidates.get(c2 - 1).getTestId(), gpFail, gpTotal, fails, points, clsFail ? 0 : 1);
			}
			// Steps back so the log below names the same last question.
			c2--;
			Log.d("TESTRESULT", "added " + currentClassCandidates.get(c2).getTestId());
			resultsContainer.addView(clsResult);
		}
		// save the results
		if (!restored) {
			if (database == null) {
				database = DatabaseHelper.getInstance(this);
			}
			// The answered questions are saved on a pool thread, with the database passed as the
			// task argument.
			new TestSaveTask(this, questions).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, database);
		}
		// create base as class and add results
		classes.add(0, "Grundstoff");
		// loop the classes, because test results are only within class
		for (int m = 0; m < classes.size(); m++) {
			ArrayList<Question> tmpQuestions = classMap.get(classes.get(m));
			// loop only current one class
			for (int c3 = 11; c3 <= 18; c3++) {
				questionMap.put(c3, new ArrayList<Question>());
			}
			for (int c4 = 21; c4 <= 28; c4++) {
				questionMap.put(c4, new ArrayList<Question>());
			}
			for (int c2A = 0; c2A < tmpQuestions.size(); c2A++) {
				// check every question in catalog
				ArrayList<Question> catalogQuestions = questionMap
						.get(tmpQuestions.get(c2A).getCatalogNumber());
				catalogQuestions.add(tmpQuestions.get(c2A));
				questionMap.put(tmpQuestions.get(c2A).getCatalogNumber(), catalogQuestions);

			}
			// add class header
			LinearLayout qHeaderBlue = (LinearLayout) inflater.inflate(R.layout.test_result_blue_header,
					resultsContainer, false);
			TextView classText = qHeaderBlue.findViewById(R.id.header);
			classText.setText(classes.get(m));
			resultsContainer.addView(qHeaderBlue);
			// Sums the values returned by addCatalogResults, so the header shows the points lost
			// in this group.
			int classMaxPointsSum = 0;
			for (int z = 11; z <= 18; z++) {
				// add missed points and catalog results
				classMaxPointsSum += addCatalogResults(catalogs.get(z), questionMap.get(z),
						resultsContainer, questionPositions);
			}
			for (int z2 = 21; z2 <= 28; z2++) {
				classMaxPointsSum += addCatalogResults(catalogs.get(z2), questionMap.get(z2),
						resultsContainer, questionPositions);
			}
			// Index 0 is the base material added above; other indexes use the class header text.
			if (m == 0) {
				classText.setText(getString(R.string.cTEST_RESULT_HEADER_BASE_QUESTIONS,
						classMaxPointsSum));
			} else {
				classText.setText(getString(R.string.cTEST_RESULT_HEADER_CLASS_QUESTIONS, classes.get(m),
						classMaxPointsSum));
			}

		}
		// once data is done, we add layout to switcher and swipe
		mainViewSwitcher.addView(resultsView);
		// The results view was added after the slider's removal; this flips the switcher so the
		// results screen is displayed.
		mainViewSwitcher.showPrevious();
		// now add the bottom buttons
		// inflate the bottom toolbar
		RelativeLayout bottomButtons = (RelativeLayout) inflater.inflate(
				R.layout.test_results_bottom_toolbar, bottomViewSwitcher, false);
		// inflate bottom layout on second screen
		bottomViewSwitcher.addView(bottomButtons);
		// set the listeners to buttons
		setClickListenerDelayed(bottomButtons.findViewById(R.id.backButton), v -> onBackToQuestions(v));
		// Results toolbar actions: back to the list, difficult mark, explanation and video replay.
		setClickListenerDelayed(bottomButtons.findViewById(R.id.qHardButton), v -> toggleDifficult(v));
		setClickListenerDelayed(bottomButtons.findViewById(R.id.qInfoButton), v -> onInfoClicked(v));
		setClickListenerDelayed(bottomButtons.findViewById(R.id.startVideo), v -> onStartVideoClicked(v));

		// handle restored state for onSaveInstance bundle
		if (restored && screenIndex == 0) {
			// go back to result zoom screen index
			mainViewSwitcher.showNext();
			// set to the current saved question
			showQuestionAt(currentIndex);
		}
		// edit the toolbar screen to results
		findViewById(R.id.toolbarSearchButton).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.toolbarTitle)).setText(getString(R.string.cTEST_RESULTS_TITLE));
		// The repeat button appears only on the results screen.
		setClickListenerDelayed(findViewById(R.id.toolbarBackButton), v -> onToolbarBackClicked(v));
		Button toolbarRepeatButton = findViewById(R.id.toolbarRepeatButton);
		toolbarRepeatButton.setVisibility(View.VISIBLE);
		setClickListenerDelayed(toolbarRepeatButton, v -> onRepeatClicked(v));
		// Persists mode 2, so a restore rebuilds the results instead of the test.
		saveSession();
	}

	/**
	 * Called by the video dialog when the user wants to answer: hides the video controls, reveals
	 * the answers, marks the video finished, counts it down and reloads the matching thumbnail.
	 */
	@Override
	public void onConfirmAnswer() {
		// get the video layers
		View slide = slideViews.get(currentSlot);
		Button videoBtn = slide.findViewById(R.id.playVideoButton);
		videoBtn.setVisibility(View.GONE);
		// show text question elements
		Button showBtn = slide.findViewById(R.id.showQuestionButton);
		showBtn.setVisibility(View.GONE);
		// toggle video elements
		View counterWrapper = slide.findViewById(R.id.videoCounterText);
		counterWrapper.setVisibility(View.GONE);
		View cBox = null;
		// toggle video elements
		cBox = slide.findViewById(R.id.checkBox1);
		cBox.setVisibility(View.VISIBLE);
		// The third box is looked up in any case but shown only when a third answer exists.
		cBox = slide.findViewById(R.id.checkBox3);
		if (currentQuestion.getAnswer3() != null) {
			cBox.setVisibility(View.VISIBLE);
		}
		cBox = slide.findViewById(R.id.checkBox2);
		cBox.setVisibility(View.VISIBLE);
		slide.findViewById(R.id.preText).setVisibility(View.VISIBLE);
		TextView questionText = slide.findViewById(R.id.qQuestion);
		questionText.setText(currentQuestion.getQuestionText());
		// mark video as done
		currentQuestion.setEndVideo(true);
		// count down the video counter
		currentQuestion.decrementVideoCounter();
		// bind the image click to the video
		retryVideoBinding();
		setupVideoClick();
		// get the video image
		ImageView view = slide.findViewById(R.id.qImage);
		// and load the question image post video
		loadThumbnail(view);
	}

	@Override
	public void onNoNetwork() {
	}

	@Override
	public void onAdDismissed(Ad arg0) {
	}

	@Override
	public void onAdExpanded(Ad arg0) {
	}

	@Override
	public void onAdCollapsed(Ad arg0) {
	}

	/**
	 * Treated as the ad disappearing: the flag is cleared and the current slide gets the no-ads
	 * layout.
	 */
	@Override
	public void onAdClosed() {
		Log.e("ERROR", "AD FAILED");
		AdBase.adShown = false;
		applyAdLayout();
	}

	/**
	 * Declining to answer after a video moves on to the next question.
	 */
	@Override
	public void onDeclineAnswer() {
		// go on to the next question
		goToNextQuestion();
	}

	/**
	 * These callbacks only clear the flag without re-running the layout.
	 */
	@Override
	public void onAdFailedToLoad(Ad arg0, AdError arg1) {
		AdBase.adShown = false;
	}

	@Override
	public void onAdLeftApplication() {
		AdBase.adShown = false;
	}

	/**
	 * Sets the flag, relayouts, then resizes the current image once after layout as scaleThumbnail
	 * does, except that catalogs containing "-M" get a width 5 px narrower; before the slides
	 * exist the index error is caught and printed.
	 */
	@Override
	public void onAdLoaded(Ad arg0, AdProperties arg1) {
		AdBase.adShown = true;
		applyAdLayout();
		try {
			final ImageView c = slideViews.get(currentSlot).findViewById(R.id.qImage);
			if (c != null) {
				c.setLayoutParams(
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				ViewTreeObserver observer = c.getViewTreeObserver();
				if (observer != null) {
					try {

						observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							private boolean scaled = false;

							@Override
							public boolean onPreDraw() {
								if (!scaled) {
									try {
										// get image view width
										int imgViewWidth = c.getMeasuredWidth();
										int prevImgWidth = thumbnail.getWidth();
										// get current image scale matrix
										Matrix matrix = c.getImageMatrix();
										float[] values = new float[9];
										matrix.getValues(values);
										// get current scale x and y
										float scaleX = values[Matrix.MSCALE_X];
										float scaleY = values[Matrix.MSCALE_Y];
										// calculate translation xy
										int translateX = Math.round((imgViewWidth - prevImgWidth * scaleX) / 2.0f);
										int translateY = 0;
										// set new translation
										matrix.postTranslate(translateX, translateY);
										// For a 480 px scaled width an "-M" catalog gets 475 px.
										if (currentQuestion.getCatalog().contains("-M")) {
											c.setLayoutParams(
													new LinearLayout.LayoutParams(Math.round(prevImgWidth * scaleY) - 5,
															Math.round(thumbnail.getHeight() * scaleY)));
										} else {
											c.setLayoutParams(
													new LinearLayout.LayoutParams(Math.round(prevImgWidth * scaleY),
															Math.round(thumbnail.getHeight() * scaleY)));
										}
										// make sure we don't do this again
										scaled = true;
									} catch (Exception e) {

									}
								}
								//And at one point we must remove the listener
								c.getViewTreeObserver().removeOnPreDrawListener(this);
								return true;
							}
						});
					} catch (NullPointerException npe) {
					}
				}
			}

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

	}

	/**
	 * On the results list, leaving clears the session and then either runs the rating milestone
	 * prompts, shows an ad that finishes, or requests the in-app prompt that finishes; from the
	 * results zoom screen it returns to the list, from an image zoom it goes back, and during the
	 * test it asks to abort.
	 */
	@Override
	public void onBackPressed() {
		// go back to test
		if (mode == 2) { // is second screen
			View testResults = mainViewSwitcher.getCurrentView().findViewById(R.id.testResults);
			if (testResults != null) {
				boolean showXPromoBanner = true;
				// When the milestone is due the flag stays true, so neither the ad path nor the
				// in-app prompt runs finish from here.
				if (rateReminder.isTestMilestoneDue()) {
					// as the milestone is due, show the rate prompts
					rateReminder.checkTestMilestones();
				} else {
					showXPromoBanner = adManager.shouldShowAd();
					if (showXPromoBanner) {
						adManager.showAdOrRun(this::finish);
					}
				}
				// clear the session
				SessionManager.clearSession(appContext);
				// if no ad is shown we use in-app review
				if (!showXPromoBanner) {
					InAppReviewHelper.requestReview(this, this::finish);
				}
			} else {
				// Leaving the zoom screen is saved as screenIndex 1 so a restore reopens the list.
				mainViewSwitcher.showNext();
				screenIndex = 1;
				speechUnit.flushSpeech();
				saveSession();
			}
		} else if (mainViewSwitcher.getCurrentView().findViewById(R.id.qViewImage) != null) {
			mainViewSwitcher.showNext();
		} else {
			// During the test, back never exits without confirmation.
			showAbortConfirm();
		}
	}

	/**
	 * Sets up helpers and the 40-minute default (2400000 ms), restores state from the bundle or
	 * else from a saved session, builds the screen and listeners and finally starts TestLoadTask,
	 * whose callback completes the UI.
	 */
	@SuppressLint({"ShowToast", "ClickableViewAccessibility"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adController = new LicenceChecker(this);
		rateReminder = new RateReminder(this);
		videoDialog = new VideoDialog(this, R.style.dialog_fullscreen);
		speechUnit = new SpeechUnit(this);
		layoutSize = AdBase.getLayoutSize(this);
		// set equivalent milliseconds if new insance/oncreate
		timeLeftMillis = 2400000;
		// widthDp from these preferences decides the narrow-screen ad layouts.
		prefs = getSharedPreferences("userDetails", MODE_PRIVATE);
		// get the from bundle
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// "taExKTNO" carries the test number for a new or repeated test; restored state below
			// overrides it.
			if (extras.containsKey("taExKTNO")) {
				// set the key
				testNumber = extras.getString("taExKTNO");
				Log.d("TestActivity", "LOADING TNO FROM BUNDLE: " + testNumber);
			}
		}
		// retrieve the paused test
		TestSimulationState testState = getSimulationState();
		// check if savedInstances available
		if (savedInstanceState != null) {
			// The instance bundle takes priority over the stored session; the keys match
			// onSaveInstanceState, and the screen defaults to 0 here.
			testNumber = savedInstanceState.getString("tno");
			questions = savedInstanceState.getParcelableArrayList("questions");
			timeLeftMillis = savedInstanceState.getLong("countDownTime", 2400000);
			currentIndex = savedInstanceState.getInt("currentQuestionNo", 0);
			randomChoices = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("randoms");
			mode = savedInstanceState.getInt("mode", 1);
			screenIndex = savedInstanceState.getInt("screen", 0);
			// set restored flag
			isRestored = true;
		} else if (testState != null) {
			testNumber = testState.getTestNumber();
			// Copies are made so later changes here do not write into the restored session object.
			questions = new ArrayList<>(testState.getQuestions());
			timeLeftMillis = testState.getTimeLeftMillis();
			currentIndex = testState.getCurrentIndex();
			randomChoices = new HashMap<>(testState.getRandomChoices());
			mode = testState.getMode();
			screenIndex = testState.getScreenIndex();
			// isRestored stops the load callback from redrawing shuffle indexes and resetting the
			// current question.
			isRestored = true;
		}
		// get the database entity
		database = DatabaseHelper.getInstance(this);
		// get the preferences
		settings = new LicenceManager(this);
		// get sound manager with settings instance
		soundManager = new SettingsBinder(this, settings);
		// instantiate the ad PROMPT controller
		adManager = new InterstitialAdManager(this);
		adManager.initInterstitial();
		// dialog is not set yet
		countDownTimer = null;
		// declare the layout and add the ProgressBar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// inflate the layout inflater object
		inflater = LayoutInflater.from(this);
		// requestWindowFeature is called before setContentView, as Android requires.
		setContentView(R.layout.test_container);
		// start the ads
		AdBannerLoader.loadBanner(this, findViewById(R.id.adContainer));
		// show the progress bar
		setProgressBarVisibility(true);

		// remember the main buttons, for disabling interaction
		Button buttonCancel = findViewById(R.id.qCancelButton);
		Button buttonNext = findViewById(R.id.qNextButton);
		Button buttonVehicle = findViewById(R.id.qVehicleButton);
		// this mark ubtton is stored as current because it changes text/color
		markButton = findViewById(R.id.qMarkButton);
		// same with counter button
		counterButton = findViewById(R.id.qCounterButton);
		// this bottom flipper is for question buttons and buttons
		bottomViewSwitcher = findViewById(R.id.qViewSwitcher);
		mainViewSwitcher = findViewById(R.id.qMainViewSwitcher);
		// container for question buttons in bottom dialog for
		questionButtonsContainer = findViewById(R.id.testDialogQuestionsContainer);
		// container for class buttons in bottom dialog
		classButtonsContainer = findViewById(R.id.testDialogClassesContainer);
		// this is the view flipper
		viewAnimator = findViewById(R.id.viewAnimator1);
		// Reassigned to a different id; this second lookup is the container the class buttons go
		// into.
		classButtonsContainer = findViewById(R.id.classButtonsContainer);
		questionButtonsContainer = findViewById(R.id.testDialogQuestionsContainer);
		((TextView) findViewById(R.id.qClasses)).setText(settings.getSelectedClassesText());
		// set the click listeners (with delays) so user does not missclick
		setClickListenerDelayed(buttonCancel, v -> onCancelClicked(v));
		// deferClicks is still true here, so these listeners attach after one second.
		setClickListenerDelayed(buttonNext, v -> onNextClicked(v));
		setClickListenerDelayed(buttonVehicle, v -> onVehicleClicked(v));
		setClickListenerDelayed(counterButton, v -> onCounterClicked(v));
		// asign gesture detector
		gestureDetector = new GestureDetector(this, new SwipeListener());
		// trigger onclick after slide
		viewAnimator.setOnClickListener(null);
		// swipe listener to enable sliding of questions
		setTouchListenerDelayed(viewAnimator, (view, event) -> onTouchSwipe(view, event));
		// handle clicks on up/down bottom toogle buttons
		findViewById(R.id.qButtonUp).setOnClickListener(v -> onUpClicked(v));
		// The panel toggles attach immediately.
		findViewById(R.id.qButtonDown).setOnClickListener(v -> onDownClicked(v));
		// initialize media players for sounds
		correctSound = MediaPlayer.create(appContext, R.raw.correct);
		// MediaPlayer.create returns null when a player cannot be created, which is why every
		// start and release checks for null.
		wrongSound = MediaPlayer.create(appContext, R.raw.wrong);
		explanationSound = MediaPlayer.create(appContext, R.raw.explanation);
		difficultSound = MediaPlayer.create(appContext, R.raw.difficult);
		pageSound = MediaPlayer.create(appContext, R.raw.page);
		// initialize the thread to load question into TestActivity
		new TestLoadTask(this, isRestored, testNumber, createLoadCallback())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// when application is closed
	@Override
	public void onDestroy() {
		// Resets the global ad flag and releases the speech engine and all five players.
		super.onDestroy();
		AdBase.adShown = false;
		adController.stopChecking();
		// kill the speech engine
		speechUnit.shutdown();
		for (MediaPlayer sound : new MediaPlayer[]{correctSound, wrongSound, explanationSound, difficultSound, pageSound}) {
			if (sound != null) {
				sound.release();
			}
		}
	}

	/**
	 * Stops the timer while paused and remembers the remainder; nulling it is the signal onResume
	 * checks before restarting.
	 */
	@Override
	public void onPause() {
		// stop and fire timer only if timer is still on
		if (countDownTimer != null) {
			// stop timer firing while app is in background
			countDownTimer.cancel();
			countDownTimer = null; // we rely on this for check in onResume
			pausedTimeMillis = timeLeftMillis;
		}
		// cancel pronunciation if is speaking
		speechUnit.stop();
		// Speech stays off until navigation enables it again.
		speechUnit.setEnabled(false);
		super.onPause();
		// release sound manager
		soundManager.pause();
	}

	/**
	 * Restarts the timer only when it was stopped by onPause with more than 2 s left and the test
	 * is not in results mode; deferClicks is set again afterwards.
	 */
	@Override
	public void onResume() {
		// restart timer until test is finished
		if (countDownTimer == null && pausedTimeMillis > 2000 && mode != 2) {
			startCountdown(pausedTimeMillis);
		}
		adController.destroyChecker();
		super.onResume();
		// bind the sound manager
		soundManager.resume();
		// check if we should preload ad
		adManager.preloadAd();
		// defer click listeners again
		deferClicks = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		// These keys must match the reads at the start of onCreate.
		super.onSaveInstanceState(saveState);
		saveState.putString("tno", testNumber);
		// save the state of countdown
		saveState.putLong("countDownTime", timeLeftMillis);
		// save the current question
		saveState.putInt("currentQuestionNo", currentIndex);
		saveState.putParcelableArrayList("questions", questions);
		saveState.putSerializable("randoms", randomChoices);
		// save the current mode
		saveState.putInt("mode", mode);
		// save selected screen
		saveState.putInt("screen", screenIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// Tells the licence checker the app is being left.
		super.onStop();
		// remember to stop the ad controller
		adController.exitApp();
	}

	// warn before playing a video over mobile data
	public void confirmVideoData() {
		// Blocks the HD check while the warning is open; yes leaves it off and replays through
		// onVideoDialogYes, no turns it back on.
		VideoDialog.enabled = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		// display the alert
		builder.setMessage(R.string.cDATA_TRANSFER_VIDEO_ALERT).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.cYES, (dialog, id) -> onVideoDialogYes(dialog, id))
				.setNegativeButton(R.string.cNO, (dialog, id) -> {
					dialog.dismiss();
					VideoDialog.enabled = true;
				});
		builder.create().show();
	}

	// update ads layout when loaded via controller or whatever
	@Override
	public void onAdLoaded() {
		// Variant from the local ad listener; besides the layout it also refits the question image
		// to the space left by the ad.
		AdBase.adShown = true;
		applyAdLayout();
		// fit the image into clicable, after adds became available
		fitQuestionImage();
	}

}
