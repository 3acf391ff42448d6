/*
 * Lists questions grouped by how often they were answered wrong. Without a "mode" extra it shows a
 * menu of five category rows, each with a count from DatabaseHelper.countWithWrongCriteria. With a
 * mode it shows that category's questions. Menu rows start this same activity with the chosen
 * mode, or show a dialog when the count is zero. In list mode, ResultsLoadTask queries the rows in
 * onPreExecute, builds a MostWrongAdapter in doInBackground and hands it to setupResultsList. The
 * layout is rebuilt on every resume, so counts and rows are read again after returning from
 * another screen.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.MostWrongAdapter;
import com.jalreza.de.units.SettingsBinder;
import com.jalreza.de.units.WrongAnswerStat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows a menu of the most-wrong categories or, when a mode is given,
 * the list of questions of that category.
 */
public class MostWrongActivity extends Activity {

    /** request and result code for the question screen */
    static final int LAUNCH_QUIZ_ACTIVITY = 1234;

    /**
     * Created in onCreate and then called from onResume (destroyChecker), onStop (exitApp) and
     * onDestroy (stopChecking), so those callbacks rely on onCreate having run first.
     */
    private LicenceChecker sessionTracker;
    
    /**
     * Obtained once in onCreate; onResume uses it to inflate a fresh layout each time it runs.
     */
    private LayoutInflater inflater;
    /**
     * Paused in onPause and resumed in onResume, so each resume follows the previous pause.
     */
    private SettingsBinder lifecycleObserver;

    private DatabaseHelper database;
    
    /**
     * Read once in onCreate; null when the intent carries no extras, which leads onResume to the
     * menu branch.
     */
    private Bundle extras;

    /**
     * Set to this when the instance is built; inner listeners use it where a Context is needed.
     */
    private Context activityContext = this;
    
    /**
     * Stays -1 on the menu screen; onResume overwrites it from the "mode" extra before loadResults
     * reads it.
     */
    private Integer mode = -1;

    /**
     * Assigned only on the list screen; onResume sets it before starting the task that later fills
     * it.
     */
    private ListView resultsList;
    
