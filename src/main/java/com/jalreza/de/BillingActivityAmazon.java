/*
 * Runs the Amazon in-app purchase screen: it builds the buy menu for the current build flavor,
 * sends purchase and restore requests through PurchasingService, and receives the answers in the
 * PurchasingListener callbacks. The listener is registered in onStart, so only requests whose
 * responses arrive after that reach this activity. Receipts from both a direct purchase and a
 * purchase-history query pass through handleReceipt. handleReceipt either reports a completed
 * purchase or a granted entitlement to the base class, then shows a result dialog through a small
 * AsyncTask. The purchaseStarted flag is shared between the purchase path and onBillingClosed and
 * decides whether closing billing also closes the screen.
 */
package com.jalreza.de;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.jalreza.de.units.BuildFlavor;
import com.jalreza.de.units.BillingLauncher;
import com.jalreza.de.units.DebugLog;
import com.jalreza.de.units.LicenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

/**
 * Acts as its own PurchasingListener, so every store response comes back as one of the
 * on...Response methods below.
 */
public class BillingActivityAmazon extends BaseBillingActivity implements PurchasingListener{

    /**
     * Holds the activity itself; dialogs are built on it and onStart takes its application context
     * for listener registration.
     */
    private Context context = this;
    /**
     * Only its isNetworkAvailable check is used here, as a gate before each store request or store
     * link.
     */
    private BillingLauncher connectivity = new BillingLauncher(this);
    /**
     * Becomes true only in onPurchaseCompleted; while it is false, onBillingClosed finishes the
     * activity.
     */
    private boolean purchaseStarted = false;

    /**
     * Created in onCreate before setupMenuItems runs, because setupMenuItems reads the price from
     * it; it is null until then.
     */
    LicenceManager licenceManager;

    @Override
    public void onBillingClosed(){
        super.onBillingClosed();
        if(!purchaseStarted) finish();
    }

