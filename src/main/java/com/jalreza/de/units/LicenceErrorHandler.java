/*
 * Shows blocking licence error dialogs on the UI thread. Their OK button restarts
 * FuhrerscheinActivity as the top activity with an exit extra and finishes the current one.
 * Subclasses decide through exitApp what else happens, and exitApp runs right after the dialog is
 * posted, not after the user answers.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.jalreza.de.FuhrerscheinActivity;
import com.jalreza.de.R;

public abstract class LicenceErrorHandler {

	/**
	 * Must be an Activity, because both dialogs cast it to post to the UI thread and to finish it.
	 */
	protected Context context;

	public LicenceErrorHandler(Context context) {
		this.context = context;
	}
	
	protected void showNotLicensedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.cNOT_LICENSED);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int iHelp) {
				Intent intent = new Intent(context, FuhrerscheinActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("exit", true);
				context.startActivity(intent);
				((Activity)context).finish();
			}
		});
		// The builder is shown through runOnUiThread so this method may be called from another
		// thread; a BadTokenException, raised when the window can no longer host a dialog, drops
		// the dialog silently.
		final AlertDialog.Builder builderFinal=builder;
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			       try {
			            builderFinal.create().show();
			       } catch(WindowManager.BadTokenException e) {
			    	   ;
			       }
			}
		});
		exitApp();
	}
	
	protected void showNoMarketDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.cNO_MARKET);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int iHelp) {
				Intent intent = new Intent(context, FuhrerscheinActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("exit", true);
				context.startActivity(intent);
				((Activity)context).finish();
			}
		});
		final AlertDialog.Builder builderFinal=builder;
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			       try {
			            builderFinal.create().show();
			       } catch(WindowManager.BadTokenException e) {
			    	   ;
			       }
			}
		});
		exitApp();
	}

	abstract public void exitApp();
}