    /**
     * opens the list of the given mode, or shows a message if it has no questions
     * @param activity the source activity
     * @param mode the questions mode
     * @param messageId the message id
     * @return returns the click listener
     */
    public static View.OnClickListener createModeClickListener(final Context activity, final int mode, final int messageId) {
        // The count is queried at click time, not when the listener is built, so a category that
        // became empty shows the message instead of an empty list.
        return new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (DatabaseHelper.getInstance(activity).countWithWrongCriteria(mode) > 0) {
                            Intent intent = new Intent(activity, MostWrongActivity.class);
                            // This extra is what makes onResume of the new instance take the list
                            // branch instead of the menu.
                            intent.putExtra("mode", mode);
                            activity.startActivity(intent);

                        } else {
                            // messageId is a string resource id, resolved against the given
                            // context only when the click happens.
                            showMessageDialog(activity, activity.getResources().getString(messageId));
                        }
                    }
                };
    }

    /**
     * creates the alert dialog
     * 
     * @param context context of the application
     * @param message the text of the alert dialog
     */
    public static void showMessageDialog(final Context context, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the dialog closes only through OK; an IllegalArgumentException thrown
        // by dismiss is swallowed so the click cannot crash the app.
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException exception) {
                        // just finish but don't crash
                    }
                }
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * needed for loading rows asynchronously
     */
    private static class ResultsLoadTask extends AsyncTask<String, Integer, MostWrongAdapter> {

    	/** mode of the rows */
        private int mode;
        
        /**
         * Filled by the query in onPreExecute and read in doInBackground; AsyncTask runs
         * onPreExecute first, so the rows are set before the adapter is built.
         */
        private ArrayList<WrongAnswerStat> questions;

        /** progress dialog, needed for an animation */
        ProgressDialog progressDialog;

        /** weak reference to the instance of the current activity */
        private WeakReference<MostWrongActivity> activityRef;

        /**
         * The helper passed in by loadResults, used only for the query in onPreExecute.
         */
        private DatabaseHelper database;

        /**
         * constructor, initializes execution fields
         * @param activity
         * @param mode
         * @param database
         */
        ResultsLoadTask(final MostWrongActivity activity, final int mode, 
        				final DatabaseHelper database) {
            this.mode = mode;
            // Held weakly so the pending task does not keep the activity reachable; each callback
            // calls get() to reach it.
            activityRef = new WeakReference<MostWrongActivity>(activity);
            this.database = database;
        }

        @Override
        protected MostWrongAdapter doInBackground(String... params) {
            // Only builds the adapter from the rows loaded earlier, logging the construction time
            // in milliseconds.
            long time = System.currentTimeMillis();
            MostWrongAdapter adapter =  new MostWrongAdapter(activityRef.get(), R.layout.most_wrong_item_new, questions, mode);
            long time2 = System.currentTimeMillis();
            Log.d("InsertResultsTask", "adapter construction time: " + (time2 - time));
            return adapter;
        }

        @Override
        protected void onPostExecute(MostWrongAdapter adapter) {
            long time = System.currentTimeMillis();
            // Runs on the UI thread: installs the adapter and row listener, then dismisses the
            // progress dialog unless the activity is finishing, swallowing an
            // IllegalArgumentException from dismiss.
            activityRef.get().setupResultsList(adapter, mode);
            long time2 = System.currentTimeMillis();
            Log.d("InsertResultsTask", "adapter adding time: " + (time2 - time));
            try {
                if (progressDialog != null && !activityRef.get().isFinishing()) {
                    progressDialog.dismiss();
                }
            } catch  (IllegalArgumentException e) {
                // don't crash the app in this case
            }
        }

        /**
         * shows a progress dialog and queries the rows
         */
		@Override
        protected void onPreExecute() {
            // Shows a non-cancelable, indeterminate dialog, then runs the query here, before
            // doInBackground starts, and logs its time.
            progressDialog  = new ProgressDialog(activityRef.get());
            progressDialog.setMessage("Laden");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            long time = System.currentTimeMillis();
            questions = database.getMostWrongQuestions(mode);
            long time2 = System.currentTimeMillis();
            Log.d("InsertResultsTask", "query execution time: " + (time2 - time));
        }
    }

    /**
     * provides the listener, needed for opening of the questions screen
     * for particular question
     * @param adapter result list
     * @param mode mode of the rows
     */
    private void setupResultsList(final MostWrongAdapter adapter, final int mode) {
        // Every row click sends the adapter's full id list plus the tapped position, so
        // QuestionActivity gets all questions of the category and the index to start from. "mode"
        // is fixed at 1, while the category goes in "mostWrongMode".
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(
                            final AdapterView<?> adapterView,
                            @SuppressWarnings("unused") final View view,
                            final int position,
                            @SuppressWarnings("unused") final long id) {

                        Intent questionIntent = new Intent(MostWrongActivity.this, QuestionActivity.class);
                        questionIntent.putExtra("mode", 1);
                        questionIntent.putExtra("qids", adapter.collectIds());
                        questionIntent.putExtra("mostWrongMode", mode);
                        questionIntent.putExtra("qIndex", position);
                        // Started for a result so that onActivityResult can close this list when
                        // the question screen returns LAUNCH_QUIZ_ACTIVITY.
                        startActivityForResult(questionIntent, LAUNCH_QUIZ_ACTIVITY);
                    }

                });
    }

    /**
     * calls AsyncTask, needed for async loading of the rows
     */
    public void loadResults() {
        // Creates a new task for each call because an AsyncTask instance can execute only once. It
        // captures the current mode, so onResume must set mode before calling this.
        new ResultsLoadTask(this, mode, DatabaseHelper.getInstance(this)).execute();
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must equal LAUNCH_QUIZ_ACTIVITY. Any other result leaves the list open, and
        // the next onResume reloads it.
        if (requestCode == LAUNCH_QUIZ_ACTIVITY && resultCode == LAUNCH_QUIZ_ACTIVITY) {
            finish();
        }
     }


    @Override
    /**
     * initializes the helpers and reads the intent extras
     */
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only helpers and extras are prepared here; every view is built in onResume.
        database = DatabaseHelper.getInstance(this);
 
        LicenceManager licenceManager = new LicenceManager(activityContext);
        lifecycleObserver = new SettingsBinder(this, licenceManager);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        extras = getIntent().getExtras();
        
        sessionTracker = new LicenceChecker(this);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        sessionTracker.stopChecking();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleObserver.pause();
    }

    @Override
    /**
     * shows the list of the given mode, or the menu if no mode is given
     */
    public void onResume() {
        // The tracker and observer calls run before the layout is rebuilt; super.onResume is
        // called only at the end of this method.
        sessionTracker.destroyChecker();
        lifecycleObserver.resume();

        // The extra selects the screen. For example, a menu tap for mode 3 arrives here and shows
        // the list titled with cMOSTWRONG2550.
        if (extras != null && extras.containsKey("mode")) {
            // results screen
            mode = extras.getInt("mode");
            // A new layout is inflated on every resume, replacing the previous content together
            // with its listeners.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.most_wrong_new, null);
            resultsList = layout.findViewById(R.id.listView);
            setContentView(layout);
            Button backButton = layout.findViewById(R.id.toolbarBackButton);
            ImageButton searchButton = layout.findViewById(R.id.toolbarSearchButton);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // close this screen
                    finish();
                }
            });
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   Intent searchIntent = new Intent(activityContext, SearchActivity.class);
                    startActivity(searchIntent);
                }
            });
            
            String title = null;
            // Modes 1 to 4 each have their own title. Any other value, including the 5 sent by the
            // last menu row, gets cMOSTRIGHT.
            if (mode.equals((Integer)1)) {
				title = getResources().getString(R.string.cMOSTWRONG100);
			}else if (mode.equals((Integer)2)) {
				title = getResources().getString(R.string.cMOSTWRONG50100);
			}else if (mode.equals((Integer)3)) {
				title = getResources().getString(R.string.cMOSTWRONG2550);
			}else if (mode.equals((Integer)4)) {
				title = getResources().getString(R.string.cMOSTWRONG25);
			}else {
				title = getResources().getString(R.string.cMOSTRIGHT);
			}
            TextView titleView = layout.findViewById(R.id.toolbarTitle);
            titleView.setText(title);
            // Loading starts after setContentView, so resultsList is already on screen when the
            // task delivers its adapter.
            loadResults();
        }else {
            // menu screen
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.most_wrong_menu, null);
            TextView mwc100 = layout.findViewById(R.id.mostWrong100Counter);
            TextView mwc50100 = layout.findViewById(R.id.mostWrong50100Counter);
            TextView mwc2550 = layout.findViewById(R.id.mostWrong2550Counter);
            TextView mwc25 = layout.findViewById(R.id.mostWrong25Counter);
            TextView mrc = layout.findViewById(R.id.mostRightCounter);
            // Each counter uses the same mode number, 1 to 5, that its row's click listener
            // checks, so the shown count and the click test agree.
            mwc100.setText(getString(R.string.uINT_IN_BRACKETS_SQUARE, database.countWithWrongCriteria(1)));
            mwc50100.setText(getString(R.string.uINT_IN_BRACKETS_SQUARE, database.countWithWrongCriteria(2)));
            mwc2550.setText(getString(R.string.uINT_IN_BRACKETS_SQUARE, database.countWithWrongCriteria(3)));
            mwc25.setText(getString(R.string.uINT_IN_BRACKETS_SQUARE, database.countWithWrongCriteria(4)));
            mrc.setText(getString(R.string.uINT_IN_BRACKETS_SQUARE, database.countWithWrongCriteria(5)));
            // Each row pairs its mode with the message shown when that category has no questions.
            layout.findViewById(R.id.mostWrong100).setOnClickListener(createModeClickListener(this, 1, R.string.cNO_Q_MOSTWRONG100));
            layout.findViewById(R.id.mostWrong50100).setOnClickListener(createModeClickListener(this, 2, R.string.cNO_Q_MOSTWRONG50100));
            layout.findViewById(R.id.mostWrong2550).setOnClickListener(createModeClickListener(this, 3, R.string.cNO_Q_MOSTWRONG2550));
            layout.findViewById(R.id.mostWrong25).setOnClickListener(createModeClickListener(this, 4, R.string.cNO_Q_MOSTWRONG25));
            layout.findViewById(R.id.mostRight).setOnClickListener(createModeClickListener(this, 5, R.string.cNO_Q_MOSTRIGHT));
            
            String title = getResources().getString(R.string.cMOST_WRONG);
            Button backButton = layout.findViewById(R.id.toolbarBackButton);
            ImageButton searchButton = layout.findViewById(R.id.toolbarSearchButton);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // close this screen
                    finish();
                }
            });
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   Intent searchIntent = new Intent(activityContext, SearchActivity.class);
                    startActivity(searchIntent);
                }
            });
            TextView titleView = layout.findViewById(R.id.toolbarTitle);
            titleView.setText(title);
            // Here content is set after all texts and listeners are in place, while the list
            // branch sets it before wiring the toolbar.
            setContentView(layout);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
    	super.onStop();
    	// exitApp is called after super.onStop each time this screen stops.
    	sessionTracker.exitApp();
    }

}
