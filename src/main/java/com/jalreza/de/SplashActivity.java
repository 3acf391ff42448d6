/*
 * Shows a splash screen while a database is prepared and, when the stored licence state calls for
 * it, asks the Play billing service for in-app purchases so the full-version flag is cleared if
 * that product was cancelled or refunded. Each resume starts a database init task whose completion
 * starts a SplashTimer; when the timer ends it tries to read the local data and either retries or
 * moves on. Moving on happens once, guarded by navigated: storage permission is requested and,
 * once granted, the downloader activity opens. The billing callbacks and a wait loop share the
 * flags refundCheckNeeded, billingQueryActive and skipWait.
 */
package com.jalreza.de;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.android.vending.billing.IInAppBillingService;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.DebugLog;
import com.jalreza.de.units.InitDatabaseTask;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.PermissionRequester;
import com.jalreza.de.units.RepeatingCountdown;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements ServiceConnection, ActivityCompat.OnRequestPermissionsResultCallback,
        PermissionRequester.PermissionGrantedCallback {
    private SplashTimer myTimer;
    /**
     * Cleared when the user taps the splash image, which ends the wait loop early.
     */
    private boolean skipWait = true;
    private LicenceManager user;

    /**
     * Cleared when no check is needed, when binding throws, once the service connects, or when it
     * disconnects. If bindService returns false without throwing, it stays true and the wait loop
     * runs to its timeout.
     */
    private boolean refundCheckNeeded = true;
    /**
     * True only while onServiceConnected reads purchases; the finally block resets it even when
     * the query throws.
     */
    private boolean billingQueryActive = false;
    private boolean serviceBound = false;

    private IInAppBillingService billingService;

    private PermissionRequester permissionHelper;

    /**
     * Makes continueStartup act once, since a later resume starts a new SplashTimer that can
     * finish again.
     */
    private boolean navigated = false;

    private void openDownloader() {
        Intent intent = new Intent(this, SampleDownloaderActivity.class);
        startActivity(intent);
    }

    /**
     * Called when the local data loads; later calls do nothing, so the permission request and the
     * downloader start at most once per activity instance.
     */
    private void continueStartup() {
        if (!navigated) {
            navigated = true;
            permissionHelper.requestPermissions();
        }
    }

    /**
     * Called by PermissionRequester once the requested permission is granted, and it is the step
     * that leaves the splash for the downloader.
     */
    @Override
    public void onPermissionsGranted() {
        openDownloader();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logWarning("SplashActivity", "onCreate started");
        setContentView(R.layout.activity_splash);
        ImageView splashScreen = findViewById(R.id.splash);
        splashScreen.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        skipWait = false;
                    }
        });
        user = new LicenceManager(this);
        DebugLog.logWarning("SplashActivity", "after creating User");

        // A false result from checkFullVersion(true) means no refund check is made; otherwise the
        // billing service is bound and the check runs in onServiceConnected.
        if (!user.checkFullVersion(true)) {
            refundCheckNeeded = false;
            DebugLog.logWarning("SplashActivity", "\"full version\" check succeeded, skipping refund check");
        } else {
            try {
                DebugLog.logWarning("SplashActivity", "trying to bind service...");
                Intent serviceIntent =
                        new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // The explicit package limits the bind to the Play Store app, which hosts this
                // billing service.
                serviceIntent.setPackage("com.android.vending");
                // bindService reports whether the bind was started, and that value decides whether
                // onDestroy unbinds.
                serviceBound = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
                DebugLog.logWarning("SplashActivity", "bindService request sent");
            } catch (Exception e) {
                e.printStackTrace();
                refundCheckNeeded = false;
            }
        }
        // Polls every 100 ms and stops after 2000 ms, on a tap of the splash, or once neither a
        // pending refund check nor a running purchase query remains, so at most 20 rounds.
        // onCreate does not wait for this thread.
        Thread t = new Thread (new Runnable() {
            int timeout = 2000;
            int timeElapsed = 0;
            int delta = 100;

            @Override
            public void run() {
                while (timeElapsed < timeout &&
                        skipWait &&
                        (refundCheckNeeded || billingQueryActive)) {
                    try {
                        Thread.sleep(delta);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    timeElapsed += delta;
                    DebugLog.logWarning("SplashActivity", "waiting...");
                }
            }
        });
        t.start();

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Created here, but it is asked to request permissions only from continueStartup.
        permissionHelper = new PermissionRequester(this, permissions, true);

        DebugLog.logWarning("SplashActivity", "onCreate ended");
    }

    @Override
    protected void onDestroy() {
        // Unbinds only if the bind started and the service has not since disconnected, and cancels
        // the pending timer so it cannot call continueStartup after the activity is gone.
        if (serviceBound)
            unbindService(this);
        super.onDestroy();
        if (myTimer != null)
            myTimer.cancelTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.handleRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on every resume. Each completion cancels the earlier timer and starts a fresh
        // one in myTimer.
        InitDatabaseTask dbInitTask = new InitDatabaseTask();
        dbInitTask.execute(new InitDatabaseTask.InitCallback() {
            @Override
            public void onComplete() {
                if (myTimer != null)
                    myTimer.cancelTimer();
                // Any earlier timer is cancelled first so only one countdown at a time can reach
                // continueStartup; 1000 is the timeout handed to RepeatingCountdown.
                myTimer = new SplashTimer(1000);
                myTimer.startTimer();

            }

            @Override
            public Context getContext() {
                return SplashActivity.this;
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName serviceName, IBinder service) {
        DebugLog.logWarning("SplashActivity", "in onServiceConnected");
        billingService = IInAppBillingService.Stub.asInterface(service);

        // The query flag is raised before refundCheckNeeded is cleared, so the wait loop's
        // condition stays true across the switch.
        billingQueryActive = true;
        refundCheckNeeded = false;
        try {
            DebugLog.logWarning("SplashActivity", "trying to get purchases...");
            // Asks version 3 of the billing API for in-app products only, with no continuation
            // token.
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);

            // A response code of 0 means success; any other code is logged and the full-version
            // flag is left as it is.
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                DebugLog.logWarning("SplashActivity", "billingService response SUCCESS");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if ((purchaseDataList == null) || (purchaseDataList.size() <= 0)) {
                    DebugLog.logWarning("SplashActivity", "billingResponse INAPP_PURCHASE_DATA_LIST is empty or null");
                } else {
                    DebugLog.logWarning("SplashActivity", "billingResponse INAPP_PURCHASE_DATA_LIST not empty");
                    for (String data : purchaseDataList) {
                        DebugLog.logWarning("SplashActivity", "processing item: " + data);
                        // A malformed entry throws JSONException, which leaves the loop, so later
                        // entries are not checked.
                        JSONObject jo = new JSONObject(data);
                        if ("jalreza.de.full".equals(jo.getString("productId"))) {
                            // Only a state above 0 clears the flag: 1 is logged as CANCELLED, 2 as
                            // REFUNDED and, say, 5 as "UNKNOWN: 5", while state 0 leaves the flag
                            // unchanged.
                            if (jo.getInt("purchaseState") > 0) {
                                int purchaseState = jo.getInt("purchaseState");
                                // Purchase has been refunded or cancelled. Set "full version" flag false
                                String status = "UNKNOWN";
                                switch (purchaseState) {
                                    case 1:
                                        status = "CANCELLED";
                                        break;
                                    case 2:
                                        status = "REFUNDED";
                                        break;
                                    default:
                                        status += ": " + purchaseState;
                                        break;
                                }
                                DebugLog.logWarning("SplashActivity", "found purchase status: " + status);
                                user.setFullVersion(false);
                            }
                        }
                    }
                }
            } else {
                DebugLog.logWarning("SplashActivity", "billingService response FAILED (code " + response + ")");
            }
            DebugLog.logWarning("SplashActivity", ownedItems.toString());
            DebugLog.logWarning("SplashActivity", "getting purchases finished successfully");
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            billingQueryActive = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        DebugLog.logWarning("SplashActivity", "in onServiceDisconnected");
        // Clearing serviceBound keeps onDestroy from unbinding a lost connection, and clearing
        // refundCheckNeeded lets the wait loop end.
        serviceBound = false;
        billingService = null;
        refundCheckNeeded = false;
    }

    /**
     * Countdown that, on finishing, checks the local database and starts itself again until that
     * check passes.
     */
    private class SplashTimer extends RepeatingCountdown {

        SplashTimer(long timeout) {
            super(timeout);
        }

        /**
         * Closes the helper's database and then reads class names through it; any exception counts
         * as failure, so true means getClassNames returned without error.
         */
        private boolean loadLocalData() {
            DatabaseHelper db = DatabaseHelper.getInstance(SplashActivity.this);
            try {
                db.closeDatabase();
                db.getClassNames();
                return true;
            } catch(Exception e) {
                return false;
            }
        }

        @Override
        protected void onTick2(long millisUntilFinished) {
            // nothing to do
        }

        @Override
        protected void onFinish2() {
            boolean localDataOk = loadLocalData();
            if (localDataOk) {
                continueStartup();
            } else {
                // Starts the countdown again, so the check repeats until it passes or onDestroy
                // cancels the timer.
                startTimer();
            }
        }
    }
}
