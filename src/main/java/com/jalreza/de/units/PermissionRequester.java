/*
 * Requests an activity's runtime permissions and reports through the activity's
 * PermissionGrantedCallback once they are settled. requestPermissions checks the full list and
 * asks the system only for those not yet granted; the activity must forward its permission result
 * to handleRequestResult, which acts only on this instance's request code. Denials lead to a
 * dialog that can re-request the denied subset, open system settings or close the app, or, with
 * rationale disabled, are passed over and the callback fires anyway.
 */
package com.jalreza.de.units;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalreza.de.R;

import java.util.ArrayList;
import java.util.Random;

public class PermissionRequester {

	private Activity activity;
	private ArrayList<String> permissions;
	private int requestCode;
	private boolean rationaleEnabled;

	public interface PermissionGrantedCallback {
		void onPermissionsGranted();
	}

	/**
	 * Both interface checks run before any field is set, so an unsuitable activity fails at
	 * construction instead of at a later cast.
	 */
	public PermissionRequester(Activity activity, ArrayList<String> permissions, boolean rationaleEnabled) {
		if (!(activity instanceof ActivityCompat.OnRequestPermissionsResultCallback)) {
			throw new IllegalArgumentException("The activity needs to implement ActivityCompat.OnRequestPermissionsResultCallback");
		}
		if (!(activity instanceof PermissionGrantedCallback)) {
			throw new IllegalArgumentException("The activity needs to implement PermissionHelper.OnSuccessCallback");
		}

		this.activity = activity;
		this.permissions = permissions;
		// nextInt(10000) gives 0 to 9999, so the code lies between 2000 and 11999 and two
		// instances share one only by chance.
		this.requestCode = new Random().nextInt(10000) + 2000;
		this.rationaleEnabled = rationaleEnabled;
	}

	private void requestMissingPermissions(ArrayList<String> permissionSubset) {
		if (permissionSubset == null) {
			permissionSubset = permissions;
		}

		ArrayList<String> missingPermissions = new ArrayList<>();
		for (String permission : permissionSubset) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}

		// With nothing missing the system is not asked and the callback fires at once, within this
		// call.
		if (missingPermissions.size() > 0) {
			ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[0]), requestCode);
		} else {
			notifyPermissionsGranted();
		}
	}

	private void notifyPermissionsGranted() {
		((PermissionGrantedCallback) activity).onPermissionsGranted();
	}

	private String getPermissionMessage(String permission) {
		switch (permission) {
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				return activity.getString(R.string.permission_message_write_external_storage);
			default:
				return activity.getString(R.string.permission_message_unknown);
		}
	}

	private void showDeniedDialog(boolean permamentlyDenied, ArrayList<String> notGrantedPermissions) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		StringBuilder messageBuilder = new StringBuilder();
		for (String permission : notGrantedPermissions) {
			messageBuilder.append(getPermissionMessage(permission)).append("\n\n");
		}
		// Drops the trailing blank line after the last message; handleRequestResult calls this
		// only with at least one denied permission, so at least two characters exist to remove.
		messageBuilder.setLength(messageBuilder.length() - 2);

		if (permamentlyDenied) {
			messageBuilder.append("\n\n").append(activity.getString(R.string.permission_message_denied_permamently));
		}

		builder.setMessage(messageBuilder.toString());

		// A permanent denial offers the settings button; otherwise the positive button re-requests
		// only notGrantedPermissions, whose result comes back through handleRequestResult.
		if (permamentlyDenied) {
			builder.setNeutralButton(R.string.permission_button_go_to_system_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					AppUtils.openAppSettings(activity);
				}
			});
		} else {
			builder.setPositiveButton(R.string.permission_button_show_request_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					requestMissingPermissions(notGrantedPermissions);
				}
			});
		}

		builder.setNegativeButton(R.string.permission_button_close_application, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				AppUtils.finishAppTask(activity);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void requestPermissions() {
		requestMissingPermissions(null);
	}

	public void handleRequestResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == this.requestCode) {
			ArrayList<String> notGrantedPermissions = new ArrayList<>();
			boolean permamentlyDenied = false;

			// permissions and grantResults are read by the same index, so they must be equally
			// long; a single denied permission without a rationale marks the whole set as
			// permanently denied.
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];
				boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					if (!shouldShowRequestPermissionRationale) {
						// Note: If set to "Never ask again and deny", shouldShowRequestPermissionRationale is also false
						permamentlyDenied = true;
					}
					notGrantedPermissions.add(permission);
				}
			}

			if (notGrantedPermissions.size() == 0 || !rationaleEnabled) {
				notifyPermissionsGranted();
			} else {
				showDeniedDialog(permamentlyDenied, notGrantedPermissions);
			}
		}
	}
}
