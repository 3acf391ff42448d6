/*
 * Makes sure the expansion file listed in expansionFiles is on the device before
 * FuhrerscheinActivity is opened. onCreate checks the file's presence and size. If it is present,
 * the main menu starts at once; otherwise the downloader service is asked to start, and its
 * progress and state callbacks arrive through clientStub, which onStart connects and onStop
 * disconnects. When the state callback reports 5, validateExpansionFiles re-reads each zip entry
 * to check its CRC32 and reports speed and time through onDownloadProgress. The single pause
 * button is rebound by phase: pause/resume, cancel verification, then continue or quit.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalreza.de.units.BuildFlavor;
import com.jalreza.de.units.SampleDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class SampleDownloaderActivity extends Activity implements IDownloaderClient {
    
    /**
     * One expected expansion file: whether it is the main file, the version used to build its
     * name, and the exact byte size the presence check compares against.
     */
    private static class ExpansionFileInfo {
        public final boolean isMainFile;
        public final int fileVersion;
        public final long fileSize;
        ExpansionFileInfo(boolean mainFile, int version, long size) {
                this.isMainFile = mainFile;
                this.fileVersion = version;
                this.fileSize = size;
        }
    }

    /**
     * Holds a single main-file entry whose version and size come from BuildFlavor; both the
     * presence check and the validation loop walk this array.
     */
    private static final ExpansionFileInfo[] expansionFiles = {
    	new ExpansionFileInfo(true, BuildFlavor.expansionVersion, BuildFlavor.expansionFileSize)
    };
 
	private ProgressBar progressBar;
    private TextView statusText;
    private TextView progressAsFraction;
    private TextView progressAsPercentage;
    private TextView averageSpeedText;
    private TextView timeRemainingText;
    private View dashboardView;
    private View cellularApprovalView;
    private Button pauseButton;
    private Button wifiSettingsButton;
    
    /**
     * Mirrors what the pause button shows; setPausedState keeps this field and the label in step.
     */
    private boolean paused;
    /**
     * Set by the cancel-verify button or onDestroy; the verification loop polls it after each
     * buffer so it stops early.
     */
    private boolean verificationCancelled;
    
	/**
	 * Created in initViews; the service calls back into onServiceConnected, onDownloadProgress and
	 * onDownloadStateChanged through it.
	 */
	private IStub clientStub;
	/**
	 * Stays null until onServiceConnected, so button handlers can run before it exists.
	 */
	private IDownloaderService downloaderStub;
	
	/**
	 * Starts at 0 and keeps the last state shown, so the status text is rewritten only when the
	 * code changes.
	 */
	private int lastState;
    
    /**
     * Ends the whole process by its own pid; only the button shown after a failed verification
     * calls it.
     */
    private void killApp() {
    	int id = android.os.Process.myPid();
    	android.os.Process.killProcess(id);
    }
    
    /**
     * Initialize and connect the views.
     */
    private void initViews() {
		// A new stub is created on each call. Because onCreate may call this twice, the stub and
		// every view binding can be replaced.
		clientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
		setContentView(R.layout.download_ui);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        progressAsFraction = findViewById(R.id.progressAsFraction);
        progressAsPercentage = findViewById(R.id.progressAsPercentage);
        averageSpeedText = findViewById(R.id.progressAverageSpeed);
        timeRemainingText = findViewById(R.id.progressTimeRemaining);
        dashboardView = findViewById(R.id.downloaderDashboard);
        cellularApprovalView = findViewById(R.id.approveCellular);
        pauseButton = findViewById(R.id.pauseButton);
        wifiSettingsButton = findViewById(R.id.wifiSettingsButton);
		
	    pauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A NullPointerException here means downloaderStub is still null; the tap
						// is then ignored and the label keeps its text.
						try {
							if (paused) {
								downloaderStub.requestContinueDownload();
							}
							else {
								downloaderStub.requestPauseDownload();
							}
							setPausedState(!paused);
						} catch (NullPointerException e) {
							// service not connected yet
						}
					}
				});
		
		wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				});
		
		Button resumeOnCell = findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					    // Passes flag 1 to the service, asks it to continue, and hides the
					    // cellular prompt.
					    downloaderStub.setDownloadFlags(1);
						downloaderStub.requestContinueDownload();
						cellularApprovalView.setVisibility(View.GONE);
					}
				});
    }
    
    private void setPausedState(boolean paused) {
    	this.paused = paused;
		int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        pauseButton.setText(stringResourceID);
    }
    
    private void updateStatusText(int stateCode) {
    	if (lastState != stateCode) {
    		lastState = stateCode;
    		statusText.setText(Helpers.getDownloaderStringResourceIDFromState(stateCode));
    	}
    }

    @Override
	public void onServiceConnected(Messenger m) {
		// Builds the service proxy from its messenger and hands back the client messenger so the
		// service can report to this activity.
		downloaderStub = DownloaderServiceMarshaller.CreateProxy(m);
		downloaderStub.onClientUpdated(clientStub.getMessenger());
	}

    @Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
        averageSpeedText.setText(getString(R.string.kilobytes_per_second,
		            Helpers.getSpeedString(progress.mCurrentSpeed)));
        timeRemainingText.setText(getString(R.string.time_remaining,
		            Helpers.getTimeRemaining(progress.mTimeRemaining)));
        // Both byte counts are shifted right by 8, that is divided by 256, so they fit
        // ProgressBar's int range. For example, a total of 1,048,576 gives a max of 4096.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // Computed on the full long values: 524,288 of 1,048,576 gives 50%. The total must be
        // non-zero here.
        progressAsPercentage.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal)
                + "%");
        progressAsFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
	}
    
    @Override
	public void onDownloadStateChanged(int newState) {
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		
		// The status text updates before the switch, so even state 5 shows its text.
		updateStatusText(newState);
		
		switch (newState) {
		// State 5 starts validation and returns at once, leaving the dashboard, prompt and button
		// unchanged; the task's onPreExecute sets them instead.
		case 5:
			validateExpansionFiles();
			return;
		case 1:
		case 2:
		case 3:
			paused = false;
			indeterminate = true;
			break;
		case 4:
			paused = false;
			indeterminate = false;
			break;
		// Only states 8 and 9 show the cellular approval view, and they also hide the dashboard
		// and mark the button as paused.
		case 9:
		case 8:
			paused = true;
			showDashboard = false;
			indeterminate = false;
			showCellMessage = true;
			break;
		case 19:
		case 18:
		case 16:
		case 15:
			paused = true;
			showDashboard = false;
			indeterminate = false;
			break;
		case 7:
		case 14:
		case 12:
			paused = true;
			indeterminate = false;
			break;
		// Any code not listed is shown as paused, with an indeterminate bar and a visible
		// dashboard.
		default: 
			paused = true;
			indeterminate = true;
			showDashboard = true;
		}
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Each view's visibility is set only when it differs from the current value.
		if (dashboardView.getVisibility() != newDashboardVisibility) {
			dashboardView.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (cellularApprovalView.getVisibility() != cellMessageVisibility) {
			cellularApprovalView.setVisibility(cellMessageVisibility);
		}
		
		progressBar.setIndeterminate(indeterminate);
		setPausedState(paused);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Views are set up before the service starts, so callbacks that arrive early find them
        // bound.
        initViews();
         
	    
        // check for expansion files
        if (!areExpansionFilesPresent()) {
        	// Build an Intent to start this activity again
        	try {
    			Intent notifierIntent = getIntent();
				// Rebuilds an intent to this activity with the launching intent's action and
				// categories, and wraps it in the pending intent handed to the downloader.
				Intent intent = new Intent(this, getClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(notifierIntent.getAction());
				if (notifierIntent.getCategories() != null) {
    				for (String category : notifierIntent.getCategories()) {
    					intent.addCategory(category);
    				}
    			}
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				int startResult = DownloaderClientMarshaller
					.startDownloadServiceIfRequired(this, pendingIntent, SampleDownloaderService.class);
    			// A non-zero result means the service had to be started; the views are then set up
    			// again with a fresh clientStub, which onStart connects afterwards.
    			if (startResult != 0) {
    				initViews();
    			}
    		} catch (PackageManager.NameNotFoundException e) {
    			Log.e("LVLDownloader", "Cannot find own package! MAYDAY!");
    			e.printStackTrace();
    		}
    	}	
        else {
			// When the file is already present, the main menu is launched without a CRC check, and
			// this activity is not finished.
			Intent mainMenuIntent = new Intent(SampleDownloaderActivity.this, FuhrerscheinActivity.class);
        	startActivity(mainMenuIntent);
			} 
    }
    
    @Override
    protected void onDestroy() {
    	
    	// Signals a running verification to stop after its current buffer.
    	this.verificationCancelled = true;
    	super.onDestroy();
    }
    
    @Override
    protected void onStart() {
    	// The connect here and the disconnect in onStop limit service callbacks to the period
    	// between start and stop; the null checks skip both when no stub exists.
    	if (null != this.clientStub) {
	    	this.clientStub.connect(this);
    	}
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	if (null != this.clientStub) {
    		this.clientStub.disconnect(this);
    	}
    	super.onStop();
    }

    /**
     * Checks that each of the Expansion APK files exists with the expected size.
     * 
     * @return true if all files are present
     */
    boolean areExpansionFilesPresent() {
    	// Returns false at the first entry whose file is absent or has a different size. The
    	// trailing false is passed to doesFileExist as given.
    	for (ExpansionFileInfo fileInfo : expansionFiles) {
			String fileName = Helpers
					.getExpansionAPKFileName(this, fileInfo.isMainFile, fileInfo.fileVersion);
			if (!Helpers.doesFileExist(this, fileName, fileInfo.fileSize,
					false)) {
				return false;
			}
		}
    	return true;
    }
    
    /**
     * Go through each of the Expansion APK files and open each as a zip file.
     * Calculate the CRC for each file and show a failure if any fail to match.
     */
    void validateExpansionFiles() {
    	// Runs as a new task on each call and checks CRC32 values of the zip entries, not MD5
    	// sums.
    	AsyncTask<Object, DownloadProgressInfo, Boolean> mCheckMD5Task = new AsyncTask<Object, DownloadProgressInfo, Boolean> () {
    		
    		@Override
    		protected Boolean doInBackground(Object... params) {
    			for (ExpansionFileInfo fileInfo : expansionFiles) {
        			String fileName = Helpers
        					.getExpansionAPKFileName(SampleDownloaderActivity.this, fileInfo.isMainFile, fileInfo.fileVersion);
        			// The size check is repeated before the zip is opened, returning false if the
        			// file is missing or its size no longer matches.
        			if (!Helpers.doesFileExist(SampleDownloaderActivity.this, fileName, fileInfo.fileSize,
        					false)) {
        				return false;
        			}
        			String fileForNewFile = Helpers.generateSaveFileName(SampleDownloaderActivity.this,
        					fileName); 
	    			// One 256 KiB buffer is reused for every entry of this file.
	    			byte[] buf = new byte[256 * 1024];
	    			ZipResourceFile zrf;
	    			try {
						zrf = new ZipResourceFile(fileForNewFile);
						ZipResourceFile.ZipEntryRO zfi[] = zrf.getAllEntries();
		    			long sizeCompleted = 0;
		    			long totalCompressedLength = 0;

		    			for (ZipResourceFile.ZipEntryRO zfe : zfi) {
		    				// The total used for progress is the sum of compressed lengths, while
		    				// sizeCompleted adds the uncompressed bytes read.
		    				totalCompressedLength += zfe.mCompressedLength;
		    			}

		    			float averageVerifySpeed = 0;
		    			long totalBytesRemaining = totalCompressedLength;
		    			long timeRemaining;
		    			
		    			for (ZipResourceFile.ZipEntryRO zfe : zfi) {
		    				// Entries whose stored CRC equals -1 are skipped without reading.
		    				if (-1 != zfe.mCRC32) {
		    					long length = zfe.mUncompressedLength;
		    					CRC32 crc = new CRC32();
		    					DataInputStream dis = null;
		    					try {
		    						dis = new DataInputStream(zrf.getInputStream(zfe.mFileName));
		    						long startTime = SystemClock.uptimeMillis();
		    						while (length > 0) {
		    							// Reads at most one buffer per pass; for example, a 600
		    							// KiB entry is read as 256, 256 and 88 KiB.
		    							int seek = (int) (length > buf.length ? buf.length
		    									: length);
		    							dis.readFully(buf, 0, seek);
		    							crc.update(buf, 0, seek);
		    							long timeCheck = SystemClock.uptimeMillis();
		    							long timePassed = timeCheck - startTime;
		    							// Progress is sampled only when at least one millisecond
		    							// has passed, which keeps the divisor non-zero. Bytes from
		    							// a faster pass are not added to sizeCompleted.
		    							if (timePassed > 0) {
		    								sizeCompleted += seek;
		    								float currentSpeedSample = (float) seek
		    										/ (float) timePassed;
		    								if (0 != averageVerifySpeed) {
		    									// Exponential smoothing in bytes per millisecond.
		    									// With an old value of 100 and a sample of 200, the
		    									// result is 0.995*100 + 0.005*200 = 100.5. The first
		    									// sample is taken as is.
		    									averageVerifySpeed = 0.995f * averageVerifySpeed
		    											+ 0.005f * currentSpeedSample;
		    								} else {
		    									averageVerifySpeed = currentSpeedSample;
		    								}
		    								totalBytesRemaining = totalCompressedLength - sizeCompleted;
		    								// Remaining bytes divided by bytes per millisecond
		    								// gives milliseconds: 1,000,000 bytes at 50 gives
		    								// 20,000.
		    								timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
		    								publishProgress(
											new DownloadProgressInfo(
													totalCompressedLength,
													totalCompressedLength
															- totalBytesRemaining,
													timeRemaining, averageVerifySpeed));
		    							}
		    							startTime = timeCheck;
		    							length -= seek;
		    							// Checked after each buffer, so a cancel takes effect
		    							// within one read.
		    							if (verificationCancelled) {
		    								return true;
		    							}
		    						}
		    						// A single mismatched entry fails the whole validation; the
		    						// entry name and the zip name are logged.
		    						if (crc.getValue() != zfe.mCRC32) {
		    							Log.e("LVLDL",
		    									"CRC does not match for entry: "
		    											+ zfe.mFileName);
		    							Log.e("LVLDL",
		    									"In file: " + zfe.getZipFileName());
		    							return false;
		    						}
		    						
		    					} finally {
		    						// Closes the stream whether the entry passes, fails or throws.
		    						if (null != dis) {
		    							dis.close();
		    						}
		    					}
		    				}
		    			}
					} catch (IOException e) {
						// Any IOException while opening or reading the zip counts as a failed
						// validation.
						e.printStackTrace();
						return false;
					}
	    			
    			}
    			return true;
    		}

    		@Override
    		protected void onPostExecute(Boolean result) {				
    			// On success the button reads OK and opens the main menu, which is also started
    			// right away. On failure the button reads Cancel and kills the process.
    			if (result) {
    				dashboardView.setVisibility(View.VISIBLE);
    		        cellularApprovalView.setVisibility(View.GONE);
    		        statusText.setText(R.string.text_validation_complete);
    			    pauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent mainMenuIntent = new Intent(SampleDownloaderActivity.this, FuhrerscheinActivity.class);
			            	startActivity(mainMenuIntent);
						}
					});
			        pauseButton.setText(android.R.string.ok);
			        Intent mainMenuIntent = new Intent(SampleDownloaderActivity.this, FuhrerscheinActivity.class);
	            	startActivity(mainMenuIntent);
    			}else {
    				dashboardView.setVisibility(View.VISIBLE);
    		        cellularApprovalView.setVisibility(View.GONE);
    		        statusText.setText(R.string.text_validation_failed);
    			    pauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							killApp();
						}
					});
			        pauseButton.setText(R.string.text_button_cancel);
    			}
    			super.onPostExecute(result);
    		}

    		@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
    			
		        // Reuses the download display, so verification progress appears in the same bar
		        // and labels.
		        onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
    		protected void onPreExecute() {
				// Runs on the UI thread before the loop and rebinds the button so a tap sets
				// verificationCancelled.
				dashboardView.setVisibility(View.VISIBLE);
		        cellularApprovalView.setVisibility(View.GONE);
		        statusText.setText(R.string.text_verifying_download);
			    pauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						verificationCancelled = true;
					}
				});
		        pauseButton.setText(R.string.text_button_cancel_verify);
    			super.onPreExecute();
    		}
    		
    	};
    	
    	// The single argument is not read by doInBackground.
    	mCheckMD5Task.execute(new Object());
    }
}
