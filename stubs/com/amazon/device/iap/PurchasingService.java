// Stand-in for Amazon's In-App Purchasing SDK (v2). The Amazon Appstore can't be had here, so this
// answers as a store where nothing was ever bought: no receipt is owned and a purchase ends FAILED
// (what a cancelled buy gives). Answers arrive on the main thread, like the SDK's.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;

public final class PurchasingService {
    /**
     * Fixed to true in this stub, while the SDK sets it by whether the app runs against the
     * sandbox tester.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;
    private static UserData user;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        // In this stub the user id is the ANDROID_ID and the marketplace is always DE; the SDK
        // takes both from the Appstore account.
        user = new UserData(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "DE");
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        answer(() -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        // The sku is ignored here: every purchase fails the same way.
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        // reset is ignored here; in the SDK, true asks for all receipts again rather than only the
        // changes since the last call.
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, new ArrayList<>(), false)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // Nothing is owned here, so there is nothing to fulfil.
    }

    private static void answer(Runnable response) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