    /**
     * Only a non-cancelled ENTITLED receipt for "jalreza.de.full" unlocks anything. isRestore
     * picks the restore path (silent grant plus restore dialog) over the purchase path (payment
     * dialog). A cancelled receipt is only logged: no fulfillment is reported and no dialog is
     * shown.
     */
    private void handleReceipt(Receipt receipt, boolean isRestore) {
        DebugLog.logWarning("BillingActivityAmazon", "handling recipt: " + receipt.toJSON());
        switch (receipt.getProductType()) {
            case ENTITLED:
                if (!receipt.isCanceled()) {
                    if (receipt.getSku().equals("jalreza.de.full")) {
                        DebugLog.logWarning("BillingActivityAmazon", "handleReceipt - success - ENTITLED, everything OK");
                        if(isRestore) {
                            onEntitlementGranted(true);
                        } else {
                            onPurchaseCompleted("jalreza.de.full");
                        }
                        // Fulfillment is reported only after the unlock call has been made for
                        // this receipt.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    } else {
                        DebugLog.logWarning("BillingActivityAmazon", "handleReceipt - fail - ENTITLED, incorrect sku");
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                        showMessageDialog(R.string.cAMAZON_INVALID_SKU);
                    }
                } else {
                    DebugLog.logWarning("BillingActivityAmazon", "handleReceipt - fail - ENTITLED, receipt is cancelled");
                }
                break;
            // Any product type other than ENTITLED is reported as UNAVAILABLE, with no dialog and
            // no unlock.
            default:
                DebugLog.logWarning("BillingActivityAmazon", "handleReceipt - fail - CONSUMABLE/SUBSCRIPTION");
                PurchasingService.notifyFulfillment(
                        receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
        }
    }

    /**
     * Builds a non-cancelable prompt. "Yes" opens the system wireless settings and "no" just
     * dismisses it; in neither case is the original request retried.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.cNO_INTERNET)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(i);
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setupMenuItems() {

        // These ids must exist in R.layout.billing, which onCreate sets before calling this
        // method.
        LinearLayout buyInAppMenuItem = findViewById(R.id.buyItemInApp);
        LinearLayout buyFullMenuItem = findViewById(R.id.buyItemFull);
        LinearLayout buyRestoreMenuItem = findViewById(R.id.buyItemRestore);

        LinearLayout appFdeMenuItem = findViewById(R.id.appJalrezaDe);
        LinearLayout appAndMenuItem = findViewById(R.id.appAndLearnsystem);
        LinearLayout appPaidMenuItem = findViewById(R.id.buyVollversion);

        // All six items start disabled. Only the three buy items are enabled again below, each
        // right after its click listener is attached, so none can be clicked without a handler.
        // The three app-link items stay disabled in this code.
        buyInAppMenuItem.setEnabled(false);
        buyFullMenuItem.setEnabled(false);
        buyRestoreMenuItem.setEnabled(false);

        appFdeMenuItem.setEnabled(false);
        appAndMenuItem.setEnabled(false);
        appPaidMenuItem.setEnabled(false);

        // flavor 4 shows the app links instead of the purchase options
        if(BuildFlavor.flavor == 4) {
            buyInAppMenuItem.setVisibility(View.GONE);
            buyFullMenuItem.setVisibility(View.GONE);
            buyRestoreMenuItem.setVisibility(View.GONE);
            findViewById(R.id.mainMenuSeparator1).setVisibility(View.GONE);
            findViewById(R.id.mainMenuSeparator2).setVisibility(View.GONE);

            appFdeMenuItem.setVisibility(View.VISIBLE);
            appAndMenuItem.setVisibility(View.VISIBLE);
            appPaidMenuItem.setVisibility(View.VISIBLE);
            findViewById(R.id.mainMenuSeparator3).setVisibility(View.VISIBLE);
            findViewById(R.id.mainMenuSeparator4).setVisibility(View.VISIBLE);

        } else {
            // Every flavor other than 4 shows the three purchase options and hides the app links
            // with their separators.
            buyInAppMenuItem.setVisibility(View.VISIBLE);
            buyFullMenuItem.setVisibility(View.VISIBLE);
            buyRestoreMenuItem.setVisibility(View.VISIBLE);
            findViewById(R.id.mainMenuSeparator1).setVisibility(View.VISIBLE);
            findViewById(R.id.mainMenuSeparator2).setVisibility(View.VISIBLE);

            appFdeMenuItem.setVisibility(View.GONE);
            appAndMenuItem.setVisibility(View.GONE);
            appPaidMenuItem.setVisibility(View.GONE);
            findViewById(R.id.mainMenuSeparator3).setVisibility(View.GONE);
            findViewById(R.id.mainMenuSeparator4).setVisibility(View.GONE);

        }

        buyInAppMenuItem.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // No store request is sent without a network; the user is offered the wireless
                // settings instead.
                if (!connectivity.isNetworkAvailable()) {
                    showNoInternetDialog();
                } else

                    try {
                        // Both calls are asynchronous. User data answers through
                        // onUserDataResponse and the purchase through onPurchaseResponse, and the
                        // purchase does not wait for the user data. An exception thrown here is
                        // only printed, so the user sees no message.
                        PurchasingService.getUserData();
                        PurchasingService.purchase("jalreza.de.full");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
            }
        });
        buyInAppMenuItem.setEnabled(true);

        // Opens the full app's store page through an ACTION_VIEW intent rather than starting an
        // in-app purchase; it still requires a network first.
        buyFullMenuItem.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!connectivity.isNetworkAvailable()) {
                    showNoInternetDialog();
                } else

                    try{
                        // open the amazon store page of the full app
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jalreza.de.full"));
                        startActivity(intent2);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
            }
        });

        buyFullMenuItem.setEnabled(true);

        // Restore asks the store for the purchase history through checkPurchase2. The result
        // arrives in onPurchaseUpdatesResponse.
        buyRestoreMenuItem.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!connectivity.isNetworkAvailable()) {
                    showNoInternetDialog();
                } else
                    checkPurchase2();
            }
        });
        buyRestoreMenuItem.setEnabled(true);

        ((TextView) findViewById(R.id.priceFull)).setText(licenceManager.getPrice());
        ((TextView) findViewById(R.id.priceInApp)).setText(licenceManager.getPrice());
        ((TextView) findViewById(R.id.priceRestore)).setText("0 \u20ac");
    }

    /**
     * Takes a string resource id, not text. OK only dismisses the dialog, so the activity stays
     * open.
     */
    private void showMessageDialog(int text) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(text).setCancelable(false)
                .setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }

