/*
 * Handles a tap on the login button by validating the two fields, then either starting a login or
 * explaining why it cannot. An empty username or password shows a non-cancellable error. With
 * input and a network, a LoginTaskRunner runs with error display on and receives the button, so
 * the task can disable it. Without a network, a dialog offers to open the Wi-Fi settings.
 */
package com.jalreza.de.units;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalreza.de.R;

public class LoginClickListener implements View.OnClickListener {

        /**
         * The fields are read at click time, so the values sent are whatever the user has typed
         * when tapping.
         */
        private EditText usernameField;
        private EditText passwordField;
        private Context context;
        private LicenceManager licenceManager;
        private Button loginButton;

        public LoginClickListener(Context context, LicenceManager licenceManager, EditText userName, EditText password, Button loginButton) {
            this.context = context;
            this.licenceManager = licenceManager;
            this.loginButton = loginButton;
            this.usernameField = userName;
            this.passwordField = password;
        }

        @Override
        public void onClick(View v) {
            // Checks the length of the raw text, so a field that holds only spaces counts as
            // filled.
            if (usernameField.getText().toString().length() == 0
                    || passwordField.getText().toString().length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(
                                context.getString(
                                        R.string.cERROR_NO_LOGINANDPASSWORD))
                        .setCancelable(false)
                        .setPositiveButton(R.string.cOK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                });
                // Only OK closes this dialog, since setCancelable(false) ignores the back key and
                // taps outside it.
                AlertDialog alert11 = builder.create();
                alert11.show();

            } else {
                if(AppUtils.hasActiveNetwork(context)) {
                    // showErrors is true, so LoginTask shows server errors and the success toast
                    // and finishes the activity after an error-free reply. The single 0 parameter
                    // is not read by the task.
                    new LoginTaskRunner(licenceManager, context, usernameField.getText()
                            .toString(), passwordField.getText().toString(),
                            true, this.loginButton).run(0);
                } else {
                    // This is the same no-internet dialog that LoginTaskRunner shows when its task
                    // fails to start without a network.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(
                                    context.getString(
                                            R.string.cNO_INTERNET))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(
                                    R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {

                                            // Opens the system Wi-Fi settings screen; the login is
                                            // not retried, so the user must tap again.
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
                }
            }

        }

    }
