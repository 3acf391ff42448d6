/*
 * Builds the settings screen. Each control is first set from LicenceManager's current values and
 * only then given its listener, so filling the screen writes nothing back. Changes go straight
 * into the "userDetails" preferences, except HD videos, which VideoManager2 handles, and the
 * login, which LoginClickListener handles. A selfie takes two steps: takeSelfie keeps the target
 * file and type in fields, and onActivityResult reads them back to open the preview.
 * SettingsBinder is resumed and paused along with the activity.
 */
package com.jalreza.de;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.LoginClickListener;
import com.jalreza.de.units.SettingsBinder;
import com.jalreza.de.units.VideoManager2;

import java.io.File;

/**
 * The settings: sounds, reading aloud, question and answer order, online mode, start screen, HD
 * videos (full version only), the login to the online course, and the exam selfies.
 */
public class SettingsActivity extends Activity {
	/**
	 * Request code that onActivityResult checks, so only the camera's result opens the preview.
	 */
	private static final int REQUEST_SELFIE = 4711;

	private LicenceManager settings;
	private SettingsBinder licenceSync;
	private SharedPreferences userDetails;
	/**
	 * Set by takeSelfie before the camera starts and read by onActivityResult; these two fields
	 * are the only link between the two calls.
	 */
	private File selfieFile;
	private ImagePreviewActivity.SelfieType selfieType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		settings = new LicenceManager(this);
		licenceSync = new SettingsBinder(this, settings);
		// Every switch and the spinner write into this file with apply, so each change is stored
		// without blocking the UI thread.
		userDetails = getSharedPreferences("userDetails", MODE_PRIVATE);

		((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.cSETTINGS);
		findViewById(R.id.toolbarBackButton).setOnClickListener(v -> finish());

		bindSwitch(R.id.settingsSound, "settingsSound", settings.isSoundOn());
		bindSwitch(R.id.settingsTts, "TTS", settings.isTtsEnabled());
		bindSwitch(R.id.settingsRandomQuestions, "settingsRandomQuestions", settings.isRandomQuestions());
		bindSwitch(R.id.settingsRandomAnswers, "settingsRandomAnswers", settings.isRandomAnswers());
		bindSwitch(R.id.settingsOnlineMode, "onlineMode", settings.isOnlineMode());

		Spinner startScreen = findViewById(R.id.settingsStartScreen);
		// Saved screens count from 1 and spinner positions from 0. A saved 3 selects position 2,
		// and the listener stores position + 1 to convert back.
		startScreen.setSelection(settings.getStartScreen() - 1);
		startScreen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				userDetails.edit().putInt("startScreen", position + 1).apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// HD videos come with the full version; the download starts when they are chosen.
		CheckBox hdVideos = findViewById(R.id.settingsHdVideos);
		// Set before the listener is attached, so showing a saved "HD" choice does not start a
		// download.
		hdVideos.setChecked(VideoManager2.getSavedQuality(this).equals("HD"));
		hdVideos.setEnabled(settings.isFullVersion());
		hdVideos.setOnCheckedChangeListener((button, checked) -> {
			if (checked) {
				new VideoManager2(this, null).startDownload();
			} else {
				// The running download is stopped before the quality falls back to WVGA.
				VideoManager2.stopDownloadingVideos(this);
				VideoManager2.setQualityWvga(this);
			}
		});

		EditText user = findViewById(R.id.settingsLoginUser);
		EditText password = findViewById(R.id.settingsLoginPassword);
		Button login = findViewById(R.id.settingsLoginButton);
		user.setText(settings.getLogin());
		login.setOnClickListener(new LoginClickListener(this, settings, user, password, login));
		((TextView) findViewById(R.id.settingsLicenceState)).setText(
				getString(R.string.cSETTINGS_LICENCE_STATE, settings.getVersionType(), settings.getLicenceState()));
		// An intent whose boolean extra "login" is true puts the cursor in the user field.
		if (getIntent().getBooleanExtra("login", false)) {
			user.requestFocus();
		}

		findViewById(R.id.settingsSelfieTheory).setOnClickListener(v -> takeSelfie(ImagePreviewActivity.SelfieType.THEORY));
		findViewById(R.id.settingsSelfiePractice).setOnClickListener(v -> takeSelfie(ImagePreviewActivity.SelfieType.PRACTICE));
	}

	private void bindSwitch(int viewId, String key, boolean value) {
		CheckBox box = findViewById(viewId);
		box.setChecked(value);
		// Each box saves under its own key on every change; the lambda captures the key.
		box.setOnCheckedChangeListener((button, checked) -> userDetails.edit().putBoolean(key, checked).apply());
	}

	/**
	 * The camera takes the photo into the app's files; the preview then labels and shares it.
	 */
	private void takeSelfie(ImagePreviewActivity.SelfieType type) {
		selfieType = type;
		// A timestamp in the name gives every photo its own file in the app's external files
		// folder.
		selfieFile = new File(getExternalFilesDir(null), "selfie_" + System.currentTimeMillis() + ".jpg");
		// The authority must match a FileProvider declared for the app, or getUriForFile throws
		// IllegalArgumentException.
		Uri output = FileProvider.getUriForFile(this, "de.jalreza.lite.fileprovider", selfieFile);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, output)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(camera, REQUEST_SELFIE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The preview opens only for an accepted photo whose file was actually written.
		if (requestCode == REQUEST_SELFIE && resultCode == RESULT_OK && selfieFile.exists()) {
			startActivity(new Intent(this, ImagePreviewActivity.class)
					.putExtra("ImagePreviewPath", selfieFile.getPath())
					.putExtra("SelfieTypeKey", selfieType));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		licenceSync.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		licenceSync.pause();
	}
}
