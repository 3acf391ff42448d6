/*
 * Logs a user in against the licence server in the background and turns the reply into stored
 * licence state and queued notifications. onPreExecute, on the UI thread, builds the form query
 * with the hashed password and device id and disables the button, and doInBackground posts it.
 * onPostExecute re-enables the button, walks the XML reply and updates the BaseUser store. It then
 * queues at most one notification and either finishes the activity or shows the next queued
 * dialog. The showErrors flag separates an interactive login from a silent one.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.jalreza.de.Fuhrerschein;
import com.jalreza.de.R;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginTask extends AsyncTask<Integer, Integer, String> {

    private URL url;
    private Context context;
    private BaseUser sessionStore;
    private String query;
    /**
     * sessionId and productId are filled from the sid and product tags of the reply.
     */
    private String sessionId;
    private int productId = 0;
    /**
     * When true, errors and the success toast are shown and an error-free reply finishes the
     * activity; when false, the notification queue is shown instead.
     */
    private boolean showErrors;
    /**
     * deviceId is computed in onPreExecute and later compared with the deviceID tag of the reply.
     */
    private String username, password, deviceId;
    private Button loginButton;

    public LoginTask(BaseUser licenceManager, Context context, String Username, String Password, boolean showErrors, Button loginButton) {
        sessionId = "";
        this.context = context;
        this.sessionStore = licenceManager;
        try {
            this.url = new URL("https://www.app-server.example/iFConnect/ifConnectApp.asp");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.username = Username;
        this.password = Password;
        this.showErrors = showErrors;
        this.loginButton = loginButton;
        }

    /**
     * Looks up a string resource by the given name, so error texts from the server act as resource
     * names. The dialog is shown only when showErrors is set, and an exception while showing it is
     * caught and logged.
     */
    private void showMessage(final String resName) {

        int res = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        String message = context.getString(res);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Check whether registered device is banned
                        if (resName.equals("cINVALID_DEVICE"))
                            ((Activity)context).finish();

                    }
                });

        AlertDialog alert11 = builder.create();

        if (showErrors)
            try {
                alert11.show();
            } catch (Exception e) {
                        e.printStackTrace();
                    }
    }





    @Override
    protected String doInBackground(Integer... params) {
        Log.d("UserLoginTask", "doInBackground started");

        try {
            // Runs off the UI thread; any exception from the POST is logged and becomes null,
            // which onPostExecute reports as a connection failure.
            return AppUtils.postRequest("https://www.app-server.example/iFConnect/ifConnectApp.asp", query, true);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {

        Log.d("UserLoginTask", "onPostExecute started");

        try
        {
            // Re-enables the button that onPreExecute disabled; a null loginButton is tolerated by
            // catching the exception.
            this.loginButton.setEnabled(true);
        } catch (NullPointerException ex) {
        }

        if (result != null) {
            XmlPullParser xpp;

            // A failure to create the parser ends processing, with a toast when showErrors is set,
            // and leaves the stored licence unchanged.
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(result));

            } catch (XmlPullParserException e) {
                e.printStackTrace();
                if (showErrors)
                    Toast.makeText(context,
                            R.string.cUKNOWN_SERVER_ACTION, Toast.LENGTH_SHORT)
                            .show();
                return;
            }


            int eventType = 0;
            boolean error = false;
            String deviceID = "";

            // Version and old licence state are read before parsing, so the checks below compare
            // the state before this reply with the state after it.
            String version = sessionStore.getVersionType();
            String oldstatus = sessionStore.getLicenceState();
            // finish starts as showErrors and is cleared by an error tag, so only an interactive
            // login without errors closes the activity.
            boolean finish = showErrors;

            try {
                eventType = xpp.getEventType();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                if (showErrors)
                    Toast.makeText(context,
                            R.string.cUKNOWN_SERVER_ACTION, Toast.LENGTH_SHORT)
                            .show();
                return;
            }

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // For each tag of interest, next() moves onto its text node and getText reads
                    // the value; the loop's own next() then steps on to the end tag.
                    if (xpp.getName().equals("error")) {
                        error = true;
                        finish = false;
                        try {
                            xpp.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Apart from this one case, the server text is used directly as a resource
                        // name; cINVALID_DEVICE also finishes the activity once dismissed. Every
                        // error tag logs the user out.
                        if (xpp.getText().equals("Arguments invalid: empty"))
                            showMessage("cERROR_NO_LOGINANDPASSWORD");
                        else
                            showMessage(xpp.getText());
                        sessionStore.logout();
                    } else if (xpp.getName().equals("user")) {
                        // A user tag clears the old session before saving the credentials just
                        // used, so a successful reply replaces any stored credentials with these.
                        sessionStore.logout();
                        sessionStore.saveCredentials(username, password);
                    } else if (xpp.getName().equals("status")) {
                        String status;
                        try {
                            xpp.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        status = xpp.getText();

                        // Stored right away, so getLicenceState after the loop returns this value.
                        sessionStore.setLicenceState(status);

                    } else if (xpp.getName().equals("product")) {
                        try {
                            xpp.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The tag may be present with a non-numeric value
                        try {
                            // A non-numeric product value is logged and leaves productId at its
                            // previous value, which is 0 by default.
                            productId = Integer.parseInt(xpp.getText());
                        } catch (NumberFormatException ex) {
                            Log.d("UserLoginTask", "product id tag value is NaN: " + xpp.getText() );
                        }
                    } else if (xpp.getName().equals("sid")) {
                        try {
                            xpp.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        sessionId = xpp.getText();

                    } else if (xpp.getName().equals("expire")) {
                        String expire;

                        try {
                            xpp.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        expire = xpp.getText();

                        sessionStore.setPrice(expire);
                    }
                    else if (xpp.getName().equals("deviceID")) {

                        try {
                            xpp.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Kept local; an empty or single-character value is ignored by the device
                        // check below.
                        deviceID = xpp.getText();
                    }
                }

                try {
                    // Any parse or read failure mid-document aborts with a toast when showErrors
                    // is set, and values already stored from earlier tags stay stored.
                    eventType = xpp.next();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (showErrors)
                        Toast.makeText(context,
                                R.string.cUKNOWN_SERVER_ACTION, Toast.LENGTH_SHORT)
                                .show();
                    return;
                }

            }

            String status = sessionStore.getLicenceState();

            Date expiry = sessionStore.getLicenceExpiry();
            Date now = new Date();

            LicenceDialogs dialogs = new LicenceDialogs(context);

            boolean showDeviceChangedPrompt = false;
            boolean showFirstLernsystemLogin = false;
            boolean showPrelimaryLernsystemLogin = false;
            boolean showLernsystemUnlock = false;
            boolean showAppLocked = false;
            boolean showLernsystemExpired = false;
            boolean showLernsystemChangeToBounce = false;

            // The device-change case needs all of these: no error, not a full version, a licence
            // that is ACTIVE after this reply, and a server device id longer than one character
            // that differs from the one sent in onPreExecute.
            if (!error && !sessionStore.checkFullVersion(true) && sessionStore.getLicenceState().equals("ACTIVE") && deviceID != null && deviceID.trim().length() > 1) {
                // the device ID returned by the server differs from the one stored locally
                if (!deviceId.equals(deviceID)) {
                    showDeviceChangedPrompt = true;
                }
            }

            // PRELIMARY leads to a notification only when a login button exists.
            if (!error && status.equals("PRELIMARY"))
            {
                if (loginButton != null)
                    showPrelimaryLernsystemLogin = true;
            }

            // Show popup to explain things if this is the first login & app is locked
            if (!error && showErrors && !dialogs.isLoginDone() && version.equals("LITE") && status.equals("NEW"))
            {
                showFirstLernsystemLogin = true;
            }

            // Example: version LITE before the login, status ACTIVE after it, showErrors true and
            // no error select the unlock message. If the device check also matched, the device
            // prompt wins, because the chain below queues only the first flag that is set.
            if (!error && showErrors && version.equals("LITE") && status.equals("ACTIVE"))
            {
                showLernsystemUnlock = true;
            }

            if (!error && version.equals("UNLOCK") && status.equals("NEW"))
            {
                showAppLocked = true;
            }

            // The expiry notice fires only on the transition into EXPIRED, so repeated logins with
            // a licence that is already expired stay silent.
            if (!error && !oldstatus.equals("EXPIRED") && status.equals("EXPIRED") && !sessionStore.checkFullVersion(true) )
            {
                showLernsystemExpired = true;
            }

            if (!error && version.equals("UNLOCK") && status.equals("BOUNCE") )
            {
                showLernsystemChangeToBounce = true;
            }

            // The application object must be Fuhrerschein; its queue collects notifications that
            // are shown one after another later.
            NotificationQueue questionQueue = ((Fuhrerschein)context.getApplicationContext()).getNotificationQueue();

            // Dialogs put on queue here
            if (showDeviceChangedPrompt)
            {
                // refreshLicence runs on a device change even when showErrors is false; only the
                // queued notice depends on the flag.
                sessionStore.refreshLicence();
                if (showErrors)
                    questionQueue.push(NotificationType.DeviceLimitExceeded);
            } else if (showFirstLernsystemLogin)
            {
                questionQueue.push(NotificationType.FirstLernsystemLogin);
            } else if (showPrelimaryLernsystemLogin)
            {
                questionQueue.push(NotificationType.PrelimaryLernsystemLicence);
            } else if (showLernsystemUnlock)
            {
                Date licenceExpiry = sessionStore.getLicenceExpiry();
                // Formats the licence expiry as day.month.year and inserts it into the unlock
                // message, which travels with the notification.
                SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy");
                String messageText = String.format(context.getString(R.string.cAPP_UNLOCKED), dt.format(licenceExpiry));
                questionQueue.pushWithArgument(NotificationType.LernsystemLoginUnlock, messageText);
            } else if (showAppLocked)
            {
                questionQueue.push(NotificationType.AppLocked);
            } else if (showLernsystemExpired)
            {
                questionQueue.push(NotificationType.LernsystemLicenceExpired);
            } else if (showLernsystemChangeToBounce)
            {
                questionQueue.push(NotificationType.LernsystemLicenceChangedToBounce);
            }

            // The success toast appears only for an ACTIVE licence whose expiry is still in the
            // future, and only when showErrors is set.
            if (status.equals("ACTIVE") && now.before(expiry) ) {

                sessionStore.getLicenceState().equals("PRELIMARY");

                if (showErrors) {
                    sessionStore.isFullVersion();
                    Toast.makeText(context,
                            R.string.cDONE, Toast.LENGTH_SHORT).show();
                }
            } else {
                int currentProductId = productId;
            }

            // An interactive, error-free login closes the calling activity, so the context must be
            // an Activity. A silent login shows the next queued notification instead, and an
            // interactive login with an error does neither.
            if (finish) {
                Activity a = (Activity) context;
                a.finish();
            } else if (!showErrors)
                questionQueue.showNext(dialogs);
        } else {
            // the request failed
            if (showErrors)
                Toast.makeText(context, R.string.cCONNECTION_FAILED,
                        Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {

        Log.d("UserLoginTask", "onPreExecute started");

        deviceId = AppUtils.getDeviceUuid(context);

        // Only the MD5 hash of the password is sent, as h; the query also carries the stored
        // version type and the device id.
        String pwdhash = AppUtils.md5(password);

        Uri.Builder formBuilder = new Uri.Builder()
                .appendQueryParameter("cmd", "LOGIN")
                .appendQueryParameter("u", username)
                .appendQueryParameter("h", pwdhash)
                .appendQueryParameter("dbversion", "5210")
                .appendQueryParameter("appversion", "1.93.63")
                .appendQueryParameter("appstatus", sessionStore.getVersionType())
                .appendQueryParameter("deviceID", deviceId);

        // getEncodedQuery yields the URL-encoded form body that doInBackground posts.
        query = formBuilder.build().getEncodedQuery();

        try
        {
            // Disabling the button blocks further taps while the request runs; a null button is
            // tolerated and logged.
            this.loginButton.setEnabled(false);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }
}
