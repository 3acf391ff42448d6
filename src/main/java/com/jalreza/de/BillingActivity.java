/*
 * Runs the screen where the user unlocks the full version, either by an in-app purchase through
 * the bound billing service, by opening the store page of the separate full app, or by restoring
 * an earlier purchase. onCreate binds the billing service and builds the menu, whose click
 * handlers check the network first and then call the service. A purchase goes out through
 * startIntentSenderForResult and comes back in onActivityResult, which parses the purchase data
 * and sets the full-version flag. A restore runs the service query on a background task and shows
 * its result dialog on the UI thread.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import com.jalreza.de.units.BillingLauncher;
import com.jalreza.de.units.BuildFlavor;
import com.jalreza.de.units.AnalyticsLogger;
import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.NotificationType;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own ServiceConnection, so binding, connecting and unbinding all go through
 * this instance.
 */
public class BillingActivity extends Activity implements ServiceConnection {

    /**
     * Null until onServiceConnected runs after the asynchronous bind, and null again after a
     * disconnect; every use sits inside a try block that catches the resulting exception.
     */
    IInAppBillingService billingService;
    LicenceManager appSettings;
    private BillingLauncher billingChecker;
    /**
     * Set to the activity itself at construction, so dialogs and helpers built from it are tied to
     * this activity's window.
     */
    private Context context = this;