    /**
     * Marks the purchase as started before the dialog task runs, so a later onBillingClosed leaves
     * the screen open. The argument here is the sku passed from handleReceipt.
     */
    public void onPurchaseCompleted(String purchaseToken) {
        super.onPurchaseCompleted(purchaseToken);
        purchaseStarted = true;
        new PaymentSuccessTask().execute(1);
    }

    /**
     * Reached from onPurchaseUpdatesResponse when the store returns an empty receipt list. Its
     * dialog only dismisses, so the user stays on the buy screen.
     */
    public void onRestoreFailed(){
        super.onRestoreFailed();
        new RestoreFailTask().execute( 0 );
    }

    /**
     * Passing true to getPurchaseUpdates asks the store for the whole purchase history instead of
     * only changes since the last query. User data is requested first, but both answers come back
     * asynchronously.
     */
    public void checkPurchase2() {
        DebugLog.logWarning("BillingActivityAmazon", "checkPurchase()");
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);
    }

    /**
     * The base class is notified of the entitlement in every case. incrementCounter only decides
     * whether the restore-success dialog, whose OK finishes the activity, is shown.
     */
    public void onEntitlementGranted(boolean incrementCounter){
        super.notifyEntitlement();
        if(incrementCounter) {
            new RestoreSuccessTask().execute(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set and licenceManager created before setupMenuItems, which looks up
        // views and reads the price.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing);

        licenceManager = new LicenceManager(this);

        ((TextView)findViewById(R.id.toolbarTitle)).setText(R.string.CBUY_FULLVERSION_HEADER);

        View backButton;

        backButton = findViewById(R.id.toolbarBackButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.toolbarSearchButton).setVisibility(View.GONE);

        setupMenuItems();

        // Logs whether the store library runs in sandbox mode, which tells apart test responses
        // from real ones when reading the logs.
        DebugLog.logWarning("BillingActivityAmazon", "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
    }

    /**
     * Logs the result of a product data request.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        // Only logs. A status that has no case here, such as FAILED, matches neither branch and
        // does nothing.
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        DebugLog.logWarning("BillingActivityAmazon", "onProductDataResponse: request status is " + status);

        switch (status) {
            case SUCCESSFUL:
                final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
                DebugLog.logWarning("BillingActivityAmazon", "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
                break;
            case NOT_SUPPORTED:
                DebugLog.logError("BillingActivityAmazon", "onProductDataResponse: failed, should retry request");
                break;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // The request id and user id are used only for the log line below.
        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        DebugLog.logWarning("BillingActivityAmazon", "onPurchaseResponse: requestId - " + requestId
                + ", userId - " + userId
                + ", status - " + status);

        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();

                DebugLog.logWarning("BillingActivityAmazon", "onPurchaseResponse receipt: " + receipt.toJSON());

                // false selects the purchase path in handleReceipt, which leads to the
                // payment-success dialog rather than the restore dialog.
                handleReceipt(receipt, false);

                break;
            case ALREADY_PURCHASED:
                DebugLog.logInfo("BillingActivityAmazon", "onPurchaseResponse: item already purchased");
                // purchaseStarted is still false here, so onBillingClosed asks the activity to
                // finish. The entitlement is still passed to the base class, but no restore dialog
                // is shown.
                onBillingClosed();
                onEntitlementGranted(false);
                break;
            case INVALID_SKU:
                DebugLog.logError("BillingActivityAmazon", "onPurchaseResponse: invalid sku! (onProductDataResponse should have disabled buy button already)");
                showMessageDialog(R.string.cAMAZON_INVALID_SKU);
                break;
            // A failed purchase is only logged; the screen stays as it was and no dialog is shown.
            case FAILED:
                DebugLog.logWarning("BillingActivityAmazon", "onPurchaseResponse: failed");
                break;
            case NOT_SUPPORTED:
                DebugLog.logWarning("BillingActivityAmazon", "onPurchaseResponse: not supported");
                showMessageDialog(R.string.cAMAZON_PURCHASE_NOT_SUPPORTED);
                break;
        }
    }

    /** Called with the result of {@link PurchasingService#getPurchaseUpdates(boolean)}.
     * @param purchaseUpdatesResponse The response for this api call.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        DebugLog.logWarning("BillingActivityAmazon", "onPurchaseUpdatesResponse: " + "requestId ("
                + purchaseUpdatesResponse.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + purchaseUpdatesResponse.getRequestStatus()
                + ") userId ("
                + purchaseUpdatesResponse.getUserData().getUserId() + ")");
        // The receipts are logged before the status is checked, so they appear in the log even for
        // a failed request.
        final PurchaseUpdatesResponse.RequestStatus requestStatus = purchaseUpdatesResponse.getRequestStatus();

        DebugLog.logWarning("BillingActivityAmazon", "Receipts: " + purchaseUpdatesResponse.getReceipts());
        switch (requestStatus) {
            case FAILED:
            case NOT_SUPPORTED:
            {
                showMessageDialog(R.string.cAMAZON_PURCHASE_CHECK_FAILED);
                DebugLog.logError("BillingActivityAmazon", "onPurchaseUpdatesResponse: failed, should retry request");
                break;
            }
            case SUCCESSFUL:
                final ArrayList<Receipt> receiptList = new ArrayList<Receipt>(purchaseUpdatesResponse.getReceipts());
                // An empty list shows the restore-failure dialog. For example, one uncancelled
                // receipt for "jalreza.de.full" leads to one restore-success dialog. A list
                // holding only cancelled receipts leads to neither dialog, because handleReceipt
                // just logs them.
                if(receiptList.isEmpty())
                    onRestoreFailed();

                for (final Receipt receipt : receiptList) {
                    DebugLog.logWarning("BillingActivityAmazon", "sending receipt to handle");
                    handleReceipt(receipt, true);
                }

                // When the store has more receipts, another history request is sent, and its
                // answer comes back through this same method.
                if (purchaseUpdatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(true);
                }
                break;
        }
    }

    /** Shows the full version text with the current year.
     */
    @Override
    protected void onResume() {
        ((TextView) findViewById(R.id.buyItemFullTextMain)).setText(getString(R.string.cBUY_FULL, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        // The text is set on every resume, so the year shown is read again each time the screen
        // returns to the foreground.
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration uses the application context and happens on each start. An exception is
            // only printed, and in that case store responses do not reach this activity.
            PurchasingService.registerListener(context.getApplicationContext(), this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /** this method receives user information from the marketplace
     */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse) {
        // Success is only logged. FAILED and NOT_SUPPORTED both show the "no user" dialog, but the
        // purchase or history request sent alongside is not cancelled.
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                DebugLog.logWarning("BillingActivityAmazon", "onUserDataResponse: status SUCCESSFUL, userID: " + userDataResponse.getUserData().getUserId() + " , marketplace: " + userDataResponse.getUserData().getMarketplace());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                DebugLog.logWarning("BillingActivityAmazon", "onUserDataResponse failed, status code is " + status);
                showMessageDialog(R.string.cAMAZON_NO_USER);
                break;
        }
    }

    /**
     * Does no work in the background; doInBackground returns null, and onPostExecute shows the
     * payment-success dialog on the main thread. The second setIcon replaces the first one. OK
     * finishes the activity.
     */
    private class PaymentSuccessTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPostExecute( Integer result ) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage( R.string.cPAYMENT_SUCCESS)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return null;
        }
    }

    /**
     * Same empty background step. Its dialog's OK only dismisses, so the user can try restoring
     * again or buy instead.
     */
    private class RestoreFailTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPostExecute( Integer result ) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.cRESTORE_FAIL_AMAZON)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return null;
        }
    }

    /**
     * Shown once for each restored receipt that reaches handleReceipt with isRestore true. OK
     * finishes the activity.
     */
    private class RestoreSuccessTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPostExecute( Integer result ) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.cRESTORE_SUCCESS)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return null;
        }
    }
}
