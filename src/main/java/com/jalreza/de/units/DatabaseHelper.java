/*
 * Manages one SQLite database, reached through getInstance, that holds question-bank tables
 * (ZQUESTION, ZCLASS, ZTEST, ZTHEORIE) taken from a database file bundled in the assets, next to
 * ZQUESTIONSTATS and ZTESTSTATS, which hold the user's answers and test results. When no database
 * file exists, createDatabase copies the chosen asset straight over it. A test-set switch or a
 * version upgrade copies the asset into a temporary file and attaches it as testsetdb. Each stats
 * row is then moved to the id of the question with the same catalog number, and the content tables
 * are replaced inside one transaction. That work runs on AsyncTasks: callers block on a
 * SignalLatch or an object monitor, while the DBINITIALIZED preference and the updating flag
 * report progress. Count and list methods share three SQL builders (buildTypeFilter,
 * buildChapterFilter, getModeWhereClause) and read stats through a LEFT JOIN, so questions never
 * answered carry NULL stats columns.
 */
package com.jalreza.de.units;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.jalreza.de.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Only one instance is kept per process; the constructor is private and getInstance hands out the
 * shared object, swapping in the caller's context on every call.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Maps class short names to the numeric ids stored inside ZQUESTION.ZTYPE; mapClassNamesToIds
     * looks names up here, and a name that is not a key yields null.
     */
    private Map <String,Integer> classIds = new HashMap<>();
    /**
     * Used both as the SQLiteOpenHelper database name and as the file name joined to
     * getDatabaseDirectory, so databaseExists and the asset copy refer to the same file the helper
     * opens.
     */
    private static final String DATABASE_NAME = "FS3";
    /**
     * Directory with a trailing separator, recomputed by getDatabaseDirectory in several methods
     * just before it is used, so it never has to be set in a fixed order.
     */
    private String databasePath;
    /**
     * Set to true the first time onUpgrade runs a switch and not reset in this class, so any later
     * onUpgrade call on the same instance skips the upgrade.
     */
    private boolean upgrading = false;
    /**
     * When true, the AsyncTasks build no progress dialogs and onProgressUpdate leaves the dialog
     * alone; set through setSilent.
     */
    private boolean silent = false;
    /**
     * True from the start of updateDatabase until replaceTestSetData finishes; closeDatabase reads
     * it so the connection is not closed under a running update.
     */
    private boolean updating =false;
    /**
     * Set to false by createDatabase before it starts an asset copy and back to true only when
     * that copy task finishes without an IOException.
     */
    public boolean copyFinished =true;
    private static DatabaseHelper instance;
    /**
     * LicenceManager over the current context; many methods rebuild it so they read the latest
     * stored test-set number, set name and active classes.
     */
    LicenceManager settings;


    private Context context;

    /**
     * The version passed to super is the target that SQLiteOpenHelper compares with the file's
     * user_version to decide whether onUpgrade runs; createDatabase passes the same number when it
     * forces an upgrade.
     */
    private DatabaseHelper(Context ctx) {

        super(ctx, DATABASE_NAME, null, 5210);

        this.context = ctx;

        DebugLog.logWarning("DatabaseHelper", "__construct");

        // Fills classIds once per instance; the numbers here must agree with the ids written into
        // ZQUESTION.ZTYPE, because buildTypeFilter matches on them as text.
        this.classIds.put("A",1);
        this.classIds.put("A1",2);
        this.classIds.put("B",3);
        this.classIds.put("C",4);
        this.classIds.put("C1",5);
        this.classIds.put("CE",6);
        this.classIds.put("D",7);
        this.classIds.put("D1",8);
        this.classIds.put("A2",9);
        this.classIds.put("L",10);
        this.classIds.put("AM",11);
        this.classIds.put("T",12);
        this.classIds.put("Mofa",13);

        settings = new LicenceManager(context);

    }

    /**
     * Runs the test-set switch through two AsyncTasks. executeOnExecutor calls onPreExecute on the
     * calling thread, so copyStatsTask (which runs updateDatabase) is queued before upgradeTask's
     * doInBackground. That doInBackground signals the latch and sets the initialized flag without
     * waiting for copyStatsTask. A caller blocked in awaitSignal can therefore resume while
     * updateDatabase is still running on the pool.
     */
    private void upgradeDatabaseAsync(final SQLiteDatabase db, final Integer testSetNo, final boolean showDialog, final SignalLatch latch) {

        // Outer task: its onPreExecute shows the main dialog, clears the initialized flag and
        // starts copyStatsTask, while its doInBackground only releases the waiting caller.
        class upgradeTask extends AsyncTask<String, Integer, String> {
            private ProgressDialog pbarDialog;

            @Override
            protected String doInBackground(String... arg0) {

                DebugLog.logWarning("copyDataBaseSql", "upgradeDatabase: doinbackground started");

                // latch may be null. changeTestSet and onUpgrade block until this signal.
                if (latch != null) {
                    DebugLog.logWarning("copyDataBaseSql", "upgradeDatabase: notifying lock");
                    latch.signal();
                }

                DebugLog.logWarning("copyDataBaseSql", "upgradeDatabase: upgrade done");
                setDatabaseInitialized(context, true);

                return null;
            }

            @Override
            protected void onPostExecute(final String result) {
                DebugLog.logWarning("copyDataBaseSql", "onPostExecute");
                // The dialog is dismissed only when it was requested; dismissing a dialog whose
                // window is already gone raises IllegalArgumentException, which is caught and
                // printed.
                if (showDialog) {
                    try {
                        if (pbarDialog != null) {
                            pbarDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                DebugLog.logWarning("copyDataBaseSql", "copyDatabaseSql: update");

                // pbarDialog exists only when silent was false in onPreExecute, so silent is
                // tested again before touching it.
                if (!silent) {
                    pbarDialog.setProgress(values[0]);
                }
            }

            @Override
            protected void onPreExecute() {
                DebugLog.logWarning("copyDataBaseSql", "onpreexecute started, context: " + context);

                // Both dialogs are built on the calling thread here, since onPreExecute runs there
                // and not on the pool.
                if (!silent) {
                    pbarDialog = new ProgressDialog(context);
                    pbarDialog.setProgressStyle(0);
                    pbarDialog.setMessage(context.getResources().getString(R.string.copyingDatabase));
                    pbarDialog.setCancelable(false);

                    if (showDialog) {
                        pbarDialog.show();
                        DebugLog.logWarning("copyDataBaseSql", "show spinner pbarDialog: " + pbarDialog);
                    }
                }

                // Cleared before the update starts, so isDatabaseInitialized reads false until
                // doInBackground sets it true again.
                setDatabaseInitialized(context,false);
                DebugLog.logWarning("copyDataBaseSql", "updating data");

                // Carries the actual data work: updateDatabase runs on a pool thread with the
                // database handed over as the task argument. Its own dialog is shown whenever
                // silent is false, whatever showDialog says.
                class copyStatsTask extends AsyncTask <SQLiteDatabase, Void, Void> {
                    private ProgressDialog pbarDialog;

                    @Override
                    protected Void doInBackground(SQLiteDatabase... args) {
                        DebugLog.logWarning("temptask", "upgradeTask: doInBackground");
                        final SQLiteDatabase db = args[0];
                        DebugLog.logWarning("temptask", "upgradeTask: db=" + db);
                        updateDatabase(db, context, testSetNo);
                        DebugLog.logWarning("temptask", "upgradeTask: db updated");
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        DebugLog.logWarning("temptask", "upgradeTask: onPostExecute");
                        try {
                            if (pbarDialog != null) {
                                pbarDialog.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        DebugLog.logWarning("temptask", "upgradeTask: Done");
                    }

                    @Override
                    protected void onPreExecute() {
                        if (!silent) {
                            pbarDialog = new ProgressDialog(context);
                            pbarDialog.setProgressStyle(0);
                            pbarDialog.setMessage("Statistik kopieren");
                            pbarDialog.setCancelable(false);
                            pbarDialog.show();
                        }
                    }
                }

                // THREAD_POOL_EXECUTOR lets this task and upgradeTask run at the same time; on the
                // serial executor this task would have to wait until upgradeTask had finished.
                new copyStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  db);

                DebugLog.logWarning("copyDataBaseSql", "upgradeDatabase: continue");
                DebugLog.logWarning("copyDataBaseSql", "upgradeDatabase: onpreexecute finished");
            }
        }

        // The single-space argument is never read by doInBackground.
        new upgradeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, " ");
    }

    /**
     * field is joined into the SQL as a column name, so it must be a real ZQUESTIONSTATS column. A
     * missing row, or a NULL value (which the WHERE removes), gives 0; with ZRIGHTCOUNT 4 stored
     * for the question it returns 4.
     */
    private Integer getStatInt(Integer qid, String field) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + field + " FROM ZQUESTIONSTATS WHERE " + field + " IS NOT NULL  AND ZQUESTION = " + qid, new String[]{});

        Integer count = 0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            count = c.getInt(0);
        } else {
            count = 0;
        }

        c.close();
        return count;
    }

    /**
     * Derives the databases directory from the files directory by text replacement: a path ending
     * in /files becomes the sibling path ending in /databases/. String.replace acts on every
     * occurrence of the substring.
     */
    private String getDatabaseDirectory() {
        return context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
    }

    /**
     * Before the first instance is built, the database file is opened directly and a user_version
     * of 0 is raised to 1. SQLiteOpenHelper then sees an existing database and calls onUpgrade
     * instead of onCreate. A missing or unreadable file throws inside the try, which is printed
     * and ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        DebugLog.logWarning("DatabaseHelper", "getting instance");

        if (instance == null) {
            try {

                SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                if (db.getVersion() == 0) {
                    db.execSQL("PRAGMA user_version = 1");
                }
                db.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            instance = new DatabaseHelper(context);
        }

        // ensure that the newest context is used
        instance.setContext(context);

        // Every caller gets the same object, now bound to its own context and a fresh
        // LicenceManager via setContext.
        return instance;
    }

    /**
     * Creates the all-zero stats row that recordRightAnswer, recordWrongAnswer and
     * toggleDifficulty then update in place; it also counts the question as done for RateReminder.
     * Callers check hasStats first, so each question gets one row this way.
     */
    private void insertDefaultStats(Integer qid) {
        RateReminder.incrementQuestionsDone(context);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("ZQUESTION", qid);
        values.put("ZDIFFICULT", 0);
        values.put("ZRIGHTCOUNT", 0);
        values.put("ZWRONGCOUNT", 0);
        values.put("ZLASTRESULT", 0);

        db.insert("ZQUESTIONSTATS", null, values);
    }

    /**
     * Returns SQL for the error-rate bands. 100*wrong/(wrong+right) is integer division in SQLite:
     * wrong 3, right 2 gives 300/5 = 60, so mode 2 (50 to 99). Wrong 1, right 3 gives 25, mode 3.
     * Wrong 1, right 4 gives 20, mode 4. With both counts 0 SQLite divides by zero, yields NULL,
     * and the row matches no band. Modes 1, 5 and 11 test the counts directly, and any other mode
     * throws.
     */
    private String getModeWhereClause(int mode) {
        switch (mode) {
            case 1:
                return " ZQUESTIONSTATS.ZRIGHTCOUNT = 0 AND ZQUESTIONSTATS.ZWRONGCOUNT > 0 ";

            case 2:
                return " ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) >= 50 "
                        + " AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 100 ";

            case 3:
                return " ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) >= 25 "
                        + " AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 50 ";

            case 4:
                return " ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) > 0 "
                        + " AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 25 ";

            case 11:
                return "  ZQUESTIONSTATS.ZWRONGCOUNT = 0  AND ZQUESTIONSTATS.ZRIGHTCOUNT > 0  AND ZQUESTIONSTATS.ZRIGHTCOUNT < 3 ";

            case 5:
                return "  ZQUESTIONSTATS.ZWRONGCOUNT = 0 AND " +
                        " ZQUESTIONSTATS.ZRIGHTCOUNT > 0 ";
            default:
                throw new IllegalArgumentException("Mode must be one of modes defined in MostWrongActivity");
        }
    }

    /**
     * Needs testsetdb to be attached. Returns {ZID, ZUPDATED} of the first row in the new set with
     * this catalog number, or {0, 0} when there is none; updateQuestionStats treats an id of 0 as
     * not found.
     */
    private int[] getQuestionIdAndUpdated(SQLiteDatabase db, String catalogName) {
        Cursor q_updatedDestinationDBc = db.rawQuery("SELECT ZID,ZUPDATED FROM testsetdb.ZQUESTION WHERE ZFRAGENKATALOG = '" + catalogName + "'", new String[]{});
        q_updatedDestinationDBc.moveToFirst();

        int id = 0;
        int upd = 0;

        if (q_updatedDestinationDBc.getCount() > 0) {
            id = q_updatedDestinationDBc.getInt(0);
            upd = q_updatedDestinationDBc.getInt(1);
        }
        q_updatedDestinationDBc.close();

        int[] res = new int[]{id, upd};

        return res;
    }

    /**
     * ZTYPE holds class ids wrapped in commas, so each id is matched with a LIKE pattern. For [3,
     * 12] the result is " (ZQUESTION.ZTYPE LIKE '%,3,%'  OR ZQUESTION.ZTYPE LIKE '%,12,%' ) ". An
     * empty list gives an empty string.
     */
    private String buildTypeFilter(ArrayList<Integer> activeTypes) {
        String typeFilter = "";
        if (activeTypes.size() > 0) {
            StringBuilder typeFilterBuilder = new StringBuilder();
            typeFilterBuilder.append(" (ZQUESTION.ZTYPE LIKE '%,").append(activeTypes.get(0)).append(",%' ");

            for (int i = 1; i < activeTypes.size(); i++) {

                typeFilterBuilder.append(" OR ZQUESTION.ZTYPE LIKE '%,").append(activeTypes.get(i)).append(",%' ");
            }

            typeFilterBuilder.append(") ");

            typeFilter = typeFilterBuilder.toString();
        }
        return typeFilter;
    }

    /**
     * Needs testsetdb to be attached. For each stats table only the number of columns in main and
     * in the new set is compared. When they differ, the main table is rebuilt with the new set's
     * columns; the renamed old table is dropped, so its rows are lost.
     */
    private void checkDatabaseStructure(final SQLiteDatabase db) {

        DebugLog.logWarning("DatabaseHelper", "checking db structure");

        String tableNames[] = {"ZTESTSTATS", "ZQUESTIONSTATS"};

        for (int i = 0; i < tableNames.length; i++) {

            String tn = tableNames[i];

            Cursor localDbC_ = db.rawQuery("SELECT * FROM main." + tn + " LIMIT 1", new String[]{});
            int localDB_colCount= localDbC_.getColumnCount();
            localDbC_.close();

            Cursor externalDbC_ = db.rawQuery("SELECT * FROM testsetdb." + tn + " LIMIT 1", new String[]{});
            int externalDB_colCount= externalDbC_.getColumnCount();
            externalDbC_.close();

            if (localDB_colCount != externalDB_colCount) {

                DebugLog.logWarning("DatabaseHelper", "table '" + tn + "' structure not match: [" + localDB_colCount + ", " + externalDB_colCount + "]");

                db.execSQL("ALTER TABLE main." +  tn + " RENAME TO " + tn + "_old" );
                // CREATE TABLE ... AS SELECT with WHERE 1=0 copies the column list of the new
                // set's table without any rows.
                db.execSQL("CREATE TABLE main." + tn + " AS SELECT * FROM testsetdb." + tn + " WHERE 1=0" );

                db.execSQL("DROP TABLE main." + tn + "_old" );
            }
        }

        DebugLog.logWarning("DatabaseHelper", "db structure checked");
    }

    /**
     * Keeps the input order; each name not in classIds adds a null element.
     */
    private ArrayList<Integer> mapClassNamesToIds(ArrayList<String> activeClassNames) {
        ArrayList<Integer> typeFilterArray = new ArrayList<Integer>();

        for (String activeClassName : activeClassNames)
        {
            typeFilterArray.add(classIds.get(activeClassName));
        }

        return typeFilterArray;
    }

    /**
     * Works in two modes. With a null lock it writes the main database file and moves the
     * initialized flag from false to true. With a lock it writes outPath and wakes the thread
     * waiting on the lock. The callback runs on the main thread in onPostExecute, whether the copy
     * succeeded or not.
     */
    private void copyDatabaseFromAssets(final String assetFile, final String outPath, final Object lock, final CompletionCallback callback) throws IOException {

        class copyDatabaseTask extends AsyncTask<String, Integer, String> {

            @Override
            protected void onProgressUpdate(final Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {

                DebugLog.logWarning("DatabaseHelper", "copyDataBaseonPreExecute started");

                // Only a copy over the main file marks the database as uninitialized; a temp copy
                // for a test-set switch leaves the flag to upgradeDatabaseAsync.
                if (lock == null) {
                    setDatabaseInitialized(context,false);
                }

                DebugLog.logWarning("DatabaseHelper", "onpreexecute finished");
            }

            @Override
            protected String doInBackground(String... arg0) {
                DebugLog.logWarning("DatabaseHelper", "copyDataBasedoinbackground started");

                try {
                             DebugLog.logWarning("DatabaseHelper", "copyDataBasetry started " + assetFile + " ");

                    InputStream myInput = context.getAssets().open(assetFile);
                    DebugLog.logWarning("DatabaseHelper", "input stream: " + assetFile);

                    // Also updates the shared databasePath as a side effect.
                    databasePath = getDatabaseDirectory();
                    String tempDbFilePath = databasePath + DATABASE_NAME;

                    // A non-null outPath, such as the FS_tmp path used by copyTestSetDatabase,
                    // replaces the main file as the copy target.
                    if (outPath != null) {
                        tempDbFilePath = outPath;
                    }

                    DebugLog.logWarning("DatabaseHelper", "out stream: " + tempDbFilePath);

                    OutputStream myOutput = new FileOutputStream(tempDbFilePath);

                    byte[] buffer = new byte[4096];

                    DebugLog.logInfo("DatabaseHelper", "copyDataBasecopying...");

                    int length;
                    // read returns -1 at end of stream; the loop also stops on a read of 0 bytes.
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }

                    // Without a lock the flag turns true after the bytes are written; with a lock
                    // the waiter in copyTestSetDatabase is released here.
                    if (lock == null) {
                        setDatabaseInitialized(context,true);
                    } else {
                        DebugLog.logWarning("DatabaseHelper", "copyDataBasenotifying lock");
                        synchronized (lock) {
                            lock.notify();
                        }
                    }

                    myOutput.flush();
                    myOutput.close();
                    myInput.close();

                    // Reached only when no IOException occurred, so a failed copy leaves
                    // copyFinished as it was.
                    copyFinished = true;
                } catch (IOException e) {

                    DebugLog.logWarning("DatabaseHelper", "copyDataBaseERROR inside copy database");
                    e.printStackTrace();
                    // The waiter in copyTestSetDatabase is released after a failed copy too.
                    if (lock != null) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                }
                return null;
            }

            /**
             * Runs on the main thread after doInBackground; updateDatabase passes its callback
             * here to run replaceTestSetData once the main file has been rewritten.
             */
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (callback != null) {
                    callback.onComplete();
                }

            }
        }

        new copyDatabaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Blocks the calling thread until the copy task writes the asset into FS_tmp and notifies the
     * lock. It is called from replaceTestSetData, either on copyStatsTask's pool thread or inside
     * the completion callback.
     */
    private void copyTestSetDatabase(int testSetNo) {
        databasePath = getDatabaseDirectory();

        // The asset name follows the test-set number: testSetNo 22 gives "FS22.mp3".
        String dbToCopyInAssets = "FS" + testSetNo + ".mp3";
        // replaceTestSetData attaches the same file through context.getDatabasePath("FS_tmp"), so
        // both paths must point at this name in the databases directory.
        String tempDbFilePath = databasePath + "FS_tmp";

        final Object lock = new Object();
        // Clears an earlier temp copy before the new one is written.
        context.deleteDatabase(tempDbFilePath);

        // The lock is held from before the copy starts until wait releases it, so the copy task's
        // notify can't come before the wait.
        synchronized (lock) {
            try {
                copyDatabaseFromAssets(dbToCopyInAssets, tempDbFilePath, lock, null);
            } catch (IOException e) {
                DebugLog.logWarning("DatabaseHelper", "ERROR copyDataBase");
                e.printStackTrace();
            }

            DebugLog.logWarning("DatabaseHelper", "waiting for copy database");
            // wait for the database to be copied
            while (true) {
                // An interrupt does not end the wait; the loop waits again and leaves only after a
                // normal return from wait.
                try {
                    lock.wait();
                    break;
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Reads the DBINITIALIZED flag that setDatabaseInitialized writes; it is false when never set.
     */
    public static boolean isDatabaseInitialized(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences("userDetails", Context.MODE_PRIVATE);

        return preferences.getBoolean("DBINITIALIZED", false);
    }

    /**
     * Runs on the main database before its question table is replaced. For each question flagged
     * with ZUPDATED > 0 it deletes cached media files in external storage, then resets the flag on
     * that row.
     */
    private void deleteMediaFiles(final SQLiteDatabase db) {

        Cursor mediaCursor = db.rawQuery("SELECT ZID,ZFRAGENKATALOG FROM ZQUESTION WHERE ZUPDATED > 0 ", new String[]{});
        mediaCursor.moveToFirst();

        while (!mediaCursor.isAfterLast()) {

            // Every media name is the md5 of the catalog number with "-" and "." turned into "_":
            // catalog "1.2.3-4" gives md5("1_2_3_4") plus ".mp4", "_anfang.jpg", "_ende.jpg" or
            // ".jpg".
            String fk = mediaCursor.getString(1);

            //delete video
            String filename = AppUtils.md5(fk.replace("-", "_").replace(".", "_")) + ".mp4";

            // Results of delete are not checked and exceptions are swallowed, so a missing file or
            // folder does not stop the loop over the other questions.
            try {

                //WVGA
                File fn = new File(context.getExternalFilesDir(null) + "/video/WVGA/" + filename);
                boolean deleted = fn.delete();

                //HD
                fn = new File(context.getExternalFilesDir(null) + "/video/HD/" + filename);
                deleted = fn.delete();
            } catch (Exception e) {

            }

            //delete gfx
            String filename_anfang = AppUtils.md5(fk.replace("-", "_").replace(".", "_")) + "_anfang.jpg";
            String filename_ende= AppUtils.md5(fk.replace("-", "_").replace(".", "_")) + "_ende.jpg";

            try {

                File fn = new File(context.getExternalFilesDir(null) + "/gfx/large/" + filename_anfang);
                boolean deleted = fn.delete();

                fn = new File(context.getExternalFilesDir(null) + "/gfx/large/" + filename_ende);
                deleted = fn.delete();

            } catch (Exception e) {

            }

            //delete image
            filename = AppUtils.md5(fk.replace("-", "_").replace(".", "_")) + ".jpg";
            try {

                File fn = new File(context.getExternalFilesDir(null) + "/gfx/large/" + filename);
                boolean deleted = fn.delete();

            } catch (Exception e) {

            }

            // Resets ZUPDATED row by row while the cursor is still open on the same table.
            db.execSQL("UPDATE ZQUESTION SET ZUPDATED = 0 WHERE ZID = " + mediaCursor.getInt(0));

            mediaCursor.moveToNext();
        }

        mediaCursor.close();

    }

    /**
     * Returns null for theory 0 or less, so callers add no chapter clause. Without the
     * restriction, the tens and units digits become a catalog prefix: theory 23 gives
     * ZFRAGENKATALOG LIKE '2.3%', and 105 gives '10.5%'. With the restriction, it matches the
     * number inside the comma-wrapped ZTHEORIETHEMA list: theory 23 gives LIKE '%,23,%'.
     */
    private String buildChapterFilter(int theory, boolean applyRestrictionOnChapter) {

        String chapter = null;

        if (theory > 0 && !applyRestrictionOnChapter) {
            String first_number = theory / 10 + "";
            String last_number = theory % 10 + "";

            chapter = " ZQUESTION.ZFRAGENKATALOG LIKE '" + first_number + "." + last_number + "%' ";
        } else if (theory > 0) {
            chapter = " ZTHEORIETHEMA LIKE '%," + String.valueOf(theory) + ",%' ";
        }

        return chapter;
    }

    /**
     * Stats are moved first, while the main question table still holds the old rows that
     * deleteMediaFiles reads; replaceTestSetData replaces that table afterwards.
     */
    private void updateStatsAndFiles(final SQLiteDatabase db, Cursor c) {
        updateQuestionStats(db, c);
        deleteMediaFiles(db);
    }

    /**
     * Reports whether any ZQUESTIONSTATS row exists for qid; the record and toggle methods use it
     * to decide whether a default row must be inserted first.
     */
    private Boolean hasStats(Integer qid) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT ZQUESTION FROM ZQUESTIONSTATS WHERE ZQUESTION = " + qid, new String[]{});
        c.moveToFirst();
        if (c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * apply writes in the background, but the SharedPreferences object returns the new value right
     * away, so isDatabaseInitialized in the same process sees it at once.
     */
    static void setDatabaseInitialized(Context context, boolean isInitialized) {

        SharedPreferences preferences = context
                .getSharedPreferences("userDetails", Context.MODE_PRIVATE);

        preferences.edit().putBoolean("DBINITIALIZED", isInitialized).apply();
    }

    /**
     * Null or empty class lists return 0 before any SQL is built. The LEFT JOIN keeps questions
     * that have no stats row, so clauses on ZQUESTIONSTATS columns see NULL for them and leave
     * them out. whereExtra and the chapter filter are joined with AND; theory 0 adds no chapter
     * clause.
     */
    private int countQuestions(int theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter, String whereExtra) {

        if (activeClassNames == null) {

            return 0;
        } else if (activeClassNames.size() == 0) {

            return 0;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        // setName is placed inside quotes in the SQL text, and buildTypeFilter always receives a
        // non-empty list here.
        String q_count = "SELECT COUNT(ZID) FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION  WHERE ZQUESTION.ZSETNAME = '" + setName + "' AND "
                + buildTypeFilter(mapClassNamesToIds(activeClassNames));

        if (whereExtra != null && whereExtra.length() > 0) {
            q_count += " AND " + whereExtra;
        }

        String chapter = buildChapterFilter(theory, applyRestrictionOnChapter);
        if (chapter != null) {
            q_count += " AND " + chapter;
        }

        Cursor c = db.rawQuery(q_count, new String[]{});
        c.moveToFirst();

        // COUNT always returns one row, so moveToFirst succeeds even when nothing matches.
        int count = c.getInt(0);

        c.close();

        return count;
    }

    /**
     * Column order in this query is fixed: updateQuestionStats reads question id, right, wrong,
     * difficult, last result and catalog by index 0 to 5. If the read fails even on the writable
     * handle, the asset for the stored test set is copied over the main file, and the callback
     * then runs replaceTestSetData with no stats cursor.
     */
    private void updateDatabase(final SQLiteDatabase originalDb, final Context context, final int testSetNo) {

        // Reset only at the end of replaceTestSetData, so in the copy branch it stays true until
        // the completion callback has run.
        updating = true;

        ErrorBuffer errorBuffer = new ErrorBuffer("DatabaseHelper");
        DebugLog.logWarning("DatabaseHelper", "updateDatabase");
        SQLiteDatabase db = originalDb;

        DebugLog.logWarning("DatabaseHelper", "reading stats");

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT ZQUESTIONSTATS.ZQUESTION, ZQUESTIONSTATS.ZRIGHTCOUNT, ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTIONSTATS.ZDIFFICULT, ZQUESTIONSTATS.ZLASTRESULT, ZQUESTION.ZFRAGENKATALOG FROM ZQUESTIONSTATS LEFT JOIN ZQUESTION ON ZQUESTIONSTATS.ZQUESTION = ZQUESTION.ZID", new String[]{});

        } catch (final SQLiteException e) {
            DebugLog.logWarning("DatabaseHelper", "ERROR qstats");
            e.printStackTrace();
        }

        // A failed first query is retried once through getWritableDatabase, and the second failure
        // is reported to errorBuffer.
        if (c == null) {

            db = getWritableDatabase();

            try {

                c = db.rawQuery("SELECT ZQUESTIONSTATS.ZQUESTION, ZQUESTIONSTATS.ZRIGHTCOUNT, ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTIONSTATS.ZDIFFICULT, ZQUESTIONSTATS.ZLASTRESULT, ZQUESTION.ZFRAGENKATALOG FROM ZQUESTIONSTATS LEFT JOIN ZQUESTION ON ZQUESTIONSTATS.ZQUESTION = ZQUESTION.ZID", new String[]{});

            } catch (final SQLiteException e) {
                DebugLog.logWarning("DatabaseHelper", "qStats error after getting writable database");
                e.printStackTrace();
                errorBuffer.report("updateDatabase()", "error while getting stats, second error");
            }
        }

        if (c == null) {

            try {
                DebugLog.logWarning("DatabaseHelper", "starting copyDataBase");

                final SQLiteDatabase targetDb = db;
                // The asset number comes from the stored settings here, while replaceTestSetData
                // in the callback receives the testSetNo argument.
                copyDatabaseFromAssets("FS" + settings.getTestSetNo() + ".mp3", null, null, new CompletionCallback() {
                    @Override
                    public void onComplete() {
                              replaceTestSetData(targetDb, context, testSetNo, null);
                    }
                });

                DebugLog.logWarning("DatabaseHelper", "after copyDataBase");
            } catch (final IOException e) {
                errorBuffer.report("updateDatabase()", "copying database failed, database unavailable");
                throw new RuntimeException("Failed to copy database: Error '" + e.getMessage() + "'");
            }
        }
        else
        {
            // Reports collected so far are sent only on this branch, where a stats cursor exists.
            errorBuffer.sendAll();
            replaceTestSetData(db, context, testSetNo, c);
        }
    }

    /**
     * c may be null, and then the stats are not moved. Order matters: copy the new set to FS_tmp,
     * close any open transaction, attach, align the stats tables, then move the stats and swap the
     * content tables in one transaction, commit, detach, and reopen a transaction if one was open.
     */
    private void replaceTestSetData(SQLiteDatabase db, Context context, int testSetNo, Cursor c) {

        DebugLog.logWarning("DatabaseHelper", "copying testset db");

        final String tempDbFilePath = context.getDatabasePath("FS_tmp").toString();
        DebugLog.logWarning("DatabaseHelper", "tempDbFilePath=" + tempDbFilePath);

       // Returns only after the copy task has signalled, so FS_tmp is in place before it is
       // attached.
       copyTestSetDatabase(testSetNo);

        // SQLite refuses ATTACH inside a transaction, and SQLiteOpenHelper runs onUpgrade inside
        // one. Any open transaction is therefore committed here and reopened after DETACH, so the
        // caller's endTransaction still has one to end.
        boolean trstarted = db.inTransaction();

        if (trstarted) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // The file path is passed as a bound argument rather than written into the SQL text.
        db.execSQL("ATTACH DATABASE ? AS testsetdb", new String[]{tempDbFilePath});

        // Runs before the stats rows are moved, so they are remapped into tables whose column
        // count matches the new set.
        checkDatabaseStructure(db);

        // Outer transaction; updateQuestionStats opens a nested one inside it, and only this
        // commit makes the whole switch final.
        db.beginTransaction();

        DebugLog.logWarning("DatabaseHelper", "updating stats c=" + c);

        if (c != null) {
            updateStatsAndFiles(db, c);
        }

        DebugLog.logWarning("DatabaseHelper", "replacing db data rows");

        // Each table is dropped and rebuilt from the new set with CREATE TABLE ... AS SELECT,
        // which copies columns and rows but no indexes or constraints. The DROP has no IF EXISTS,
        // so a table missing from main throws.
        String tableNames[] = {"ZQUESTION", "ZCLASS", "ztest"};
        for (int i = 0; i < tableNames.length; i++) {
            String tn = tableNames[i];

            db.execSQL("DROP TABLE main." + tn);
            db.execSQL("CREATE TABLE main." + tn + " AS SELECT * FROM testsetdb." + tn);
        }

        try {
            /*ZTHEORIE*/
            db.execSQL("DROP TABLE IF EXISTS main.ZTHEORIE");
            // Kept in its own try, so a set without this table only logs the error while the rest
            // of the transaction still commits; DROP IF EXISTS tolerates a main database without
            // it.
            db.execSQL("CREATE TABLE main.ZTHEORIE AS SELECT * FROM testsetdb.ZTHEORIE");
        } catch (Exception e) {
            DebugLog.logError("DatabaseHelper", "Error when trying to add table: ZTHEORIE");
            e.printStackTrace();
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // Detached only after the commit, since DETACH is not allowed while the transaction that
        // used the attached database is open.
        db.execSQL("DETACH testsetdb");

        if (trstarted) {
            db.beginTransaction();
        }

        DebugLog.logWarning("DatabaseHelper", "mDatabaseIsUpdating setting to 'false'");

        updating = false;
        DebugLog.logWarning("DatabaseHelper", "updateDatabase done");
    }

    /**
     * Import statistics given as XML into the database
     *
     * @param input statistics as XML
     * @param force force update, no matter the number of stats
     * @param lm    license object
     * @return returns a message for the user
     * @throws IOException            is thrown if there is an error reading from the stream
     * @throws XmlPullParserException is thrown is there is an error parsing the input
     */
    public String importStatsXml(String input, boolean force, LicenceManager lm) throws IOException, XmlPullParserException {
        // Parsed rows are collected in d and written only at the end, so an error tag, a set-name
        // mismatch or the 300-row limit returns before anything is stored.
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<ContentValues> d = new ArrayList<>();

        final XmlPullParserFactory parserFactory = XmlPullParserFactory
                .newInstance();
        parserFactory.setNamespaceAware(true);

        final XmlPullParser parser = parserFactory.newPullParser();

        parser.setInput(new StringReader(input));

        int eventType = parser.getEventType();
        // iterate over the results
        String q = "0";
        String rc = "0";
        String wc = "0";
        String df = "0";
        String lr = "0";
        boolean licenceRead = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // The text after an error tag is read as a string-resource name; an unknown name
                // makes getIdentifier return 0, and getString(0) then throws
                // Resources.NotFoundException.
                if (parser.getName().equals("error")) {
                    parser.next();

                    int resId = context
                            .getResources()
                            .getIdentifier(parser.getText(), "string",
                                    context.getPackageName());
                    return context.getString(resId);

                }
                // With this tag the current stats are deleted, but only once the setname check and
                // the 300-row limit below let the import go ahead.
                if (parser.getName().equals("licence")) {
                    licenceRead = true;
                }

                switch (parser.getName()) {
                    // Takes the first attribute of the question tag, whatever its name, as the
                    // question id.
                    case "question" -> q = parser.getAttributeValue(0);
                    case "made" -> {
                        parser.next();
                        rc = parser.getText();
                    }
                    case "wrong" -> {
                        parser.next();
                        wc = parser.getText();
                    }
                    case "difficult" -> {
                        parser.next();
                        df = parser.getText();
                    }
                    case "result" -> {
                        parser.next();
                        lr = parser.getText();
                    }
                    case "product" -> parser.next();
                    // A set name that differs from the licence's set name stops the import with a
                    // message before any stats are changed.
                    case "setname" -> {
                        parser.next();
                        String setName = parser.getText();
                        if (!lm.getSetName().equals(setName)) {
                            return context
                                    .getString(R.string.cSYNC_TESTSET_DOESNT_MATCH);
                        }
                        break;
                    }
                    default -> {
                    }
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                // Text that is not a number keeps the defaults: 0 for id, counts and difficulty,
                // and null for the last result.
                if (parser.getName().equals("question")) {
                    Integer qid = 0, right = 0, wrong = 0, dif = 0, last = null;

                    // set variables that will be inserted into the database
                    try {
                        qid = Integer.parseInt(q);
                    } catch (Exception ignored) {
                    }
                    try {
                        right = Integer.parseInt(rc);
                    } catch (Exception ignored) {
                    }
                    try {
                        wrong = Integer.parseInt(wc);
                    } catch (Exception ignored) {
                    }
                    try {
                        dif = Integer.parseInt(df);
                    } catch (Exception ignored) {
                    }
                    try {
                        last = Integer.parseInt(lr);
                    } catch (Exception ignored) {
                    }

                    ContentValues values = new ContentValues();

                    values.put("ZQUESTION", qid);
                    values.put("ZDIFFICULT", dif);
                    // made is read as total attempts, so the stored right count is made minus
                    // wrong: made 5 and wrong 2 store ZRIGHTCOUNT 3 and ZWRONGCOUNT 2.
                    values.put("ZRIGHTCOUNT", right - wrong);
                    values.put("ZWRONGCOUNT", wrong);
                    values.put("ZLASTRESULT", last);

                    d.add(values);
                }
            }

            eventType = parser.next();
        }
        // 300 or more rows need force: with 300 rows and force false the user gets the over-300
        // message and the database is untouched; 299 rows go through.
        if (d.size() >= 300
                && !force) {
            return context.getString(R.string.cDOWNLOAD_OVER_300);
        } else {
            // Without a licence tag the new rows are inserted next to the existing stats;
            // SQLiteDatabase.insert reports a constraint conflict by returning -1 rather than
            // throwing.
            if (licenceRead) {
                // delete the current stats
                resetStats();
            }
            // One transaction for all inserts, so they are committed together.
            db.beginTransaction();
            for (int i = 0; i < d.size(); i++) {
                db.insert("ZQUESTIONSTATS", null, d.get(i));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return context.getString(R.string.cDOWNLOAD_SUCCESS);
        }
    }

    /**
     * Same count as countWithImageFiltered with the chapter taken as a catalog prefix.
     */
    public int countWithImage(int theory, ArrayList<String> activeClassNames, String setName) {
        return countWithImageFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * The set name after its first character must parse as an integer, or NumberFormatException is
     * thrown; a value below 8 returns 0 without querying. Otherwise it counts still-image
     * questions that are not videos.
     */
    public int countWithImageFiltered(int theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        if (Integer.parseInt(setName.substring(1)) < 8)
            return 0;

        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "ZIMAGE IS NOT NULL AND ZISVIDEO <> 1");
    }

    public Integer countInputQuestions(Integer theory, ArrayList<String> activeClassNames, String setName) {
        return countInputQuestionsFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Counts questions flagged ZISINPUT = 1 within the classes, set and chapter.
     */
    public Integer countInputQuestionsFiltered(Integer theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "ZISINPUT = 1 ");
    }

    public int countUpdated(int theory, ArrayList<String> activeClassNames, String setName) {
        return countUpdatedFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Counts questions whose ZUPDATED is non-zero, the same flag that deleteMediaFiles reads and
     * resets.
     */
    public int countUpdatedFiltered(int theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "ZUPDATED <> 0 ");
    }

    public Integer countCorrectLast(Integer theory, ArrayList<String> activeClassNames, String setName) {
        return countCorrectLastFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Only questions with a stats row whose last result is 1 are counted; rows without stats join
     * as NULL and fail the test.
     */
    public Integer countCorrectLastFiltered(Integer theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "ZQUESTIONSTATS.ZLASTRESULT = '1' ");
    }

    /**
     * Returns the stored right count, or 0 when the question has no stats row.
     */
    public Integer getRightCount(Integer qid) {
        return getStatInt(qid, "ZRIGHTCOUNT");
    }

    public int countWithoutImage(int chapter, ArrayList<String> activeClassNames, String setName) {
        return countWithoutImageFiltered(chapter, activeClassNames, setName, false);
    }

    /**
     * Same set-name check as countWithImageFiltered, then counts questions with no image that are
     * not videos.
     */
    public int countWithoutImageFiltered(int chapter, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        if (Integer.parseInt(setName.substring(1)) < 8)
            return 0;

        return countQuestions(chapter, activeClassNames, setName, applyRestrictionOnChapter,
                "ZIMAGE IS NULL AND ZISVIDEO <> 1");
    }

    public Integer countVariations(Integer theory, ArrayList<String> activeClassNames, String setName) {
        return countVariationsFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Counts both sides of a variation pair: rows that point to a master through ZOLDID and
     * masters that some row points to.
     */
    public Integer countVariationsFiltered(Integer theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "( ZOLDID IS NOT NULL OR ZID IN (SELECT ZOLDID FROM ZQUESTION WHERE ZOLDID IS NOT NULL)) ");
    }

    public Integer countVideos(Integer theory, ArrayList<String> activeClassNames, String setName) {
        return countVideosFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Returns 0 for sets whose number after the first character is below 8; otherwise counts rows
     * with ZISVIDEO = 1.
     */
    public Integer countVideosFiltered(Integer theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {

        if (Integer.parseInt(setName.substring(1)) < 8)
            return 0;

        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "ZISVIDEO = 1 ");
    }

    public Integer countWrongLast(Integer theory, ArrayList<String> activeClassNames, String setName) {
        return countWrongLastFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Counts questions whose last recorded result is 0; this includes a row created by
     * insertDefaultStats and not yet answered, unless toggleDifficulty has set its last result to
     * NULL.
     */
    public Integer countWrongLastFiltered(Integer theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "ZQUESTIONSTATS.ZLASTRESULT = '0' ");
    }

    /**
     * Returns the stored wrong count, or 0 when the question has no stats row.
     */
    public Integer getWrongCount(Integer qid) {
        return getStatInt(qid, "ZWRONGCOUNT");
    }

    /**
     * "Grundstoff" reads ZDESC_BASIC from the first ZCLASS row, whichever class that is; any other
     * name reads ZDESC_EXT of the matching class. With no matching row, getString on the empty
     * cursor throws.
     */
    public String getClassDescription(String shortName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;
        if (shortName.equals("Grundstoff")) {
            c = db.query("ZCLASS", new String[]{"ZDESC_BASIC"}, null,
                    null, null, null, null, "1");
        } else {
            c = db.query("ZCLASS", new String[]{"ZDESC_EXT"}, "ZNAME = ?", new String[]{shortName}, null, null, null, "1");
        }
        if (c.isBeforeFirst()) {
            c.moveToFirst();
        }
        String description = c.getString(0);
        c.close();
        return description;
    }

    /**
     * Keys are class names found through getClassNames by ZNUMBER and values are allowed error
     * points. Which rows are read depends on isFirstAcquisition. A class number missing from
     * ZCLASS puts the value under a null key, and a later row with the same name overwrites an
     * earlier one.
     */
    public HashMap<String, Integer> getErrorPointsAllowed() {
        BaseUser user = new LicenceManager(context);
        SQLiteDatabase db = this.getReadableDatabase();

        HashMap<String, Integer> ret = new HashMap<>();

        Cursor d;
        SparseArray<String> classnames = getClassNames();

        if (user.isFirstAcquisition())
            d = db.rawQuery("SELECT ZTESTCLASS, ZERRORPOINTSALLOWED FROM ZERRORPOINTS "
                    + "WHERE ZISFIRST = 1", new String[]{});
        else
            d = db.rawQuery("SELECT ZTESTCLASS, ZERRORPOINTSALLOWED FROM ZERRORPOINTS "
                    + "WHERE ZISFIRST = 0", new String[]{});

        d.moveToFirst();
        while (!d.isAfterLast()) {
            // Columns are looked up by name, so the column order in the SELECT does not matter.
            ret.put(classnames.get(d
                    .getInt(d.getColumnIndex("ZTESTCLASS"))), d
                    .getInt(d.getColumnIndex("ZERRORPOINTSALLOWED")));
            d.moveToNext();
        }
        d.close();

        return ret;
    }

    /**
     * Collects every class whose comma-separated ZINCLUDED list names cInx. If class C has
     * ZINCLUDED "A1,B" and cInx is "B", then ",A1,B," contains ",B,", so ",C" is appended and the
     * final string is ",C,"; with no match it is just ",".
     */
    public ChapterRow getClassWithIncludes(String cInx) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM ZCLASS WHERE ZNAME = '" + cInx
                + "' LIMIT 1", new String[]{});
        c.moveToFirst();
        Cursor d = db.rawQuery("SELECT * FROM ZCLASS", new String[]{});
        d.moveToFirst();
        StringBuilder includes = new StringBuilder();

        while (!d.isAfterLast()) {
            String incl = d.getString(d.getColumnIndex("ZINCLUDED"));
            if (incl != null) {
                incl = "," + incl + ",";
                if (incl.contains("," + cInx + ",")) {
                    includes.append(",");
                    includes.append(d.getString(d.getColumnIndex("ZNAME")));
                }
            }

            d.moveToNext();
        }

        String incl = includes.toString() + ",";

        // ChapterRow gets cursor c placed on the row for cInx, and c is closed right after the
        // constructor returns.
        ChapterRow e = new ChapterRow(c, incl);

        c.close();
        d.close();
        return e;
    }

    /**
     * Lists questions in the chosen error band within the active classes. PERCENT is integer
     * division in SQLite (wrong 6, right 1 gives 6/(1+1) = 3), so sorting falls back to a higher
     * wrong count, then a lower right count, then a random order.
     */
    public ArrayList<WrongAnswerStat> getMostWrongQuestions(Integer mode) {
        ArrayList<WrongAnswerStat> stats = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // settings can be null here, so it is rebuilt from the current context before the active
        // class ids are read.
        if(settings == null)
            settings = new LicenceManager(context);

        String selectQuery = "SELECT ZQUESTION.ZID,ZQUESTION.ZQUESTION,ZQUESTION.ZFRAGENKATALOG,ZQUESTIONSTATS.ZRIGHTCOUNT,ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTION.ZOLDID, ZQUESTIONSTATS.ZWRONGCOUNT/(ZQUESTIONSTATS.ZRIGHTCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT "
                + "FROM ZQUESTION "
                + "INNER JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION  "
                + "WHERE "
                + getModeWhereClause(mode)
                + " AND " + buildTypeFilter(settings.getActiveClassIds())
                + "ORDER BY PERCENT DESC,ZQUESTIONSTATS.ZWRONGCOUNT DESC, ZQUESTIONSTATS.ZRIGHTCOUNT ASC, RANDOM()";

        DebugLog.logInfo("DatabaseHelper", "getMostWrongQuestions query: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, new String[]{});
        c.moveToFirst();
        while (!c.isAfterLast()) {

            String t = c.getString(c.getColumnIndex("ZQUESTION"));
            // Brackets and braces are stripped from the question text before it is shown in the
            // list.
            stats.add(new WrongAnswerStat(c.getInt(c.getColumnIndex("ZID")),
                    Question.stripBraces(Question.stripBrackets(t)), c
                    .getString(c.getColumnIndex("ZFRAGENKATALOG")), c
                    .getInt(c.getColumnIndex("ZRIGHTCOUNT")), c
                    .getInt(c.getColumnIndex("ZWRONGCOUNT"))));

            c.moveToNext();
        }
        c.close();

        return stats;
    }

    /**
     * Makes sure a stats row exists, then adds 1 to the right count and sets the last result to 1.
     */
    public void recordRightAnswer(Integer qid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        boolean has = hasStats(qid);
        int correctAnswerCount;

        if (!has) {

            insertDefaultStats(qid);
        }

        Cursor c = db.rawQuery(
                "SELECT ZRIGHTCOUNT, ZLASTRESULT FROM  ZQUESTIONSTATS WHERE ZQUESTION = "
                        + qid, new String[]{});

        // The row exists at this point, so moveToFirst lands on it.
        c.moveToFirst();

        /*Increment count of questions answered correctly*/
        if (c.getInt(c.getColumnIndex("ZLASTRESULT")) == 0) {

            // RateReminder counts a question as right only when its last result changes from 0 to
            // 1: a fresh default row has 0 and counts, while a second right answer in a row does
            // not.
            RateReminder.incrementQuestionsRight(context);
        }

        correctAnswerCount = c.getInt(c.getColumnIndex("ZRIGHTCOUNT"));
        correctAnswerCount += 1;

        c.close();

        values.put("ZRIGHTCOUNT", correctAnswerCount);
        values.put("ZLASTRESULT", 1);

        // qid is placed into the WHERE text; with one stats row per question, one row changes.
        db.update("ZQUESTIONSTATS", values, "ZQUESTION=" + qid, null);
    }

    /**
     * Returns null when no stats row matches, otherwise the integer percentage of wrong answers:
     * wrong 1, right 2 gives 100/3 = 33.
     */
    public Integer getErrorPercent(Integer qid) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT ROUND((ZWRONGCOUNT * 100)/(ZWRONGCOUNT + ZRIGHTCOUNT)) FROM ZQUESTIONSTATS WHERE (ZWRONGCOUNT IS NOT NULL OR ZRIGHTCOUNT IS NOT NULL) AND ZQUESTION = " + qid, new String[]{});

        int p = 0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            p = c.getInt(0);
        } else {
            c.close();
            return null;
        }
        c.close();

        return p;
    }

    /**
     * Adds one ZTESTSTATS row per finished test, then counts the test for RateReminder.
     */
    public void insertTestStats(Integer test, Integer ebBasic, Integer tbBasic,
                                Integer ebExt, Integer tbExt, Integer result) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("ZTEST", test);
        values.put("ZBASICERRORPOINTS", ebBasic);
        values.put("ZTOTALBASICPOINTS", tbBasic);
        values.put("ZEXTENDEDERRORPOINTS", ebExt);
        values.put("ZTOTALCLASSPOINTS", tbExt);
        values.put("ZRESULT", result);
        // The timestamp text puts day, month and year before the time, such as ddMMyyyyHHmmss in
        // the default time zone, so sorting it as text does not sort by time.
        values.put("ZTIMESTAMP", "" + new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date())); // Current time

        db.insert("ZTESTSTATS", null, values);

        RateReminder.incrementTestsDone(context); /*Increment count of tests taken for rate prompt*/
    }

    /**
     * Mirror of recordRightAnswer: adds 1 to the wrong count and sets the last result to 0.
     */
    public void recordWrongAnswer(Integer qid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        boolean has = hasStats(qid);
        int incorrectAnswerCount;
        /* check if default stats have to be inserted */
        if (!has) {
            insertDefaultStats(qid);
        }

        Cursor c = db.rawQuery(
                "SELECT ZWRONGCOUNT, ZLASTRESULT FROM ZQUESTIONSTATS WHERE ZQUESTION = "
                        + qid, new String[]{});

        c.moveToFirst();

        /*Decrement count of questions answered correctly */
        if (c.getInt(c.getColumnIndex("ZLASTRESULT")) == 1) {

            // Undoes a right count in RateReminder only when the previous answer was right, so
            // RateReminder tracks questions whose last answer was right: right, then wrong, gives
            // +1 then -1.
            RateReminder.decrementQuestionsRight(context);
        }

        incorrectAnswerCount = c.getInt(c.getColumnIndex("ZWRONGCOUNT"));
        incorrectAnswerCount += 1;

        c.close();

        values.put("ZWRONGCOUNT", incorrectAnswerCount);
        values.put("ZLASTRESULT", 0);

        db.update("ZQUESTIONSTATS", values, "ZQUESTION=" + qid, null);
    }

    /**
     * Writes one "qid:last:difficult:wrong:right," entry per stats row, with a trailing comma. The
     * last result is left empty when both counts are 0: question 17 with last 1, difficult 0,
     * wrong 2 and right 3 gives "17:1:0:2:3,".
     */
    public String exportStatsString() {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder str = new StringBuilder();

        Cursor c = db.rawQuery("SELECT * FROM ZQUESTIONSTATS", new String[]{});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            int qid, dif, rc = 0, wc = 0;
            String lr;
            qid = c.getInt(c.getColumnIndex("ZQUESTION"));
            wc = c.getInt(c.getColumnIndex("ZWRONGCOUNT"));
            rc = c.getInt(c.getColumnIndex("ZRIGHTCOUNT"));
            dif = c.getInt(c.getColumnIndex("ZDIFFICULT"));
            if (wc + rc > 0) {
                lr = c.getString(c.getColumnIndex("ZLASTRESULT"));
            } else {
                lr = "";
            }
            str.append(qid).append(":").append(lr).append(":").append(dif)
                    .append(":").append(wc).append(":").append(rc).append(",");
            c.moveToNext();
        }
        c.close();

        return str.toString();
    }

    /**
     * Does nothing when the stored testSetNo preference already equals the request. Otherwise it
     * starts the async switch and blocks until the latch is signalled, and only then stores the
     * new number through a fresh LicenceManager.
     */
    public void changeTestSet(final int testSetNo) throws IOException, InterruptedException {

        DebugLog.logWarning("DatabaseHelper", "changeTestSet to " + testSetNo);

        SQLiteDatabase db = this.getWritableDatabase();

        SharedPreferences preferences = context
                .getSharedPreferences("userDetails", Context.MODE_PRIVATE);

        // 21 is the fallback when the preference has never been written.
        Integer setId = preferences.getInt("testSetNo", 21);

        if (setId != testSetNo) {

            setDatabaseInitialized(context,false);
            // Rebuilt so the switch reads the current stored settings.
            settings = new LicenceManager(context);

            SignalLatch l = new SignalLatch();
            upgradeDatabaseAsync(db, testSetNo, true, l);

            DebugLog.logWarning("DatabaseHelper", "waiting for upgrade to finish");

            l.awaitSignal();

            DebugLog.logWarning("DatabaseHelper", "upgrade done");

            settings = new LicenceManager(context);
            settings.setTestSetNo(testSetNo);

            DebugLog.logWarning("DatabaseHelper", "changeTestSet done");

        }
    }

    /**
     * The query binds qid as an argument. When the row's number is positive and differs from its
     * own id, the row is a variation: the master is loaded recursively and filled in through
     * copyFilledFrom(master, q). A master whose number equals its id ends the recursion. The
     * marked state comes from the row's own id, and a missing row gives null and an error log.
     */
    public Question getQuestion(Integer qid) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM ZQUESTION WHERE ZID = ?", new String[]{qid.toString()});
        Question q = null;
        if (c != null) {
            if (c.moveToFirst()) {
                q = new Question(c, context);

                if (q.getNumber().intValue() > 0 && q.getNumber().intValue() != q.getRowId().intValue()) {

                    DebugLog.logWarning("DatabaseHelper", "masterid " + q.getNumber() + " id " + q.getRowId());

                    Question master = getQuestion(q.getNumber());

                    q = Question.copyFilledFrom(master, q);

                    DebugLog.logWarning("DatabaseHelper", "this is variation and i took the master");
                }

                // Reads ZID from the still-open cursor, so marking follows the requested row even
                // after it was merged with its master.
                q.setMarked(isDifficult(c.getInt(c.getColumnIndex("ZID"))));
            }

        }
        if (c != null) {
            c.close();
        }

        if (q == null) {
            DebugLog.logError("DatabaseHelper", "Requested question with ID " + qid + " but it is empty!");
        }

        return q;
    }

    /**
     * Checks the file in the derived databases directory and leaves the helper's connection alone.
     */
    public boolean databaseExists() {
        databasePath = getDatabaseDirectory();

        File databaseFile = new File(databasePath + DATABASE_NAME);
        return databaseFile.exists();
    }

    /**
     * For each class one ZTEST row is chosen. With testNo given, the row with that ZTNO is used.
     * With random true, a random row is used. Otherwise a seeded offset is used. The first class
     * also loads the basic questions (ZQZG = 0), and every class adds its own ones (ZQZG = 1). If
     * any class finds no test row, the questions gathered so far are returned.
     */
    public ArrayList<Question> loadQuestions(ArrayList<String> classNames,
                                             Integer extended, String testSetNumber, boolean random,
                                             Integer seed, String testNo) {

        ArrayList<Question> questions = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        StringBuilder selectedQuestions = new StringBuilder();
        // Marks the first pass: only then are basic questions loaded and testNo filled from the
        // chosen row.
        Boolean first = true;

        if (testNo == null) {
            testNo = "";
        }

        DebugLog.logError("DB", "testset " + testSetNumber);

        for (int i = 0; i < classNames.size(); i++) {

            Cursor testCur;
            if (!random) {

                int numquests = 0;

                if ("".equals(testNo)) {

                    String sqlQuery = "SELECT COUNT(*) as CNT FROM ZTEST WHERE ZKLASS = ? AND ZERSTEODERERWEITERUNG = ? "
                            + "AND trim(ZSETNAME) = ? ";

                    String classNameParam = classNames.get(i);
                    String extendedParam = String.valueOf(extended);
                    String testSetParam = testSetNumber;

                    Cursor numQuCursor = db.rawQuery(sqlQuery,
                            new String[]{classNameParam, extendedParam, testSetParam});
                    numQuCursor.moveToFirst();
                    numquests = numQuCursor.getInt(0);
                    // The same seed always picks the same test. Random(seed) is drawn seed + 1
                    // times and the last value kept. With 5 tests the bound is 4, so the offset
                    // lies in 0 to 3. A count below 2 is raised to 2 so nextInt gets a positive
                    // bound.
                    Random pseudoRand = new Random(seed);
                    if (numquests < 2) {
                        numquests = 2;
                    }
                    int r = 0;
                    for (int s = 0; s <= seed; s++) {
                        r = pseudoRand.nextInt(numquests - 1);
                    }
                    numQuCursor.close();
                    numQuCursor = null;
                    numquests = r;
                }

                StringBuilder sBuilder = new StringBuilder();

                sBuilder.append("SELECT * FROM ZTEST WHERE ZKLASS = ? AND ZERSTEODERERWEITERUNG =  ? "
                        + "AND trim(ZSETNAME) = ? ");

                // A known test number selects by ZTNO; otherwise LIMIT offset,1 picks the row at
                // the seeded position.
                if (!testNo.equals("")) {
                    sBuilder.append("AND ZTNO = ").append(testNo);
                } else {
                    sBuilder.append("LIMIT ").append(numquests).append(",1");
                }

                String sqlQuery = sBuilder.toString();

                String classNameParam = classNames.get(i);
                String extendedParam = String.valueOf(extended);
                String testSetParam = testSetNumber;

                // Class, extended flag and set are bound as arguments on this branch, while the
                // random branch below writes them into the SQL text.
                testCur = db.rawQuery(sqlQuery, new String[]{classNameParam, extendedParam, testSetParam});
            } else {

                StringBuilder sBuilder = new StringBuilder();

                sBuilder.append("SELECT * FROM ZTEST WHERE ZKLASS = '");
                sBuilder.append(classNames.get(i)).append("' ");
                sBuilder.append("AND ZERSTEODERERWEITERUNG = '");
                sBuilder.append(extended).append("' ");
                sBuilder.append("AND trim(ZSETNAME) = '");
                sBuilder.append(testSetNumber).append("' ");

                if (!testNo.equals("")) {
                    sBuilder.append("AND ZTNO = ");
                    sBuilder.append(testNo);
                    sBuilder.append(" ");
                }

                sBuilder.append("ORDER BY RANDOM() LIMIT 1");

                String sqlQuery = sBuilder.toString();
                testCur = db.rawQuery(sqlQuery, new String[]{});
            }

            DebugLog.logError("DB", "2");

            DebugLog.logInfo("databaseHelper", "cursor query=");

            testCur.moveToFirst();

            // An empty result for this class ends the load early, returning the questions already
            // collected.
            if (testCur.getCount() == 0) {
                testCur.close();
                return questions;
            }

            String combination = testCur.getString(testCur.getColumnIndex("ZCOMBINATION"));
            Integer listid = testCur.getInt(testCur.getColumnIndex("ZID"));

            // The first chosen row's ZTNO becomes testNo, so every later class selects by that
            // same test number instead of a new offset or a random row.
            if (first && testNo.equals("")) {
                testNo = testCur.getString(testCur.getColumnIndex("ZTNO"));

                DebugLog.logWarning("DatabaseHelper", "loading questions, tno: " + testNo);
            }

            testCur.close();

            if (first) {
                DebugLog.logError("DB", "3");

                // basic questions
                String basicQuery = "SELECT * FROM ZQUESTION WHERE ZID IN ( "
                        + combination + " ) AND ZID NOT IN ( " + selectedQuestions + " )AND ZQZG = 0 ORDER BY RANDOM()";

                // Extract Test Questions from DB
                Cursor basicCursor = db.rawQuery(basicQuery, new String[]{});

                // ZCOMBINATION is a comma-separated id list placed inside IN ( ). On the first
                // pass selectedQuestions is still empty, and SQLite accepts an empty IN list.
                basicCursor.moveToFirst();

                DebugLog.logError("DB", "4");

                // read DB and store basic questions to question ArrayList
                while (!basicCursor.isAfterLast()) {
                    // A variation (number set and not its own id) is filled from its master. A
                    // master whose catalog contains "-M" is replaced by a random row from itself
                    // or its variations, filled from the master.
                    Question q = new Question(basicCursor, context);

                    if (q.getNumber() > 0 && !q.getNumber().equals(q.getRowId())) {

                        Question master = getQuestion(q.getNumber());

                        q = Question.copyFilledFrom(master, q);
                    } else if (q.getCatalog().contains("-M")) {
                        Question v = getVariationQuestion(q.getRowId());

                        if (v != null) {
                            q = Question.copyFilledFrom(q, v);
                        }
                    }
                    // Basic questions are labelled with the shared basic-class string, not with a
                    // class name.
                    q.setClassName(this.context.getResources().getString(R.string.cBASIC));
                    q.setTestNumber(testNo);
                    questions.add(q);
                    basicCursor.moveToNext();
                }
                basicCursor.close();
                basicCursor = null;

                DebugLog.logError("DB", "5");

                first = false;
            }

            DebugLog.logError("DB", "6");

            // class-specific questions
            String classQuery = "SELECT * FROM ZQUESTION WHERE ZID IN ( "
                    + combination + " ) AND ZQZG = 1 ORDER BY RANDOM()";

            // Extract Test Questions from DB
            Cursor classCursor = db.rawQuery(classQuery, new String[]{});

            // Class-specific questions are loaded for every class in classNames, each tagged with
            // its class name and the chosen test's id.
            classCursor.moveToFirst();

            DebugLog.logError("DB", "7");

            // read DB and store class-specific questions to question ArrayList
            while (!classCursor.isAfterLast()) {

                Question q = new Question(classCursor, context);

                if (q.getNumber() > 0 && !q.getNumber().equals(q.getRowId())) {
                    Question master = getQuestion(q.getNumber());

                    q = Question.copyFilledFrom(master, q);
                } else if (q.getCatalog().contains("-M")) {
                    Question v = getVariationQuestion(q.getRowId());

                    if (v != null) {
                        q = Question.copyFilledFrom(q, v);
                    }
                }

                q.setTestNumber(testNo);
                q.setClassName(classNames.get(i));
                q.setTestId(listid);
                questions.add(q);
                classCursor.moveToNext();
            }
            classCursor.close();
            classCursor = null;

            DebugLog.logError("DB", "8");

            // Appended with no separator after each class; it is read only in the basic query,
            // which runs on the first pass.
            selectedQuestions.append(combination);

        }
        return questions;
    }

    /**
     * Picks one random row among the question itself and all rows whose ZOLDID points to it;
     * returns null when neither exists.
     */
    public Question getVariationQuestion(Integer qid) {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM ZQUESTION WHERE ZOLDID = " + qid + " OR ZID = " + qid
                + " ORDER BY RANDOM() LIMIT 1";

        Cursor c = db.rawQuery(query, new String[]{});

        Question q = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            q = new Question(c, context);
        }
        c.close();

        return q;
    }

    /**
     * Deletes every question stat and zeroes RateReminder's done and right counters, so the two
     * stay in step.
     */
    public void resetStats() {
        SQLiteDatabase db = this.getWritableDatabase();

        RateReminder.setQuestionsDone(context, 0);
        RateReminder.setQuestionsRight(context, 0);

        db.execSQL("DELETE FROM ZQUESTIONSTATS");
    }

    /**
     * First resolves the master: a positive ZOLDID on the qid row means qid is a variation and
     * ZOLDID is its master. The master is loaded through getQuestion, then one random row of the
     * master's group is merged into it with copyFilledFrom(master, row).
     */
    public Question getQuestionWithVariation(Integer qid, boolean includeQuestion) {
        SQLiteDatabase db = this.getReadableDatabase();

        Integer masterid = qid;
        Cursor c = db
                .rawQuery("SELECT ZOLDID FROM ZQUESTION WHERE ZID = " + qid
                        + " LIMIT 1", new String[]{});

        /* check if we're dealing with a variation */
        if (c.getCount() > 0) {

            c.moveToFirst();
            // A ZOLDID of 0 or NULL reads as 0, so qid stays the master.
            if (c.getInt(0) > 0) {
                /* this is actually the variation */

                masterid = c.getInt(0);
            }
        }

        Question q = getQuestion(masterid);

        c.close();

        String query;
        if (includeQuestion) {
            /* .. load a variation */
            query = "SELECT * FROM ZQUESTION WHERE ZOLDID = " + masterid
                    + " OR ZID = " + masterid + " ORDER BY RANDOM() LIMIT 1";
        } else {
            // With includeQuestion false, qid itself is left out: for master 10 with variations 11
            // and 12, qid 11 picks 10 or 12.
            query = "SELECT * FROM ZQUESTION WHERE (ZOLDID = " + masterid
                    + " OR ZID = " + masterid + ") AND ZID <> " + qid
                    + " ORDER BY RANDOM() LIMIT 1";
        }
        Cursor d = db.rawQuery(query, new String[]{});

        if (d.getCount() > 0) {
            d.moveToFirst();
            /* load a variation */
            Question e = new Question(d, context);

            // The marked state is taken from the picked row's own id before it is merged with the
            // master.
            e.setMarked(isDifficult(e.getRowId()));
            DebugLog.logWarning("VARIATION", e.getRowId() + " " + e.getAnswer1());
            e = Question.copyFilledFrom(q, e);
            d.close();

            return e;

        }
        // Null when the group has no other row to pick.
        d.close();
        return null;
    }

    /**
     * Deletes every test result and zeroes RateReminder's test counter.
     */
    public void resetTestStats() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM ZTESTSTATS");
        RateReminder.setTestsDone(context, 0); /*Reset test count*/
    }

    /**
     * classId is a ZCLASS.ZNUMBER; it is turned into the class name that ZTEST.ZKLASS stores. The
     * WHERE on a ZTEST column drops stats whose test row is missing, although the join is a LEFT
     * JOIN.
     */
    public ArrayList<ValueSet> getTestResults(Integer classId) {
        ArrayList<ValueSet> ret = new ArrayList<>();

        DebugLog.logWarning("TESTRESULT", "TESTRESULT FOR CLASS " + classId);

        SparseArray<String> classNames = getClassNames();
        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "SELECT * FROM ZTESTSTATS " + "LEFT JOIN ZTEST "
                + "ON ZTESTSTATS.ZTEST = ZTEST.ZID " + "WHERE ZTEST.ZKLASS = '"
                + classNames.get(classId) + "'";
        Cursor c = db.rawQuery(sql, new String[]{});

        DebugLog.logWarning("TESTRESYULT", "sql " + sql);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            DebugLog.logWarning("TESTRESULT", "TEST STATS LOOP TS = "
                    + c.getString(c.getColumnIndex("ZTIMESTAMP")));
            // Each row becomes a ValueSet of basic and class error points, totals, result and the
            // raw timestamp text.
            ret.add(new ValueSet(c.getInt(c
                    .getColumnIndex("ZBASICERRORPOINTS")), c.getInt(c
                    .getColumnIndex("ZTOTALBASICPOINTS")), c
                    .getInt(c.getColumnIndex("ZEXTENDEDERRORPOINTS")), c
                    .getInt(c.getColumnIndex("ZTOTALCLASSPOINTS")), c
                    .getInt(c.getColumnIndex("ZRESULT")), c.getString(c
                    .getColumnIndex("ZTIMESTAMP"))));
            c.moveToNext();
        }
        c.close();
        return ret;
    }

    /**
     * Returns an entry only when exactly one row has this id, otherwise null.
     */
    public InfoEntry getTheory(int theoryId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT ZID, ZFORALL, ZTITLE, ZCONTENT, ZTHEMA, ZKLASS FROM ZTHEORIE "
                + " WHERE ZID = " + theoryId + " ",new String[]{});

        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            InfoEntry res = new InfoEntry(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5));
            cursor.close();
            return res;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * With no matching row, getString on the empty cursor throws, so callers must pass an existing
     * id.
     */
    public String getTheoryContent(int theoryId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT ZCONTENT FROM ZTHEORIE" + " WHERE ZID = " + theoryId, null);
        c.moveToFirst();
        String retVal = c.getString(0);
        c.close();
        return retVal;
    }

    /**
     * Counts questions never answered wrong whose right count is below threshold, across the
     * active classes and set with no chapter filter; questions with no stats row are not counted.
     */
    public int countLowRight(int threshold) {
        String whereClause = "ZQUESTIONSTATS.ZRIGHTCOUNT < " + threshold
                + " AND ZQUESTIONSTATS.ZWRONGCOUNT = 0 ";

        if (settings == null) {
            settings = new LicenceManager(this.context);
        }

        return countQuestions(0, settings.getActiveClassNames(), settings.getSetName(),
                false, whereClause);

    }

    /**
     * Loads every ZTHEORIE row in the order SQLite returns them, with the same column order as
     * getTheory.
     */
    public ArrayList<InfoEntry> getAllTheories() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<InfoEntry> ret = new ArrayList<>();

        Cursor c = db
                .rawQuery(
                        "SELECT ZID, ZFORALL, ZTITLE, ZCONTENT, ZTHEMA, ZKLASS FROM ZTHEORIE "
                        , new String[]{});
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            ret.add(new InfoEntry(c.getInt(0), c.getInt(1), c.getString(2), c
                    .getString(3), c.getInt(4), c.getString(5)));
            c.moveToNext();
        }

        c.close();
        return ret;
    }

    /**
     * Counts questions in the error band of mode for the active classes and set; an unknown mode
     * throws from getModeWhereClause.
     */
    public Integer countWithWrongCriteria(Integer mode) {

        if(settings == null)
            settings = new LicenceManager(context);

        String whereString = getModeWhereClause(mode);

        return countQuestions(0, settings.getActiveClassNames(),
                settings.getSetName(), false, whereString);
    }

    /**
     * A SQLiteException, such as a missing table, is swallowed and gives an empty list.
     */
    public ArrayList<String> getVideoCatalogs() {
        ArrayList<String> res = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor c = db.rawQuery("SELECT ZFRAGENKATALOG FROM ZQUESTION WHERE ZISVIDEO = 1 ", new String[]{});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                res.add(c.getString(0));
                c.moveToNext();
            }
            c.close();
        } catch (SQLiteException ignored) {
        }

        DebugLog.logError("DatabaseHelper", "number of questions with videos: " + res.size());

        return res;
    }

    /**
     * If the file exists, the helper is closed and reopened for writing; that reopen can trigger
     * onUpgrade through the version check. When ZTHEORIE is missing, onUpgrade is called by hand.
     * If the file still does not exist, the chosen asset is copied over it in the background, and
     * this method returns before the copy ends.
     */
    public void createDatabase() {

        databasePath = getDatabaseDirectory();

        DebugLog.logWarning("DatabaseHelper", "createDataBase " + "db path=" + databasePath);

        BaseUser settings = new LicenceManager(context);

        if (databaseExists()) {
            DebugLog.logWarning("DatabaseHelper", "db exists");
            close();

            SQLiteDatabase db = getWritableDatabase();
            // Write-ahead logging is turned on for this connection each time an existing database
            // is opened here.
            db.enableWriteAheadLogging();
            DebugLog.logWarning("DatabaseHelper", "db version: " + db.getVersion());

            try {
                // A query on ZTHEORIE only checks that the table exists; the cursor is closed at
                // once.
                db.rawQuery("SELECT * FROM ZTHEORIE LIMIT 1", null).close();
            } catch (Exception e) {

                DebugLog.logWarning("DatabaseHelper", "manually upgrading database - lack of unterricht");

                e.printStackTrace();
                onUpgrade(db, 1, 5210);
            }
        }

        if (databaseExists()) {
            DebugLog.logWarning("DatabaseHelper", "database already exists, do not copy from assets");
        } else {

            // Opening the helper creates the database file through onCreate before the asset copy
            // writes over it.
            SQLiteDatabase db = getReadableDatabase();
            DebugLog.logWarning("DatabaseHelper", "db version: " + db.getVersion());

            try {
                copyFinished =false;
                Date today = new Date();
                Date maxOldDate = null;
                try {
                    maxOldDate = new SimpleDateFormat("dd-MM-yyyy").parse("01-10-2021");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Unless the user is on an old set, one of two set numbers is chosen by comparing
                // today with a fixed cutoff date; onUpgrade uses the same rule.
                if (!settings.isOldTestSet()) {
                    if (today.before(maxOldDate)) {
                        settings.setTestSetNo(21);
                    } else {
                        settings.setTestSetNo(22);
                    }
                }

                copyDatabaseFromAssets("FS" + settings.getTestSetNo() + ".mp3", null, null, null);


            } catch (IOException e) {

                throw new Error("Error copying database, " + e.getMessage());
            }
        }
    }

    /**
     * True only when ZDIFFICULT is exactly 1; a missing row gives false.
     */
    public Boolean isDifficult(Integer qid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT ZDIFFICULT FROM ZQUESTIONSTATS WHERE ZQUESTION = "
                        + qid, new String[]{});

        Integer difficulty = 0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            difficulty = c.getInt(0);
        }

        c.close();
        return (difficulty == 1);
    }

    /**
     * Creates no tables; the schema and content arrive through the asset copy and the test-set
     * switch.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        databasePath = getDatabaseDirectory();
    }

    /**
     * Runs a full test-set switch once per instance and blocks until the latch is signalled. The
     * db_updated flag in the video_manager preferences is then set for other code to read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.logWarning("DatabaseHelper", "onUpgrade " + oldVersion + " => " + newVersion);

        databasePath = getDatabaseDirectory();

        // A downgrade, an equal version or a second call after upgrading was set skips the whole
        // body.
        if (newVersion > oldVersion && !upgrading) {

            DebugLog.logWarning("DatabaseHelper", "UPGRADE");

            upgrading = true;

            setDatabaseInitialized(context,false);
            settings = new LicenceManager(context);
            Date today = new Date();
            Date maxOldDate = null;
            try {
                maxOldDate = new SimpleDateFormat("dd-MM-yyyy").parse("01-10-2021");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            final SignalLatch l = new SignalLatch();
            try {
                if (!settings.isOldTestSet()) {
                    if (today.before(maxOldDate)) {
                        settings.setTestSetNo(21);

                    } else {
                        settings.setTestSetNo(22);

                    }
                }

                // The stored set number, possibly just changed above, picks the asset for the
                // switch.
                upgradeDatabaseAsync(db, settings.getTestSetNo(), true, l);

            } catch (Exception e) {

                DebugLog.logError("DatabaseHelper", "ERROR copying database");
                e.printStackTrace();
            }

            DebugLog.logWarning("DatabaseHelper", "waiting for upgrade to finish");

            l.awaitSignal();

            context.getSharedPreferences("video_manager", 0).edit().putBoolean("db_updated", true).apply();

            DebugLog.logWarning("DatabaseHelper", "upgrade done");


        }
    }

    /**
     * Same as queryQuestionIds with the chapter taken as a catalog prefix.
     */
    public ArrayList<Integer> getQuestionIds(int theory, int quizType) {
        return queryQuestionIds(theory, quizType, false);
    }

    /**
     * Skipped while updateDatabase runs (updating is true), so the update keeps its connection.
     */
    public void closeDatabase() {

        DebugLog.logWarning("DatabaseHelper", "manually close database - mDatabaseIsUpdating? " + updating);

        // Closes the shared helper connection only when no update is running.
        if (!updating) {

            SQLiteDatabase db = this.getReadableDatabase();
            db.close();
        }
    }

    /**
     * quizType picks one list: 1 answered, 2 last right, 3 last wrong, 4 difficult, 5 never
     * answered, 6 input, 7 variations, 8 no image, 9 image, 10 video, 11 updated. Any other value
     * adds no filter. Only types 1 to 5 join the stats table, because only their clauses name its
     * columns.
     */
    public ArrayList<Integer> queryQuestionIds(int theory, int quizType,
                                               boolean applyRestrictionOnChapter) {

        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<Integer> questions = new ArrayList<>();
        settings = new LicenceManager(context);

        StringBuilder selectBuilder = new StringBuilder();

        if (quizType > 0 && quizType < 6) {
            selectBuilder.append("SELECT ZID,ZFRAGENKATALOG FROM ZQUESTION ").append(" LEFT JOIN ZQUESTIONSTATS ON ZQUESTIONSTATS.ZQUESTION = ZQUESTION.ZID ");
        } else {
            selectBuilder.append("SELECT ZID,ZFRAGENKATALOG FROM ZQUESTION ");
        }

        // Uses the active classes from a freshly built LicenceManager, not a list passed in.
        selectBuilder.append(" WHERE ").append(buildTypeFilter(settings.getActiveClassIds()));

        String chapter = buildChapterFilter(theory, applyRestrictionOnChapter);
        if (chapter != null) {
            selectBuilder.append(" AND ").append(chapter);
        }

        switch (quizType) {
            case 1 -> selectBuilder.append("AND ZQUESTIONSTATS.ZQUESTION IS NOT NULL AND ZQUESTIONSTATS.ZLASTRESULT IS NOT NULL AND ( ZRIGHTCOUNT >0 OR ZWRONGCOUNT >0)");
            case 2 ->
                    selectBuilder.append("AND ZQUESTIONSTATS.ZLASTRESULT = '1' AND ZQUESTIONSTATS.ZRIGHTCOUNT >0");
            case 3 ->
                    selectBuilder.append("AND ZQUESTIONSTATS.ZLASTRESULT = '0'");
            case 4 ->
                    selectBuilder.append("AND ZQUESTIONSTATS.ZDIFFICULT = '1'");
            case 5 -> selectBuilder.append("AND (ZQUESTIONSTATS.ZQUESTION IS NULL OR (ZRIGHTCOUNT = 0 AND ZWRONGCOUNT = 0))");
            case 6 ->
                    selectBuilder.append("AND ZQUESTION.ZISINPUT = '1'");
            case 7 ->
                    selectBuilder.append("AND (ZQUESTION.ZOLDID IS NOT NULL OR ZQUESTION.ZID IN (SELECT ZQUESTION.ZOLDID FROM ZQUESTION WHERE ZOLDID IS NOT NULL)) ");
            case 8 -> selectBuilder.append("AND ZQUESTION.ZIMAGE IS NULL AND ZQUESTION.ZISVIDEO <> 1");
            case 9 -> selectBuilder.append("AND ZQUESTION.ZIMAGE IS NOT NULL AND ZQUESTION.ZISVIDEO <> 1");
            case 10 ->
                    selectBuilder.append("AND ZQUESTION.ZISVIDEO = '1'");
            case 11 ->
                    selectBuilder.append("AND ZQUESTION.ZUPDATED <> 0");
            default -> {
            }
        }

        // Sorted by catalog number as text, so "1.10" comes before "1.2".
        selectBuilder.append(" ORDER BY ZFRAGENKATALOG");

        String selectQuery = selectBuilder.toString();

        Cursor c = db.rawQuery(selectQuery, new String[]{});

        c.moveToFirst();
        while (!c.isAfterLast()) {
            questions.add(c.getInt(c.getColumnIndex("ZID")));
            c.moveToNext();
        }
        c.close();
        return questions;
    }

    /**
     * Moves each stats row from its old question id to the id that the question with the same
     * catalog number (ZFRAGENKATALOG) has in the attached testsetdb. Rows whose catalog is not in
     * the new set are deleted. c must carry the columns read in updateDatabase (question id,
     * right, wrong, difficult, last result, catalog), and it is closed here. This runs as a nested
     * transaction inside the one begun in replaceTestSetData. A moved row holds the negative of its
     * new id until all rows are done, so a later row's old id can't match it.
     */
    public void updateQuestionStats(final SQLiteDatabase db, Cursor c) {
        c.moveToFirst();

        settings = new LicenceManager(context);

        // True for every stored set number except 21.
        boolean updateTo22 = settings.getTestSetNo() != 21;

        DebugLog.logWarning("DatabaseHelper", "put question stats: start");

        db.beginTransaction();

        // Each row looks up its catalog number in the attached new set through
        // getQuestionIdAndUpdated.
        while (!c.isAfterLast()) {
            String ifk = c.getString(5);

            int[] updateInfo = getQuestionIdAndUpdated(db, ifk);

            int qid = c.getInt(0);

            // A row is moved whenever its catalog was found in the new set (id not 0); otherwise
            // it is deleted.
            if ((updateInfo[0] != 0 && updateInfo[1] == 0 && updateTo22) || updateInfo[0] != 0) {

                DebugLog.logWarning("DB", "qid = 0 dif = " + c.getInt(3) + " right= " + c.getInt(1) + " wrong = " + c.getInt(2) + " last result = " + c.getInt(4));

                ContentValues vals = new ContentValues();

                vals.put("ZQUESTION", -updateInfo[0]);

                DebugLog.logWarning("DatabaseHelper", "updating stat id " + qid + " => " + updateInfo[0]);

                // Example: old id 5 becomes new id 7 and is stored as -7. A later row whose old id
                // is 7 updates only rows with ZQUESTION = 7, so it leaves this one alone.
                db.update("main.ZQUESTIONSTATS", vals, "ZQUESTION=" + qid, new String[]{});

            } else {

                DebugLog.logWarning("DatabaseHelper", "stat not found: fk=" + ifk);

                db.delete("main.ZQUESTIONSTATS", "ZQUESTION=" + qid, new String[]{});
            }

            c.moveToNext();
        }
        // All moved rows have their sign flipped back at once, after every old id has been
        // matched.
        db.execSQL("UPDATE main.ZQUESTIONSTATS SET ZQUESTION = -ZQUESTION WHERE ZQUESTION < 0");

        db.setTransactionSuccessful();
        db.endTransaction();

        c.close();

        DebugLog.logWarning("DatabaseHelper", "put question stats: finished");
    }

    /**
     * Maps each class's ZNUMBER to its ZNAME; getErrorPointsAllowed and getTestResults use it to
     * turn numbers into names.
     */
    public SparseArray<String> getClassNames() {
        SQLiteDatabase db = this.getReadableDatabase();

        SparseArray<String> classes = new SparseArray<>();

        Cursor c = db.rawQuery("SELECT ZNUMBER, ZNAME FROM ZCLASS ", new String[]{});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            classes.put(c.getInt(c.getColumnIndex("ZNUMBER")), c.getString(c.getColumnIndex("ZNAME")));
            c.moveToNext();
        }
        c.close();
        return classes;
    }

    /**
     * Counts every question of the set within the classes and chapter, with no stats clause.
     */
    public Integer countAll(Integer theory, ArrayList<String> activeClassNames, String setName) {
        return countFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Search through questions for matching terms
     *
     * @param searchFor Search text
     * @param classes   Classes that will be included in the search
     * @param setName   The test set that will be searched.
     * @return The list of matched questions.
     */
    public ArrayList<SingleSearchResult> searchQuestions(String searchFor, ArrayList<Integer> classes, String setName) {
        // Null or empty class lists return an empty result before any query runs.
        searchFor = searchFor.trim();
        ArrayList<SingleSearchResult> results = new ArrayList<>();
        Integer position = 0;

        if(classes == null)
            return results;

        if (classes.size() <= 0)
            return results;

        SQLiteDatabase db = this.getReadableDatabase();

        // An empty search is replaced by a fixed run of symbols, so the LIKE clauses do not match
        // every row.
        if (searchFor.equals("")) {
            searchFor = "!@#$%^&*()";
        }

        // Single quotes are doubled for the SQL literal: "driver's" becomes "driver''s". The
        // escaped text is also what goes into each result.
        searchFor = searchFor.replaceAll("'", "''");

        String searchQuery = "SELECT ZID, ZFRAGENKATALOG, ZQUESTION, ZOLDID "
                + "FROM ZQUESTION WHERE ZQUESTION.ZSETNAME = '" + setName
                + "' AND (ZQUESTION LIKE '%" + searchFor
                + "%'  OR ZFRAGENKATALOG LIKE '%" + searchFor
                + "%' OR ZANSWER1 LIKE '%" + searchFor
                + "%' OR ZANSWER2 LIKE '%" + searchFor
                + "%' OR ZANSWER3 LIKE '%" + searchFor
                + "%' OR ZPRETEXT LIKE '%" + searchFor
                + "%' OR ZKOMMENTAR LIKE '%" + searchFor + "%') ";

        // The set, the search text and the class filter are ANDed together; the class filter gets
        // a non-empty id list here.
        Cursor cursor = db.rawQuery(searchQuery + " AND " + buildTypeFilter(classes), new String[]{});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // a variation takes its text from the referenced question

            String questionTitle = cursor.getString(cursor.getColumnIndex("ZQUESTION"));
            // A variation shows its master's text with its own text filled into the placeholders.
            if(cursor.getInt(cursor.getColumnIndex("ZOLDID")) > 0)
            {
                searchQuery = "SELECT ZID, ZFRAGENKATALOG, ZQUESTION, ZOLDID "
                        + "FROM ZQUESTION WHERE (ZID = "+ cursor.getInt(cursor.getColumnIndex("ZOLDID")) +")";

                Cursor referenceCursor = db.rawQuery(searchQuery, new String[]{});

                referenceCursor.moveToFirst();

                // Both queries select the same columns in the same order, so a column index taken
                // from the outer cursor is valid for referenceCursor.
                questionTitle = referenceCursor.getString(cursor.getColumnIndex("ZQUESTION"));

                questionTitle = Question.fillPlaceholders(questionTitle,cursor.getString(cursor.getColumnIndex("ZQUESTION")));

                referenceCursor.close();
            }

            SingleSearchResult singleSearchResult = new SingleSearchResult(cursor.getInt(cursor
                    .getColumnIndex("ZID")), cursor.getString(cursor
                    .getColumnIndex("ZFRAGENKATALOG")), Question.stripBrackets(Question.stripBraces(questionTitle)),
                    searchFor, position);

            results.add(singleSearchResult);

            DebugLog.logInfo(singleSearchResult.code + "", singleSearchResult.label + "");

            // position follows the query order and is fixed before duplicates are removed.
            position++;

            cursor.moveToNext();
        }

        cursor.close();

        // Duplicates, as SingleSearchResult's equals and hashCode define them, are dropped; the
        // HashSet loses order, so the list is sorted again by the class's natural order.
        HashSet<SingleSearchResult> hs = new HashSet<>(results);
        results.clear();
        results.addAll(hs);

        Collections.sort(results);

        return results;
    }

    /**
     * Passing null for whereExtra leaves only the set, class and chapter clauses.
     */
    public Integer countFiltered(Integer theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {

        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter, null);
    }

    /**
     * Also rebuilds settings so it reads preferences through the new context.
     */
    public void setContext(Context context){
        this.context = context;
        settings = new LicenceManager(context);
    }

    public Integer countAnswered(Integer theory, ArrayList<String> activeClassNames, String setName) {
        return countAnsweredFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Same answered test as quizType 1 in queryQuestionIds: a stats row with a last result and at
     * least one answer.
     */
    public Integer countAnsweredFiltered(Integer theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "ZQUESTIONSTATS.ZQUESTION IS NOT NULL AND ZQUESTIONSTATS.ZLASTRESULT IS NOT NULL AND ( ZQUESTIONSTATS.ZRIGHTCOUNT > 0 OR ZQUESTIONSTATS.ZWRONGCOUNT > 0) ");
    }

    /**
     * Takes effect for dialogs created afterwards and for progress updates of running tasks.
     */
    public void setSilent(boolean silent){
        this.silent = silent;
    }

    /**
     * Flips ZDIFFICULT between 0 and 1 with (val + 1) % 2 and returns the new value: 1 becomes 0,
     * 0 becomes 1.
     */
    public Integer toggleDifficulty(Integer qid) {
        SQLiteDatabase db = this.getWritableDatabase();

        boolean has = hasStats(qid);
        if (!has) {
            /* check if default stats have to be inserted */
            insertDefaultStats(qid);
        }

        Cursor c = db.rawQuery(
                "SELECT ZDIFFICULT, ZRIGHTCOUNT, ZWRONGCOUNT, ZLASTRESULT FROM ZQUESTIONSTATS WHERE ZQUESTION = "
                        + qid, new String[]{});
        Integer val = 0;
        c.moveToFirst();

        val = c.getInt(c.getColumnIndex("ZDIFFICULT"));
        val = (val + 1) % 2;

        ContentValues values = new ContentValues();

        values.put("ZQUESTION", qid);     /* Foreign key */
        values.put("ZDIFFICULT", val);    /* Difficulty */

        /* Last result */
        if (c.isNull(c.getColumnIndex("ZLASTRESULT"))) {
            // An already NULL last result is written back as NULL.
            values.putNull("ZLASTRESULT");
        } else {
            // A row with no answers (counts 0 or NULL), such as one just made by
            // insertDefaultStats with last result 0, gets a NULL last result. Otherwise
            // countWrongLast and quizType 3 would list it as last answered wrong.
            if ((c.isNull(c.getColumnIndex("ZRIGHTCOUNT")) || c.getInt(c.getColumnIndex("ZRIGHTCOUNT")) == 0) &&
                    (c.isNull(c.getColumnIndex("ZWRONGCOUNT")) || c.getInt(c.getColumnIndex("ZWRONGCOUNT")) == 0)) {
                values.putNull("ZLASTRESULT");
            }
        }

        c.close();

        // Only the difficulty, the key and possibly the last result are written; the counts are
        // left alone.
        db.update("ZQUESTIONSTATS", values, "ZQUESTION=" + qid, null);

        return val;
    }

    public Integer countDifficult(Integer theory, ArrayList<String> activeClassNames, String setName) {
        return countDifficultFiltered(theory, activeClassNames, setName, false);
    }

    /**
     * Counts questions marked difficult; those with no stats row join as NULL and are not counted.
     */
    public Integer countDifficultFiltered(Integer theory, ArrayList<String> activeClassNames, String setName, boolean applyRestrictionOnChapter) {
        return countQuestions(theory, activeClassNames, setName, applyRestrictionOnChapter,
                "ZQUESTIONSTATS.ZDIFFICULT = \'1\' ");
    }

}