    private void openSyncSettings(DialogInterface dlg, int which) {
        startActivity(new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS));
        dlg.dismiss();
    }

    private void dismissAndFinish(DialogInterface dlg, int which) {
        dlg.dismiss();
        finish();
    }

    // Flavor 4 hides the purchase entries and shows the links to the other apps instead.
    private void updateMenuVisibility() {
        LinearLayout btnBuyInApp = findViewById(R.id.buyItemInApp);
        LinearLayout btnBuyFull = findViewById(R.id.buyItemFull);
        LinearLayout btnRestore = findViewById(R.id.buyItemRestore);
        LinearLayout btnJalrezaApp = findViewById(R.id.appJalrezaDe);
        LinearLayout btnLernsystemApp = findViewById(R.id.appAndLearnsystem);
        LinearLayout btnBuyVollversion = findViewById(R.id.buyVollversion);
        // All entries start disabled and are only enabled after their click listener is attached
        // below, so no entry is ever clickable without a handler.
        btnBuyInApp.setEnabled(false);
        btnBuyFull.setEnabled(false);
        btnRestore.setEnabled(false);
        btnJalrezaApp.setEnabled(false);
        btnLernsystemApp.setEnabled(false);
        btnBuyVollversion.setEnabled(false);
        if (BuildFlavor.flavor == 4) {
            btnBuyInApp.setVisibility(View.GONE);
            btnBuyFull.setVisibility(View.GONE);
            btnRestore.setVisibility(View.GONE);
            findViewById(R.id.mainMenuSeparator1).setVisibility(View.GONE);
            findViewById(R.id.mainMenuSeparator2).setVisibility(View.GONE);

            btnJalrezaApp.setVisibility(View.VISIBLE);
            btnLernsystemApp.setVisibility(View.VISIBLE);
            btnBuyVollversion.setVisibility(View.VISIBLE);
            findViewById(R.id.mainMenuSeparator3).setVisibility(View.VISIBLE);
            findViewById(R.id.mainMenuSeparator4).setVisibility(View.VISIBLE);
        } else {
            btnBuyInApp.setVisibility(View.VISIBLE);
            btnBuyFull.setVisibility(View.VISIBLE);
            btnRestore.setVisibility(View.VISIBLE);
            findViewById(R.id.mainMenuSeparator1).setVisibility(View.VISIBLE);
            findViewById(R.id.mainMenuSeparator2).setVisibility(View.VISIBLE);

            btnJalrezaApp.setVisibility(View.GONE);
            btnLernsystemApp.setVisibility(View.GONE);
            btnBuyVollversion.setVisibility(View.GONE);
            findViewById(R.id.mainMenuSeparator3).setVisibility(View.GONE);
            findViewById(R.id.mainMenuSeparator4).setVisibility(View.GONE);
        }
        // Listeners are wired for all six entries whatever the flavor, since the hidden ones
        // cannot be tapped anyway.
        btnBuyInApp.setOnClickListener(v -> onBuyInAppClick(v));
        btnBuyInApp.setEnabled(true);
        btnBuyFull.setOnClickListener(v -> onBuyFullClick(v));
        btnBuyFull.setEnabled(true);
        btnRestore.setOnClickListener(v -> onRestoreClick(v));
        btnRestore.setEnabled(true);
        btnJalrezaApp.setOnClickListener(v -> onJalrezaClick(v));
        btnJalrezaApp.setEnabled(true);
        btnLernsystemApp.setOnClickListener(v -> onLearnsystemClick(v));
        btnLernsystemApp.setEnabled(true);
        btnBuyVollversion.setOnClickListener(v -> openSettingsLogin(v));
        btnBuyVollversion.setEnabled(true);
    }

    /**
     * Not cancelable: the user must either open the account sync settings and stay, or answer no,
     * which closes the whole activity.
     */
    private void showAccountNeededDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(R.string.cGOOGLE_PLAY_ACCOUNT_NEEDED).setCancelable(false)
                .setPositiveButton("Ja", (dialog, which) -> openSyncSettings(dialog, which)).
                        setNegativeButton("Nein", (dialog, id) -> finishAndDismiss(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown when no activity can handle the store link, leaving the user on this screen.
     */
    private void showMarketUnavailableDialog() {
        new AlertDialog.Builder(this.context).setMessage(R.string.cBUY_NO_MARKET)
                .setCancelable(false).setNeutralButton(R.string.cOK, (d, which) -> d.dismiss()).show();
    }

    /**
     * Confirming this dialog also finishes the activity, because a successful restore leaves
     * nothing to buy.
     */
    private void showRestoreSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(this.context.getString(R.string.cRESTORE_SUCCESS)).setCancelable(false)
                .setPositiveButton(getString(R.string.cOK),
                        (dialog, which) -> dismissAndFinish(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showAlreadyPurchasedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(this.context.getString(R.string.cALREADY_PURCHASED)).setCancelable(false)
                .setPositiveButton(getString(R.string.cOK),
                        (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showRestoreFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(this.context.getString(R.string.cRESTORE_FAIL)).setCancelable(false)
                .setPositiveButton(getString(R.string.cOK),
                        (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The positive answer opens the wireless settings without dismissing the dialog, so it is
     * still there when the user returns.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(this.context.getString(R.string.cNO_INTERNET)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        (dialog, which) -> openWirelessSettings(dialog, which))
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void openWirelessSettings(DialogInterface dialog, int which) {
        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    /**
     * Asks the billing service, API version 3, for a buy intent for the full-version in-app item,
     * passing the constant string as developer payload.
     */
    private void onBuyInAppClick(View v) {
        AnalyticsLogger.logEvent(this, "Billing", "Click", "Buy In App");
        if (!this.billingChecker.isNetworkAvailable()) {
            this.showNoInternetDialog();
            return;
        }
        try {
            Bundle buyIntentBundle = this.billingService.getBuyIntent(3, this.getPackageName(),
                    "jalreza.de.full", "inapp",
                    "bGoa+sdV7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
            // Code 0 means OK, 3 means billing unavailable, which is treated as a missing store
            // account, and 7 means the item is already owned; any other code does nothing.
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            switch (responseCode) {
                case 0: {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent == null) break;
                    // Request code 1001 is the value onActivityResult checks to recognise the
                    // result of this purchase flow.
                    this.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    break;
                }
                case 3: {
                    this.showAccountNeededDialog();
                    break;
                }
                case 7: {
                    AnalyticsLogger.logEvent(this, "Billing", "Result", "Already purchased");
                    this.showAlreadyPurchasedDialog();
                    break;
                }
            }
        } catch (Exception e) {
            // Also reached when the service is not yet connected and billingService is null, so a
            // tap before the bind completes shows the account dialog.
            e.printStackTrace();
            this.showAccountNeededDialog();
        }
    }

    /**
     * Sends the user to the store listing of the separate full-version package rather than buying
     * in-app.
     */
    private void onBuyFullClick(View v) {
        AnalyticsLogger.logEvent(this, "Billing", "Click", "Buy Full Version");
        if (!this.billingChecker.isNetworkAvailable()) {
            this.showNoInternetDialog();
            return;
        }
        try {
            Intent marketIntent = new Intent("android.intent.action.VIEW");
            marketIntent.setData(Uri.parse("market://details?id=com.jalreza.de.full"));
            this.startActivity(marketIntent);
        } catch (ActivityNotFoundException marketIntentBundle) {
            marketIntentBundle.printStackTrace();
            this.showMarketUnavailableDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The network check runs on the UI thread before the task starts, so an offline tap never
     * reaches the service.
     */
    private void onRestoreClick(View v) {
        AnalyticsLogger.logEvent(this, "Billing", "Click", "Restore previous purchase");
        if (!this.billingChecker.isNetworkAvailable()) {
            this.showNoInternetDialog();
            return;
        }
        // The argument is not read by the task; the service call runs off the UI thread and the
        // dialog comes back through onPostExecute.
        new PurchaseRestoreTask().execute(0);
    }

    /**
     * Both link entries open the same web page; only their menu position differs.
     */
    private void onJalrezaClick(View v) {
        if (!this.billingChecker.isNetworkAvailable()) {
            this.showNoInternetDialog();
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("http://www.learning-portal.example"));
        startActivity(intent);
    }

    private void onLearnsystemClick(View v) {
        if (!this.billingChecker.isNetworkAvailable()) {
            this.showNoInternetDialog();
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("http://www.learning-portal.example"));
        startActivity(intent);
    }

    /**
     * The extra tells the settings screen to open with its login, which is how flavor 4 reaches
     * the full version.
     */
    private void openSettingsLogin(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("login", true);
        this.startActivity(intent);
    }

    private void finishAndDismiss(DialogInterface dialog, int which) {
        this.finish();
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 matches the request code used when the buy intent was launched.
        if (requestCode == 1001) {
            if (data == null) {
                return;
            }
            // The response code, signature and several JSON fields are read but their values are
            // discarded.
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d("BillingActivity", "Activity result.");
            // -1 is Activity.RESULT_OK; a cancelled or failed purchase with this request code
            // leaves the activity open and changes nothing.
            if (resultCode == -1) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // getString throws JSONException when a key is absent, so a purchase record
                    // lacking any of these fields is caught below and never unlocks the full
                    // version.
                    jo.getString("orderId");
                    jo.getString("purchaseTime");
                    jo.getString("purchaseState");
                    jo.getString("developerPayload");
                    Log.d("BillingActivity", "You have bought the " + sku + ". Excellent choice, adventurer!.");
                    DatabaseHelper.getInstance(this.context);
                    String query = "inapp:" + this.getPackageName() + ":jalreza.de.full";
                    // The platform's static test product is consumed right away so it can be
                    // bought again during testing; real purchases are kept.
                    if (sku.equals("android.test.purchased")) {
                        int consumeCode = this.billingService.consumePurchase(3, this.getPackageName(), query);
                        Log.d("BillingActivity", "consumePurchase response: " + consumeCode);
                    }
                    // Only after the flag is stored is the success logged, the in-app notification
                    // queued on the application object and the screen closed.
                    this.appSettings.setFullVersion(true);
                    AnalyticsLogger.logEvent(this, "Billing", "Result", "Purchase Succeeded");
                    ((Fuhrerschein) this.getApplicationContext()).getNotificationQueue().showNotification(NotificationType.InApp);
                    this.finish();
                } catch (JSONException e) {
                    Log.d("BillingActivity", "Failed to parse purchase data.");
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any request code other than the purchase one is logged here as a failed purchase.
            AnalyticsLogger.logEvent(this, "Billing", "Result", "Purchase Failed");
            Log.d("PURCHASE", "Error buying.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.billing);
        try {
            // Targets the store's billing service by action and package; flag 1 is
            // BIND_AUTO_CREATE, so the service is started if needed, and onServiceConnected fires
            // later.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            this.bindService(serviceIntent, this, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both helpers must exist before updateMenuVisibility, because every click handler it
        // installs calls billingChecker.
        this.appSettings = new LicenceManager(this);
        this.billingChecker = new BillingLauncher(this.context);
        TextView header = this.findViewById(R.id.toolbarTitle);
        header.setText(R.string.CBUY_FULLVERSION_HEADER);
        // The toolbar back button finishes the activity, the same as the system back key.
        this.findViewById(R.id.toolbarBackButton).setOnClickListener(v -> onBackClicked(v));
        this.findViewById(R.id.toolbarSearchButton).setVisibility(View.GONE);
        this.updateMenuVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped in try because the bind in onCreate may have failed, in which case unbinding
            // throws.
            this.unbindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        TextView buyFullText = this.findViewById(R.id.buyItemFullTextMain);
        // The label shows the larger of the build's edition year and the device clock's year, so a
        // device clock set behind the edition year still shows the edition year; it is recomputed
        // on every resume.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int latestYear = Math.max(BuildFlavor.editionYear, currentYear);
        buyFullText.setText(this.getString(R.string.cBUY_FULL, String.valueOf(latestYear)));
        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the raw binder in the generated AIDL proxy; from here on the purchase and restore
        // calls can reach the service.
        this.billingService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared on disconnect so later calls fail into their catch blocks instead of using a
        // dead binder.
        this.billingService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Looks up the owned in-app items and unlocks the full version if it is among them.
    private class PurchaseRestoreTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Returns 1 when the full-version item is among the owned in-app purchases, and 0 on any
         * other outcome, including exceptions.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            Log.d("ASYNC", "BACKGROUND");
            try {
                // Pauses briefly before querying the service; the reason is not shown in this
                // code.
                Thread.sleep(200L);
                // A null continuation token asks for the first page of owned items only.
                Bundle entitlementsBundle = billingService.getPurchases(3, getPackageName(), "inapp", null);
                // A non-zero response code skips the loop and falls through to the failure log.
                if (entitlementsBundle.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> entitlements = entitlementsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = entitlementsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    entitlementsBundle.getStringArrayList("INAPP_DATA_SIGNATURE");
                    entitlementsBundle.getString("INAPP_CONTINUATION_TOKEN");
                    // Either list missing counts as nothing owned, so the result is a failed
                    // restore.
                    if (entitlements != null && purchaseDataList != null) {
                        // The item and data lists are parallel, index i in one matching index i in
                        // the other; the loop bound comes from the data list but reads SKUs from
                        // the item list.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            if (!entitlements.get(i).equals("jalreza.de.full"))
                                continue;
                            BillingActivity.this.appSettings.setFullVersion(true);
                            AnalyticsLogger.logEvent(BillingActivity.this, "Billing", "Result",
                                    "Restore succeeded");
                            return 1;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions, such as a null billingService before the bind completes, return 0
                // without logging the failed-restore event.
                return 0;
            }
            AnalyticsLogger.logEvent(BillingActivity.this, "Billing", "Result",
                    "Restore failed");
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, so showing a dialog here is allowed; only the value 1 counts
            // as success.
            if (result == 1) {
                BillingActivity.this.showRestoreSuccessDialog();
            } else {
                BillingActivity.this.showRestoreFailDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.d("ASYNC", "BEFORE");
        }
    }

}
