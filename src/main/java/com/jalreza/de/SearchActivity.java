/*
 * Lets the user type a query, runs it through a SearchTask and lists the matches; tapping a row
 * opens QuestionActivity with the query, the ids of every listed result and the tapped position.
 * The fields query and results are the shared state: the search button, the keyboard action, the
 * saved-state handlers and onResume all read or write them. A LicenceChecker and a SettingsBinder
 * are driven from the lifecycle callbacks. Leaving the screen goes through an interstitial ad only
 * when the screen was opened from the main menu.
 */
package com.jalreza.de;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreza.de.units.AdBannerLoader;
import com.jalreza.de.units.AdBase;
import com.jalreza.de.units.InterstitialAdManager;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.SearchResultAdapter;
import com.jalreza.de.units.SearchTask;
import com.jalreza.de.units.SettingsBinder;
import com.jalreza.de.units.SingleSearchResult;

import java.util.ArrayList;

public class SearchActivity extends Activity {
    /**
     * Current search text; empty until it is set from the launch extras, a restored state or the
     * search field.
     */
    String query = "";
    private Context context = this;
    private EditText searchField;
    private ListView resultsList;
    /**
     * Results last shown; the click handlers build the id list from it, so it must match the rows
     * the adapter displays. It becomes null after a restore whose bundle lacks the "data" entry.
     */
    ArrayList<SingleSearchResult> results = new ArrayList<>();
    private LicenceChecker lifecycle;
    private SettingsBinder tracker;
    private InterstitialAdManager adManager;
    /**
     * True only when the launching intent carried both a search string and is_from_main_menu set
     * to true; then back navigation may show an interstitial before finishing.
     */
    private boolean fromMainMenu;

    /**
     * Maps each result to its index field in list order, so a tapped row's position is also the
     * position of its id here. Results with indexes 7, 12 and 30 give [7, 12, 30]; a null list
     * gives null rather than an empty list.
     */
    private ArrayList<Integer> getResultIds() {
        if (results == null)
            return null;
        ArrayList<Integer> res = new ArrayList<>();
        for (SingleSearchResult item : results) {
            res.add(item.index);
        }
        return res;
    }

    /**
     * Replaces the stored results and the list adapter together, so getResultIds reads the list
     * handed in alongside the adapter. The click listener is attached again on each call.
     */
    public void showResults(SearchResultAdapter adapter, ArrayList<SingleSearchResult> results) {
        this.results = results;
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // QuestionActivity receives the whole id list plus the tapped position
                        // rather than one id: tapping the second row of [7, 12, 30] sends qids [7,
                        // 12, 30] and qIndex 1.
                        Intent intent = new Intent(SearchActivity.this, QuestionActivity.class);
                        intent.putExtra("searchString", query);
                        intent.putIntegerArrayListExtra("qids", getResultIds());
                        intent.putExtra("qIndex", position);
                        SearchActivity.this.startActivity(intent);
                    }
                }
        );

    }

    /**
     * Searches with the query field, not the text box, so callers must copy the box's text into
     * query first, as both search triggers do. The task is started without waiting for its result.
     */
    public void runSearch() {
        // hide software keyboard
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        SearchTask task = new SearchTask(this);
        task.execute(query);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar back button: an ad may come first only for screens opened from
        // the main menu, and finish then runs from the callback handed to showAdOrRun.
        if (fromMainMenu){
            adManager.showAdOrRun(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first so that onResume, onStop and onDestroy can always call it.
        lifecycle = new LicenceChecker(this);
        setContentView(R.layout.search_results);

        if (AdBase.adsEnabled(context))
            AdBannerLoader.loadBanner(this, findViewById(R.id.adContainer));

        LicenceManager user = new LicenceManager(context);
        tracker = new SettingsBinder(this, user);

        Bundle extras = getIntent().getExtras();

        adManager = new InterstitialAdManager(this);
        adManager.initInterstitial();
        // The extras are read only when searchString is present; an intent with is_from_main_menu
        // alone leaves this false and query empty.
        fromMainMenu = false;
        if (extras != null && extras.containsKey("searchString")) {
            query = extras.getString("searchString");
            fromMainMenu = extras.getBoolean("is_from_main_menu", false);
        }
        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(R.string.searchLabel);
        // The toolbar search button is hidden but still takes its space, since this screen has its
        // own search field.
        findViewById(R.id.toolbarSearchButton).setVisibility(View.INVISIBLE);
        Button backButton = findViewById(R.id.toolbarBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromMainMenu){
                    adManager.showAdOrRun(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        });
        resultsList = findViewById(R.id.listView);
        View emptyView = findViewById(R.id.noResults);
        // The ListView shows this view in place of the list while the adapter has no rows.
        resultsList.setEmptyView(emptyView);

        searchField = findViewById(R.id.editSearch);
        Button startSearchButton = findViewById(R.id.searchButton);
        startSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                query = searchField.getText().toString();
                runSearch();
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a search; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    query = searchField.getText().toString();
                    runSearch();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycle.stopChecking();
    }

    @Override
    public void onPause() {
        super.onPause();
        tracker.pause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Rebuilds the adapter from the saved results instead of searching again; the restored
        // query is put back into the search field by onResume, which runs after this callback.
        results = savedState.getParcelableArrayList("data");
        SearchResultAdapter adapter = new SearchResultAdapter(context, R.layout.search_results_row, results);
        query = savedState.getString("query");
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        Intent intent = new Intent(SearchActivity.this, QuestionActivity.class);
                        intent.putExtra("searchString", query);
                        intent.putIntegerArrayListExtra("qids", getResultIds());
                        intent.putExtra("qIndex", position);
                        SearchActivity.this.startActivity(intent);
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with exitApp in onStop, and tracker.resume pairs with pause in onPause.
        lifecycle.destroyChecker();
        tracker.resume();
        // Puts query back into the box on every return to the foreground, whether it came from
        // extras, saved state or the last search.
        searchField.setText(query);
        adManager.preloadAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        // Saves the results and query so onRestoreInstanceState can rebuild the list without
        // running the search again.
        savedState.putParcelableArrayList("data", results);
        savedState.putString("query", query);
        super.onSaveInstanceState(savedState);
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycle.exitApp();
    }
}
