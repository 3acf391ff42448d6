/*
 * Base activity for billing callbacks: onCreate builds a LicenceManager over this activity, and
 * both purchase callbacks mark it as purchased. A completed purchase also queues an in-app
 * notification through the application object.
 */
package com.jalreza.de;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.NotificationType;

@SuppressLint("Registered")
public class BaseBillingActivity extends Activity {

    protected LicenceManager userData;
    protected Context context;

    {
        context = this;
    }


    public void notifyEntitlement() {
        userData.setPurchased(true);

    }

    public void onPurchaseCompleted(String productId) {
        userData.setPurchased(true);
        Log.d("PURCHASE", "ON SUCCES DB UPDATED");
        // The cast throws ClassCastException unless the application object is a Fuhrerschein.
        Fuhrerschein app = (Fuhrerschein) getApplicationContext();
        app.getNotificationQueue().showNotification(NotificationType.InApp);

    }

    public void onBillingClosed() {

    }

    public void onRestoreFailed() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userData stays null until this runs, so notifyEntitlement and onPurchaseCompleted must
        // only be called after onCreate.
        userData = new LicenceManager(context);

    }

}
