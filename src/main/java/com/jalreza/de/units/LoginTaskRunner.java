/*
 * Wraps one LoginTask and starts it, turning an exception raised while starting it into a dialog.
 * With no network, the dialog offers a shortcut to the Wi-Fi settings; otherwise it shows a
 * generic server error. Failures of the request itself are reported by LoginTask, not here.
 */
package com.jalreza.de.units;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.jalreza.de.R;

public class LoginTaskRunner {

    /**
     * Created once per runner; an AsyncTask can be executed only once, so a second call to run
     * throws and ends in the dialogs below.
     */
    private LoginTask loginTask;
    Context context;

    public LoginTaskRunner(LicenceManager licenceManager, Context context, String username, String password, boolean showErrors, Button loginButton) {
        loginTask = new LoginTask(licenceManager, context, username, password, showErrors, loginButton);
        this.context = context;
    }

    public void run(Integer... params) {
        try {
            // execute returns at once, and the login continues through the task's callbacks; only
            // exceptions raised while starting are caught here.
            loginTask.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            // The network state is checked only after the start has failed, to choose which dialog
            // explains the failure.
            if(!AppUtils.hasActiveNetwork(context)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(
                                context.getString(
                                        R.string.cNO_INTERNET))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(
                                R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {

                                        // Yes opens the Wi-Fi settings; the login is not restarted
                                        // afterwards.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                        context.startActivity(intent);

                                    }
                                })
                        .setNegativeButton(context.getString(
                                R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            } else {
                // With a network present, the failure is shown as an unknown server action and is
                // dismissed with OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(
                                context.getString(
                                        R.string.cUKNOWN_SERVER_ACTION))
                        .setCancelable(false)
                        .setPositiveButton(R.string.cOK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        }

    }

}
