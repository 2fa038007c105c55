/*
 * Connects to a reader whose MAC was stored from an earlier run, or opens ScanDeviceActivity to
 * pick one, then polls the reader for tags and shows temperature readings. onPostResume chooses
 * between picking a device and connecting. startConnect builds an RFIDFunctions and a
 * CheckConnectingReaderThread. That thread waits for the link, reads the reader ID and an EEPROM
 * flag into mSpcModeEnabled, and reports through connectFinished. On success, ScanThread loops
 * over inventory rounds and posts matching tags and readings to the UI thread through telidFound
 * and telidMeasurementFound. mPauseScan is shared between the buttons and ScanThread. onPause
 * cancels both threads and terminates the link, so a later resume with a stored MAC connects
 * again.
 */
package de.renrator.wearable.demosoft_uhf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;
import de.renrator.utils.UHF_TagUII;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SensorActivity extends AppCompatActivity {
	ProgressBar mProgressBarConnecting;
    private TextView mTextView_Blink;
    private TextView mTextView_Max;
    private TextView mTextView_Min;
    private TextView mTextView_LastMeas;
    private TextView mTextView_Type;
    private TextView mTextView_Id;
    private String mLastMac;
    /**
     * Written by CheckConnectingReaderThread from the reader's EEPROM. When true, connectFinished
     * shows an exit-only dialog instead of scanning, and onPause soft-resets the reader before
     * terminating.
     */
    private boolean mSpcModeEnabled;
    private ProgressBar mProgressBar;
    private ScrollView mScrollViewMeas;
    private LinearLayout mRootSensorLayout;
    private TextView mTextView_ReaderInfo;
    /**
     * mCurrentMin and mCurrentMax hold the running minimum and maximum of the first sensor value
     * shown since the last clearUI.
     */
    private double mCurrentMin;
    private double mCurrentMax;
    private Button mButtonPauseResume;
    private RFIDFunctions mRfidFunctions;
    private CheckConnectingReaderThread mCheckConnectingThread;
    private AlertDialog mConnectFailedDialog;
    private ScanThread mScanThread;
    private String mLastDeviceName;
    /**
     * Set when the picker returns without a MAC. The next onPostResume with no stored MAC then
     * finishes instead of relaunching the picker, and onPostResume clears the flag on every other
     * path.
     */
    private boolean mScanDeviceActivityBackPressed = false;
    /**
     * Written on the UI thread by the buttons and read by ScanThread between reads, hence
     * volatile.
     */
    private volatile boolean mPauseScan = false;

    /**
     * The result is delivered before this activity resumes, so onPostResume sees the updated
     * mLastMac or the back-press flag. Only RESULT_OK together with a "MAC" extra counts as a
     * choice; every other outcome sets the back-press flag.
     */
    private final ActivityResultLauncher<Intent> mScanDeviceActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
        if (result.getResultCode() == RESULT_OK) {
            if (result.getData() != null) {
                if (result.getData().hasExtra("MAC")) {
                    mLastMac = result.getData().getStringExtra("MAC");
                    // The name is optional; if it is absent, the previous mLastDeviceName is kept
                    // and saved.
                    if (result.getData().hasExtra("Name")) {
                        mLastDeviceName = result.getData().getStringExtra("Name");
                    }
                    saveParameters();
                } else {
                    mScanDeviceActivityBackPressed = true;
                }
            } else {
                mScanDeviceActivityBackPressed = true;
            }
        } else {
            mScanDeviceActivityBackPressed = true;
        }
    });


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor);
		Window window = this.getWindow();
		//prevent sleep
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// An empty default means no known device, which sends onPostResume to the picker.
		mLastMac = sharedPref.getString("Last Used MAC", "");

        mButtonPauseResume = findViewById(R.id.sensor_buttonPauseResume);
        mButtonPauseResume.setOnClickListener(view -> pauseResume());

        Button buttonClear = findViewById(R.id.sensor_buttonClear);
        buttonClear.setOnClickListener(view -> {
            // Clear keeps the current pause state. If scanning was running it is paused during
            // clearUI and then resumed; if it was already paused it stays paused.
            boolean scan_currently_active = !mPauseScan;
            mPauseScan = true;
            clearUI();
            if (scan_currently_active) {
                mPauseScan = false;
            }
        });

		mProgressBar = findViewById(R.id.sensor_progressBar);
        mTextView_Blink = findViewById(R.id.sensor_blink);
		mTextView_Id = findViewById(R.id.sensor_id);
		mTextView_Type = findViewById(R.id.sensor_type);
		mTextView_LastMeas = findViewById(R.id.sensor_measurement);
		mTextView_Min = findViewById(R.id.sensor_min);
		mTextView_Max = findViewById(R.id.sensor_max);
		mScrollViewMeas = findViewById(R.id.sensor_scrollView);
		mRootSensorLayout = findViewById(R.id.sensor_linear_layoutScanRoot);

		mTextView_ReaderInfo = findViewById(R.id.sensor_textViewReaderInfo);
		mProgressBarConnecting = findViewById(R.id.sensor_progressBarConnecting);
	}

	@Override
	protected void onPostResume(){
        super.onPostResume();

        // With no stored MAC, the activity finishes after a back press from the picker and
        // otherwise opens the picker. With a stored MAC it connects.
        boolean noLastDevice = mLastMac == null || mLastMac.isEmpty();
        if (noLastDevice) {
            if (mScanDeviceActivityBackPressed) {
                finish();
                return;
            } else {
                startScanDeviceActivity();
            }
        } else {
            startConnect();
        }

        mScanDeviceActivityBackPressed = false;
    }

	@Override
	protected void onPause(){
        // cancel only clears each thread's loop flag, so a thread ends at its next check. The
        // fields are nulled so the start methods create fresh threads.
        if (mCheckConnectingThread != null) {
            mCheckConnectingThread.cancel();
            mCheckConnectingThread = null;
        }

        if (mScanThread != null) {
            mScanThread.cancel();
            mScanThread = null;
        }

        if (mRfidFunctions != null) {
            // The soft reset is sent only in SPC mode, and any failure there is ignored so
            // terminate still runs.
            if (mSpcModeEnabled) {
                try {
                    Reader_v4.softReset(mRfidFunctions.getCommunicationHandle());
                } catch (Exception e) {
                }
            }
            mRfidFunctions.terminate();
            mRfidFunctions = null;
        }

		super.onPause();
	}

    private void saveParameters() {
        // Nothing is stored without a MAC. The name is written only when non-empty, so an older
        // stored name survives.
        if (mLastMac == null || mLastMac.isEmpty()) {
            return;
        }
        
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Last Used MAC", mLastMac);

        if (mLastDeviceName != null && !mLastDeviceName.isEmpty()) {
            editor.putString("Last Used Name", mLastDeviceName);
        }

        // apply writes the preferences asynchronously without blocking the UI thread.
        editor.apply();
    }

    private void startScanDeviceActivity() {
        Intent scanDeviceActivityIntent = new Intent(this, ScanDeviceActivity.class);
        mScanDeviceActivityLauncher.launch(scanDeviceActivityIntent);
    }

    public void showConnectFailedDialog() {
        // Any earlier dialog is dismissed first, so mConnectFailedDialog refers to the only dialog
        // shown.
        if(mConnectFailedDialog != null) {
            mConnectFailedDialog.dismiss();
            mConnectFailedDialog = null;
        }
        mProgressBarConnecting.setVisibility(View.GONE);

        //allow the screen to turn off while the dialog is shown; RETRY sets the flag again
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bluetooth connection failed")
                .setMessage("Could not connect to previous known \"iID®wearable\". Do you want to retry or search for a new one?")
                .setCancelable(false)
                .setPositiveButton("RETRY", (dialog, id) -> {
                    mConnectFailedDialog.dismiss();
                    mConnectFailedDialog = null;
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    startConnect();
                })
                .setNeutralButton("SEARCH NEW", (dialog, id) -> {
                    mConnectFailedDialog.dismiss();
                    mConnectFailedDialog = null;
                    startScanDeviceActivity();
                })
				.setNegativeButton("EXIT", (dialog, id) -> {
                    mConnectFailedDialog.dismiss();
                    mConnectFailedDialog = null;
                    finish();
                });
        mConnectFailedDialog = builder.create();
        mConnectFailedDialog.show();
    }

	private void startConnect() {
        // A link that is still connecting is left alone. Any other existing link is terminated
        // before a new one is built.
        if (mRfidFunctions != null) {
            if (mRfidFunctions.isConnecting()) {
                return;
            } else {
                mRfidFunctions.terminate();
            }
        }

		mProgressBarConnecting.setVisibility(View.VISIBLE);

        // The values 5, 868 and 4 are passed as given. Protocol type 4 selects the Reader_v4
        // EEPROM branch in CheckConnectingReaderThread.
        mRfidFunctions = new RFIDFunctions(this, 5);
		mRfidFunctions.setPortName(mLastMac);
		mRfidFunctions.setInterfaceType(868);
		mRfidFunctions.setProtocolType(4);

        try {
            // If initialize throws, the instance is dropped and the failure dialog appears at
            // once. Otherwise the checking thread reports the outcome later.
            mRfidFunctions.initialize();
            startCheckConnectingThread();
        } catch (MssException e) {
            e.printStackTrace();
            mRfidFunctions = null;
            showConnectFailedDialog();
        }
	}

	public void startCheckConnectingThread() {
        // Any earlier checker is cancelled so only one thread reports a connect result.
        if (mCheckConnectingThread != null) {
            mCheckConnectingThread.cancel();
            mCheckConnectingThread = null;
        }

        mCheckConnectingThread = new CheckConnectingReaderThread(mRfidFunctions);
        mCheckConnectingThread.start();
    }

	/**
	 * Called from CheckConnectingReaderThread and shown as "<id> - HW: <hw> - FW: <fw>".
	 */
	public void readerInfoFound(ReaderIDInfo readerIDInfo) {
        // not in UI thread -> need to "post" what to do in UI-thread
        new Handler(Looper.getMainLooper()).post(() -> {
            String tempString = readerIDInfo.getReaderID() + " - HW: ";
            tempString += readerIDInfo.getHwInfo() + " - FW: ";
            tempString += readerIDInfo.getFwInfo();
            mTextView_ReaderInfo.setText(tempString);
        });
    }

	/**
	 * Called from CheckConnectingReaderThread after it has set mSpcModeEnabled. On success the
	 * reader either gets the SPC exit dialog or starts scanning; on failure the reader text is
	 * cleared.
	 */
	public void connectFinished(boolean connected) {
        // not in UI thread -> need to "post" what to do in UI-thread
        new Handler(Looper.getMainLooper()).post(() -> {
            mProgressBarConnecting.setVisibility(View.GONE);
            if (connected) {
                if(mSpcModeEnabled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("SPC mode is currently active")
                            .setMessage("iID®wearable is running a script (in SPC mode) and this mode is not compatible with SENSORdemo functionality.\nIf you wish to use this feature please set the iID®wearable in DOC mode")
                            .setCancelable(false)
                            .setNegativeButton("EXIT", (dialog, id) -> finish());
                    AlertDialog alert= builder.create();
                    alert.show();
                } else {
                    mProgressBar.setIndeterminate(true);
                    startScanThread();
                }
            } else {
                showConnectFailedDialog();
                mTextView_ReaderInfo.setText("");
            }
        });
    }

	/**
	 * The spinner stays indeterminate while scanning and stops while paused, and the button shows
	 * the action that the next tap performs.
	 */
	private void pauseResume(){
		if (mPauseScan){
			mPauseScan = false;
			mProgressBar.setIndeterminate(true);
			mButtonPauseResume.setText(R.string.pause);
		}else{
			mPauseScan = true;
			mProgressBar.setIndeterminate(false);
			mButtonPauseResume.setText(R.string.resume);
		}
	}

	public void startScanThread() {
        // ScanThread copies mRfidFunctions when it is constructed, so it must be created only
        // after a link exists. The only caller is the success path of connectFinished.
        if (mScanThread != null) {
            mScanThread.cancel();
            mScanThread = null;
        }

        mScanThread = new ScanThread();
        mScanThread.start();
    }

    private void clearUI() {
        // Removes every measurement row. The min and max are reset to the extremes so the next
        // reading sets both; for example, 21.5 is above -MAX and below MAX.
        while (mRootSensorLayout.getChildCount()>0) {
            mRootSensorLayout.removeViewAt(0);
        }

        mCurrentMax=-Double.MAX_VALUE;
        mCurrentMin=Double.MAX_VALUE;

        mTextView_Type.setText("");
        mTextView_Id.setText("");
        mTextView_LastMeas.setText("");
        mTextView_Min.setText("");
        mTextView_Max.setText("");
    }

	/**
	 * Called from ScanThread for each matching tag. A UID different from the one shown clears the
	 * history first; the same UID only blinks yellow.
	 */
	private void telidFound(String uid) {
		// not in UI thread -> need to "post" what to do in UI-thread
		try {
			new Handler(Looper.getMainLooper()).post(() -> {
				if (mTextView_Id.getText().toString().compareTo(uid) != 0) {
					clearUI();
					mTextView_Id.setText(uid);
				}
				animateViewBackgroundColorBlink(mTextView_Blink, Color.YELLOW, 100);
			});
		} catch (Exception e) {
		}
	}

	/**
	 * The whole reading is dropped if any value lies outside -20 to 50. For example, values {22.0,
	 * 51.0} show nothing.
	 */
	private void telidMeasurementFound(TELIDSensorInfo sensorInfo) {
        for (double measuredValue : sensorInfo.getSensorValues()) {
            if (measuredValue < -20 || measuredValue > 50) {
                // out of allowed range - will not show this value!
                return;
            }
        }

        // not in UI thread -> need to "post" what to do in UI-thread
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
				try {
					if (mTextView_Type.getText().toString().compareTo(sensorInfo.getTELIDDescription()) != 0) {
						mTextView_Type.setText(sensorInfo.getTELIDDescription());
					}
					// Only the first value and its unit are displayed, logged and compared with
					// the min and max.
					if (sensorInfo.getSensorValues().length > 0) {
						double measValue = sensorInfo.getSensorValues()[0];
						mTextView_LastMeas.setText(String.format("%s%s", measValue, sensorInfo.getSensorUnits()[0]));
						animateViewBackgroundColorBlink(mTextView_Blink, Color.GREEN, 100);

						// The comparisons are strict, so a value equal to the current max or min
						// does not blink or update.
						if (measValue > mCurrentMax) {
							mTextView_Max.setText(String.format("%s", measValue));
							animateViewBackgroundColorBlink(mTextView_Max, Color.GREEN, 100);
							mCurrentMax =measValue;
						}
						if (measValue < mCurrentMin) {
							mTextView_Min.setText(String.format("%s", measValue));
							animateViewBackgroundColorBlink(mTextView_Min, Color.GREEN, 100);
							mCurrentMin =measValue;
						}

                        // creates item
                        ConstraintLayout root = (ConstraintLayout) getLayoutInflater().inflate(R.layout.sensoritem, null, false);
                        TextView textView;
                        // set item content
                        textView = (TextView) root.getViewById(R.id.item_measurement);
                        textView.setText(String.format("%s%s", measValue, sensorInfo.getSensorUnits()[0]));
                        textView = (TextView) root.getViewById(R.id.item_timestamp);
                        // The timestamp is taken when this runnable runs on the UI thread.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                        Date date = new Date();
                        String dateString = dateFormat.format(date);
                        textView.setText(dateString);

                        // add the new row to the measurement list
                        mRootSensorLayout.addView(root);

                        //auto-scroll to bottom
                        mScrollViewMeas.post(() -> mScrollViewMeas.smoothScrollTo(0, mRootSensorLayout.getBottom()));
                    }
				} catch (Exception ex) {
				}
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sets the colour, then fades alpha to 0.5 over duration milliseconds. When the fade ends the
     * background is reset to transparent and the alpha to 1.
     */
    private void animateViewBackgroundColorBlink(TextView animatedLabel, int colorToSet, int duration) {
        animatedLabel.setBackgroundColor(colorToSet);
        ViewPropertyAnimator animator = animatedLabel.animate();
        animator.setDuration(duration);
        animator.alpha(0.5f);
        animator.withEndAction(() -> {
            animatedLabel.setBackgroundColor(Color.TRANSPARENT);
            animatedLabel.setAlpha(1f);
        });
    }

    private class ScanThread extends Thread {
        /**
         * Cleared by cancel from the UI thread, hence volatile.
         */
        private volatile boolean loop = true;
        // Own reference, as onPause nulls mRfidFunctions while this thread may still run.
        private final RFIDFunctions rfidFunctions = mRfidFunctions;

        ScanThread() { }

        @Override
        public void run() {

            while (loop) {
                // Reads happen only while the link reports connected; otherwise the loop keeps
                // checking until cancel.
                if (rfidFunctions.isConnected()) {
                    // While paused, the thread sleeps in 500 ms steps and checks again without
                    // reading.
                    if (mPauseScan) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    UHF_ScanResults uhf_scanResults;
                    try {
                        // Each call performs one inventory round. A null result or a null tag list
                        // skips to the next round.
                        uhf_scanResults = ISO18000_6_v4.readUIIs_AntennaRssi(rfidFunctions.getCommunicationHandle());
                        if(uhf_scanResults != null) {
                            List<UHF_TagScanInfo> uiisList = uhf_scanResults.getFoundTags();
                            if(uiisList == null) {
                                continue;
                            }

                            for(UHF_TagScanInfo scanInfo:uiisList) {
                                // The pause flag is checked for every tag, so a pause takes effect
                                // within the current round.
                                if (mPauseScan) {
                                    break;
                                }
                                UHF_TagUII tagUII = scanInfo.getUII();
                                // Only UID-type UIIs are examined. Spaces are removed before the
                                // prefix test so a spaced UID string can match.
                                if (tagUII.getIsUid()) {
                                    String tempID = tagUII.getUid().getUidString();
                                    tempID = tempID.replace(" ", "");
                                    if (tempID.startsWith("25SQCMICSMC")) {
                                        telidFound(tempID);
                                        // A null sensorInfo means no reading; the loop then moves
                                        // to the next tag without the 500 ms pause.
                                        TELIDSensorInfo sensorInfo = ISO18000_6_v4.readTemperature(rfidFunctions.getCommunicationHandle(), (byte) 1, tagUII.getUiiBytes());
                                        if (sensorInfo != null) {
                                            if (mPauseScan) {
                                                break;
                                            }
                                            telidMeasurementFound(sensorInfo);
                                            //short pause after each measurement
                                            Thread.sleep(500);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        void cancel() {
            loop = false;
        }
    }

    /**
     * Polls every 200 ms while the link is connecting. Once connecting ends it reports exactly one
     * result through connectFinished and stops, unless cancel arrives while it is still
     * connecting, in which case nothing is reported.
     */
    private class CheckConnectingReaderThread extends Thread {
        private volatile boolean loop = true;
        private final RFIDFunctions rfidFunctions;

        CheckConnectingReaderThread(RFIDFunctions functions) {
            rfidFunctions = functions;
        }

        @Override
        public void run() {
            while (loop) {
                if (!rfidFunctions.isConnecting()) {
                    if (!rfidFunctions.isConnected()) {
                        connectFinished(false);
                        cancel();
                    } else {
                        ReaderIDInfo readerIDInfo;
                        // Retries readReaderID every 500 ms until it returns non-null, the link is
                        // lost or cancel() is called.
                        while (loop) {
                            try {
                               readerIDInfo = rfidFunctions.readReaderID();
                                if (readerIDInfo != null) {
                                    // Reset first, then set from the EEPROM byte at 0x1E for
                                    // protocol type 3 or 4; any non-zero value means true.
                                    mSpcModeEnabled = false;

                                    if(rfidFunctions.getProtocolType() == 3){
                                        mSpcModeEnabled = (Reader_3000.readEEPROM(rfidFunctions.getCommunicationHandle(), 0x1E) != 0);
                                    }

                                    if(rfidFunctions.getProtocolType() == 4){
                                        mSpcModeEnabled = (Reader_v4.readEEPROM(rfidFunctions.getCommunicationHandle(), (byte) 0, 0x1E) != 0);
                                    }

                                    // The reader text is posted before connectFinished, so it
                                    // reaches the UI first.
                                    readerInfoFound(readerIDInfo);
                                    break;
                                }
                                // A lost link ends the retries, which reports the attempt as failed.
                                if (!rfidFunctions.isConnected()) cancel();
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // SystemClock.sleep waits out the interval even if the thread is
                                // interrupted.
                                SystemClock.sleep(500);
                            }
                        }
                        // If cancel() or a lost link ended the retries before the reader ID was
                        // read, the attempt is reported as failed.
                        if(loop) {
                            connectFinished(true);
                        } else {
                            connectFinished(false);
                        }
                        cancel();
                    }
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        void cancel() {
            loop = false;
        }
    }

}
