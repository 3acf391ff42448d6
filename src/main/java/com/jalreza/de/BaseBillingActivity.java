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


    public void onDataChanged() {
        userData.setPurchased(true);

    }

    public void onPurchaseSucceeded(String productId) {
        userData.setPurchased(true);
        Log.d("PURCHASE", "ON SUCCES DB UPDATED");
        Fuhrerschein app = (Fuhrerschein) getApplicationContext();
        app.getAppModel().update(NotificationType.InApp);

    }

    public void onPurchaseIdle() {

    }

    public void onDataReset() {
        userData.setPurchased(true);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userData = new LicenceManager(context);

    }

}
