package de.renrator.wearable.demosoft_uhf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;
import de.renrator.utils.UHF_TagUII;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Scan activity of the UHF demo software.<br>
 * Checks or asks the user for a previous known reader (Bluetooth device).<br>
 * Performs scans for UHF transponders after connected and listed them.<br>
 */
public class ScanActivity extends AppCompatActivity {

  private LinearLayout    mRootScanLayout;       ///< The parent layout for all scanned tags.
  private TextView        mTextView_Count;       ///< Text view for overall scanned tags count.
  private TextView        mTextView_ReaderInfo;  ///< Text view for read reader info.
  ProgressBar             mProgressBarConnecting;///< Progressbar view for reader connecting.
  private AlertDialog     mConnectFailedDialog;  ///< Dialog to ask user on connect failed.
  private ScrollView      mScrollViewScan;       ///< A scroll view for tag list.
  private ProgressBar     mProgressBar;          ///< A progress bar as scan pause status.
  private Button          mButtonPauseResume;    ///< The pause/resume button.

  /** Flag to check if user exits the ScanDeviceActivity. <br>
   *   <ul>
   *     <li>TRUE: User exits -> Finish the Dialog</li>
   *     <li>FALSE: Start connection to the device found</li>
   *   </ul>
   */
  private boolean       mScanDeviceActivityBackPressed = false;

  private CheckConnectingReaderThread mCheckConnectingThread;  ///< Thread to check if reader is connected.
  private ScanThread      mScanThread;           ///< Thread to scan for transponders.
  /** Flag if currently a PC-App is running on reader which uses triggered scans. <p>
   * This flag is used by connection checking thread who will set this.<p>
   * The scan thread use it as decision flag.
   */
  private boolean         mIsSpcScanTriggerRunning; ///< Flag if SPC-APP is running.
  private RFIDFunctions   mRfidFunctions;        ///< The RFID functions object to handle the connection.
  /**
   * Written on the UI thread and read by the scan thread, which is why it is volatile.
   */
  private volatile boolean mPauseScan = false;   ///< Flag for a running scan session - signal to pause.

  /** Stores the name of last connected reader. Used for user information. */
  private String          mLastDeviceName;
  /** Stores MAC address string of last connected reader. Used to reconnect. */
  private String          mLastMac;
  /** Stores the results of scan, one Map<> per tag.
   *  Map keys:<br>
   *     "UII"     - String with UII/EPC as HEX string<br>
   *     "UID"     - String with UID received from a scan trigger PC-App<br>
   *     "Counter" - Integer with counter for this UII<br> */
  ArrayList<HashMap<String, Object>> mTagListObject = new ArrayList<HashMap<String, Object>>();

  /**
   *  Function for generation of activity.<br>
   *  Reads last known reader MAC out of preferences. Sets all neccessary views.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scan);
    // The screen stays on while connecting and scanning. The flag is cleared only when connecting
    // fails.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Read out last used reader from preferences
    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    // A missing key yields "", which onPostResume() treats as no known reader.
    mLastMac = sharedPreferences.getString("Last Used MAC", "");

    mButtonPauseResume = findViewById(R.id.scan_buttonPauseResume);
    mButtonPauseResume.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pauseResume();
      }
    });

    Button btn = findViewById(R.id.scan_buttonClear);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Scanning is paused while both lists are emptied. The previous run state is restored
        // afterwards, so a paused session stays paused.
        boolean OldScanState = !mPauseScan;

        mPauseScan = true;

        // Delete all views from tag list
        mTagListObject.clear();
        // Views are removed from the front until none remain, so index-based updates start again
        // at position 0.
        for (;mRootScanLayout.getChildCount() > 0;) mRootScanLayout.removeViewAt(0);
        mTextView_Count.setText(String.format(Locale.getDefault(), "%d", mTagListObject.size()));

        // Set back old state
        if(OldScanState) mPauseScan = false;
      }
    });
    mProgressBar = findViewById(R.id.scan_progressBar);
    mScrollViewScan = findViewById(R.id.scan_scrollView);
    mRootScanLayout = findViewById(R.id.scan_linear_layoutScanRoot);
    mTextView_Count = findViewById(R.id.scan_textViewCount);
    mTextView_ReaderInfo = findViewById(R.id.scan_textViewReaderInfo);
    mProgressBarConnecting = findViewById(R.id.scan_progressBarConnecting);
  }

  /**
   *  Function called last on resuming the activity.<br>
   *  Reconnects to previous found reader or lets the user select a reader.<br>
   */
  @Override
  protected void onPostResume() {
    super.onPostResume();

    // Check if reader was already used once before
    boolean lastSessionEmpty = (null == mLastMac) || (mLastMac.isEmpty());

    // If no reader was used before show a list of readers found for settings
    Log.d("DEBUG", "Resume (BT enabled check already through)");
    // An empty MAC, which is the default when nothing is stored, leads to device selection instead
    // of a reconnect.
    if (lastSessionEmpty) {
      // If this activity was closed by back button do not start setting activity again - close this too
      if (mScanDeviceActivityBackPressed) {
        // The launcher callback runs before this on return, so a cancelled selection with no
        // stored MAC closes this activity.
        finish();
        return;
      } else {
        // Start activity to search and select a Bluetooth device
        startScanDeviceActivity();
      }
    } else {
      // Reconnect to the last used reader
      startConnect();
    }

    // CLear this for next activity start
    mScanDeviceActivityBackPressed = false;
  }

  /**
   * Cancel and destroy a possible current connection checking thread.<br>
   * Cancel and destroy a possible current scan thread.<br>
   * Terminate and destroy a possible current RFIDFunctions object.<br>
   * Called on pausing the application.<br>
   */
  @Override
  protected void onPause() {
    // Threads are stopped and the connection is released on every pause. onPostResume() reconnects
    // each time.
    if (mCheckConnectingThread != null) {
      mCheckConnectingThread.cancel();
      mCheckConnectingThread = null;
    }
    if (mScanThread != null) {
      mScanThread.cancel();
      mScanThread = null;
    }
    if (mRfidFunctions != null) {
      mRfidFunctions.terminate();
      mRfidFunctions = null;
    }
    super.onPause();
  }

  /**
   * Save current values to shared preferences.<br>
   * MAC address and a name (if name is not empty) are stored under keys "Last Used MAC" and "Last Used Name".<br>
   */
  private void saveParameters() {
    // Only save (just current appli settings) if found an reader to store
    if ((null != mLastMac) && (!mLastMac.isEmpty())) {
      SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
      editor.putString("Last Used MAC", mLastMac);
      // An empty name is not written, so an older stored name remains under "Last Used Name".
      if ((null != mLastDeviceName) && (!mLastDeviceName.isEmpty())) {
        editor.putString("Last Used Name", mLastDeviceName);
      }
      editor.apply();
    }
  }

  // ---------------------------------------------------------------
  // (Re-)Connect procedure
  // ---------------------------------------------------------------

  /**
   * Launches a ScanDeviceActivity to select a Bluetooth device.<br>
   * The launcher activity mScanDeviceActivityLauncher is called for result handling.
   */
  private void startScanDeviceActivity() {
    Intent intent = new Intent(this, ScanDeviceActivity.class);

    // Start another activity for Bluetooth scans
    mScanDeviceActivityLauncher.launch(intent);
  }

  /**
   * Callback to get new freshly scanned Bluetooth device MAC or name.<br>
   * If the result contains no new MAC address the activity was closed by user -
   * store this information for {@link #onPostResume()}
   */
  private final ActivityResultLauncher<Intent> mScanDeviceActivityLauncher = registerForActivityResult(
          new  ActivityResultContracts.StartActivityForResult(),
          new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
              // Any result without a MAC extra, whether from a non-OK code, null data or a missing
              // extra, counts as the user backing out.
              if (result.getResultCode() == Activity.RESULT_OK) {

                // Check if user already selects a Bluetooth device
                if(null != result.getData()) {
                  if(result.getData().hasExtra("MAC")) {

                    mLastMac = result.getData().getStringExtra("MAC");

                    // Check if user has also selected name to store
                    if(result.getData().hasExtra("Name")) {
                      // Without a "Name" extra, the previously stored name is kept.
                      mLastDeviceName = result.getData().getStringExtra("Name");
                    }

                    // Store settings to preferences
                    saveParameters();

                  } else {
                    // If activity was backpressed directly => close this activity too
                    mScanDeviceActivityBackPressed = true;
                  }
                } else {
                  // If activity was backpressed directly => close this activity too
                  mScanDeviceActivityBackPressed = true;
                }
              } else {
                // If activity was backpressed directly => close this activity too
                mScanDeviceActivityBackPressed = true;
              }
            }
          });

  /**
   * Displays an AlertDialog to let user retry (or search for a new reader) if selected reader connection failed.
   */
  public void showConnectFailedDialog() {
    // Any previous dialog is dismissed first, so at most one failure dialog is shown.
    if(mConnectFailedDialog != null) {
      mConnectFailedDialog.dismiss();
      mConnectFailedDialog = null;
    }
    mProgressBarConnecting.setVisibility(View.GONE);
    // The screen may turn off while waiting for the user. RETRY sets the flag again.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
            builder.setTitle("Bluetooth connection failed")
            .setMessage("Could not connect to previous known \"iID®wearable\". " +
            "Do you want to retry or search for a new one?")
            .setCancelable(false)
            .setPositiveButton("RETRY", (dialog, which) -> {
              // The field is assigned by create() before show(), so it is set when a button is
              // clicked.
              mConnectFailedDialog.dismiss();
              mConnectFailedDialog = null;
              getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              startConnect();
            })
            .setNeutralButton("SEARCH NEW", (dialog, which) -> {
              mConnectFailedDialog.dismiss();
              mConnectFailedDialog = null;
              startScanDeviceActivity();
            })
            .setNegativeButton("EXIT", (dialog, which) -> {
              mConnectFailedDialog.dismiss();
              mConnectFailedDialog = null;
              ScanActivity.this.finish();
            });

    mConnectFailedDialog = builder.create();
    mConnectFailedDialog.show();
  }

  /**
   * Starts the connection procedure of RFIDFunctions class and a connection checking thread.<br>
   * If already a {@link #mRfidFunctions} object exists and isn't currently connecting the existing object will be terminated.<br>
   * If the connection couldn't started an "showConnectFailedDialog()" will be called.
   * @see #showConnectFailedDialog()
   */
  private void startConnect() {
    // Exit function if already connecting ..
    if(mRfidFunctions != null) {
      // This avoids starting a second connection while one is still in progress, for example on
      // repeated resumes.
      if (mRfidFunctions.isConnecting()) return;

      // An existing idle or connected object is shut down before it is replaced.
      mRfidFunctions.terminate();
    }

    mProgressBarConnecting.setVisibility(View.VISIBLE);
    // Create object and set connection parameters
    mRfidFunctions = new RFIDFunctions(this, 5);
    mRfidFunctions.setPortName(mLastMac);
    mRfidFunctions.setInterfaceType(868);
    mRfidFunctions.setProtocolType(4);

    try {
      // Start connecting
      mRfidFunctions.initialize();
      // The connection result is evaluated asynchronously by the checking thread, which then calls
      // connectFinished().
      startCheckConnectingThread();

    } catch (MssException e) {
      e.printStackTrace();
      // Dropping the object lets the next startConnect() create a fresh one.
      mRfidFunctions = null;
      showConnectFailedDialog();
    }
  }

  // ---------------------------------------------------------------
  // Connect checking
  // ---------------------------------------------------------------

  /**
   * Starts a connection checking thread.
   */
  public void startCheckConnectingThread() {
    if(mCheckConnectingThread != null) {
      mCheckConnectingThread.cancel();
      mCheckConnectingThread = null;
    }
    // The thread keeps its own reference, so a later replacement of mRfidFunctions does not affect
    // this check.
    mCheckConnectingThread = new CheckConnectingReaderThread(mRfidFunctions);
    mCheckConnectingThread.start();
  }

  /**
   *  This thread checks if the set reader {@link #mRfidFunctions} is available and reads it's reader ID.
   *  Also sets flag {@link #mIsSpcScanTriggerRunning} if needed.
   *  @see #run().
   */
  private class CheckConnectingReaderThread extends Thread {

    private volatile boolean loop = true; ///< Loop boolean flag
    private final RFIDFunctions rfidFunctions; ///< A RFIDFunctions objects to perform connection check

    /**
     * Constructor to create new connecting check thread.
     * @param rfidFunctions A RFIDFunctions objects to perform connection check
     */
    CheckConnectingReaderThread(RFIDFunctions rfidFunctions) {
      this.rfidFunctions = rfidFunctions;
    }

    /**
     * Waits while the object is connecting. If connected, requests the ReaderID and info strings (retrying on errors)<br>
     * and checks if a scan trigger PC-App is running on the reader; other running scripts are stopped.
     */
    @Override
    public void run() {

      while(loop) {

        // The thread polls every 200 ms until the connection attempt ends either way.
        if(rfidFunctions.isConnecting()) {
          try {
            sleep(200);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          continue;
        }

        // Check if reader is available and works
        if(rfidFunctions.isConnected()) {

          mIsSpcScanTriggerRunning = false;

          // The reader ID is retried every 500 ms until it succeeds, the link is lost or the
          // thread is cancelled.
          for(;loop;) {
            try {
              ReaderIDInfo readerIDInfo = rfidFunctions.readReaderID();
              if(readerIDInfo == null) {
                // A lost link ends the retries, which reports the connection as failed.
                if(!rfidFunctions.isConnected()) cancel();
                Thread.sleep(500);
                continue;
              }

              // Check if a PC-App is running on reader
              boolean scriptRunning;

              // Protocol type 3 reads through Reader_3000 and type 4 through Reader_v4. Any other
              // type leaves scriptRunning false.
              scriptRunning = rfidFunctions.getProtocolType() == 3 &&
                              (Reader_3000.readEEPROM(rfidFunctions.getCommunicationHandle(), 0x1E) != 0x00);

              if(rfidFunctions.getProtocolType() == 4)
                scriptRunning = (Reader_v4.readEEPROM(rfidFunctions.getCommunicationHandle(), (byte) 0, 0x1E) != 0x00);

              if(scriptRunning) {

                try {
                  byte[] tmp;
                  if (rfidFunctions.getProtocolType() == 3)
                    tmp = Reader_3000.readEEPROM(rfidFunctions.getCommunicationHandle(), 0x1270, (byte) 0x10);
                  else
                    tmp = Reader_v4.readEEPROM(rfidFunctions.getCommunicationHandle(), (byte) 0, 0x1270, (byte) 0x10);

                  // The block is decoded with the platform default charset. Only the marker
                  // "SCANtrig" selects the PC-App scan path.
                  if (null != tmp && (new String(tmp)).contains("SCANtrig")) {
                    mIsSpcScanTriggerRunning = true;
                  }
                } catch (Exception e) {
                  throw e; // retried below like the reader ID, so a failed read stops no script
                }

                // Stop a script running on reader if it is not a scan trigger PC-App
                if (!mIsSpcScanTriggerRunning) {
                  // A running script that is not the scan trigger App is stopped, so the plain UII
                  // scan is used.
                  Reader_v4.stopScript(rfidFunctions.getCommunicationHandle());
                }
              }
              readerInfoFound(readerIDInfo);
            } catch (Exception e) {
              // Retry on errors after the same wait
              e.printStackTrace();
              SystemClock.sleep(500);
              continue;
            }
            break;
          }

          // If cancel() was called while retrying, or the link was lost, the connection is
          // reported as failed even if it was established.
          if(loop) {
            connectFinished(true);
          } else {
            connectFinished(false);
          }

        } else {
          connectFinished(false);
        }
        // The outer loop therefore runs only one check after connecting finishes.
        cancel(); // Cancel and terminate loop
      }
    }

    /**
     * Quit the thread on next loop loop run and terminate the thread.
     */
    void cancel() {
      loop = false;
    }
  }

  /**
   * Sets the views after detecting the current connected reader.<br>
   * Set the Reader-ID and the HW-/FW-Infos string to TextView.<br>
   * (Makes this in the UI thread, not the caller thread - check to use of setText()-function).<br>
   * @param info ReaderIDInfo object containing infos.
   */
  private void readerInfoFound(ReaderIDInfo info) {
    // The checking thread runs off the UI thread, so the TextView is updated through the main
    // looper.
    new Handler(Looper.getMainLooper()).post(() -> {

      String textViewInfo = info.getReaderID() + " - HW: ";

      textViewInfo += info.getHwInfo() +
              " - FW: " + info.getFwInfo();

      mTextView_ReaderInfo.setText(textViewInfo);
    });
  }

  /**
   * Close up the connection_ and start scanning if connected.<br>
   * The connection process could be: <br>
   *   <ul><li> Fully started and reading reader ID and info (only true mean "connected")
   *       <li> Connection process failed
   *   </ul>
   * @param connected TRUE if reader is connected and verified.
   */
  private void connectFinished(boolean connected) {
    // Views may only be changed on the main thread, so the work is posted to the main looper.
    new Handler(Looper.getMainLooper()).post(() -> {

      mProgressBarConnecting.setVisibility(View.GONE);

      if(connected) {
        startScanThread();
      } else {
        showConnectFailedDialog();
        mTextView_ReaderInfo.setText("");
      }
    });
  }

  // ---------------------------------------------------------------
  // Pause/Resume
  // ---------------------------------------------------------------

  /**
   * Function to Pause or Resume a currently started connection and scan.
   * Switch the status of ProgressBar to indeterminate to show pause state.<br>
   */
  private void pauseResume() {
    // An indeterminate progress bar marks active scanning, and a determinate one marks the paused
    // state.
    if(mPauseScan) {
      // Resume -> change pause boolean flag and view
      mPauseScan = false;
      mProgressBar.setIndeterminate(true);
      mButtonPauseResume.setText(R.string.pause);
    } else {
      // Pause -> change pause boolean flag and view
      mPauseScan = true;
      mProgressBar.setIndeterminate(false);
      mButtonPauseResume.setText(R.string.resume);
    }
  }

  // ---------------------------------------------------------------
  // Scan
  // ---------------------------------------------------------------

  /**
   * Starts a scanning thread to repeatedly scan for transponders.<br>
   * If a current thread is already running it will be canceled and destroyed.
   */
  public void startScanThread() {
    // Any older scan thread is cancelled before a new one starts, so only one thread evaluates
    // results.
    mProgressBar.setIndeterminate(true);
    if(mScanThread != null) {
      mScanThread.cancel();
      mScanThread = null;
    }
    mScanThread = new ScanThread();
    mScanThread.start();
  }

  /**
   *  This thread performs repeatedly scans for UHF transponders on detected Bluetooth device.
   *  @see #run().
   */
  private class ScanThread extends Thread {

    private volatile boolean loop = true;  ///< Loop boolean flag
    /** Own reference, as onPause nulls {@link #mRfidFunctions} while this thread may still run. */
    private final RFIDFunctions rfidFunctions = mRfidFunctions;

    /**
     * This thread asks for found transponders and prints the UII to {@link #mRootScanLayout}.
     */
    @Override
    public void run() {
      while(loop) {
        if (rfidFunctions.isConnected()) {
          // While paused, the reader stays connected and the flag is polled every 500 ms.
          if (mPauseScan) { // Pause scanning
            try {
              sleep(500);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

          } else { // Only scan if not paused

            // When the scan trigger App is running, its output is read instead of issuing scan
            // commands.
            if(mIsSpcScanTriggerRunning) {
              // PC-App has priority

              byte[] result = rfidFunctions.receiveOutputData(true);

              // Evaluate only if not paused meanwhile
              if (!mPauseScan) scanSpcResult(result);

            } else {
              // Use simple RFIDFunctions

              try {
                UHF_ScanResults scanResults = ISO18000_6_v4.readUIIs_AntennaRssi(rfidFunctions.getCommunicationHandle());

                // Evaluate only if not paused meanwhile
                if (mPauseScan) continue;
                scanSuccess(scanResults);

              } catch (Exception e) {
                e.printStackTrace();
              }

              try {
                sleep(200);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
    }

    /**
     * Quit the thread on next loop loop run and terminate the thread.
     */
    void cancel() {
      loop = false;
    }
  }

  /**
   * Evaluate results of scan procedure of RFIDFunctions scan session.<br>
   * Converts each UII to one format (HEX as string),<br>
   * and put to storage and text views.<br>
   * In doubt UII list will be extended or updating counter and RSSI value.
   * @param scanResults An object for a scan result.
   */
  private void scanSuccess(UHF_ScanResults scanResults) {
    if(scanResults != null) {
      for (UHF_TagScanInfo tagScanInfo : scanResults.getFoundTags()) {

        // Pause is checked per tag, so pausing in the middle of a result stops any further tags
        // from being added.
        if(!mPauseScan) {
          boolean AddingNewTag = true;
          StringBuilder textViewEpcStr = new StringBuilder();
          UHF_TagUII tagUii = tagScanInfo.getUII();
          String uii;
          String rssi = tagScanInfo.getRSSI() + "dBm";

          // Change UII to ONE format (HEX, uppercase) for searching and comparing
          if(tagUii.getIsUid()) {
            // UIDs have their spaces removed, while UII strings keep them, so the two forms never
            // compare equal.
            uii = tagUii.getUid().getUidString().replace(" ", "");
          } else {
            for (byte b : tagUii.getUiiBytes()) {
              // Each byte becomes a space plus two uppercase hex digits. Adding 0x100 forces three
              // digits, and substring(1) drops the leading one, so 0x0A gives 266 -> "10a" ->
              // "0A". Bytes {0x30, 0x0A} give " 30 0A", with a leading space.
              textViewEpcStr.append(' ').append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1).toUpperCase());
            }

            uii = textViewEpcStr.toString();
          }

          if (!mTagListObject.isEmpty()) {

            for (int i = 0; i < mTagListObject.size(); i++) {
              // Get Map item out of array at current position
              Map<String, Object> hashMap = mTagListObject.get(i);
              // Only entries stored under "UII" match. Entries added from PC-App results carry
              // "UID" only and are never matched here.
              String uiiOld = (String) hashMap.get("UII");

              // Add only unique tags
              if ((uiiOld != null) && (uiiOld.compareTo(uii) == 0)) {

                // Tag in list already -> increment only counter
                AddingNewTag = false;

                // (If possible) increment counter value
                if (hashMap.containsKey("Counter")) {
                  Object counterObj = hashMap.get("Counter");
                  if (counterObj != null) {
                    // The counter is stored as a boxed Integer, and this unboxes it.
                    int counter = (int) counterObj;

                    hashMap.put("Counter", ++counter);

                    // Update active tag view
                    updateItemFound(i, rssi, counter);
                  }
                }
                break;
              }
            }
          }

          // Add tag if uid or uii not found
          if (AddingNewTag) {

            HashMap<String, Object> tagMap = new HashMap<>();

            tagMap.put("UII", uii);
            tagMap.put("Counter", 1);

            mTagListObject.add(tagMap);
            // This is the size after the add, so it doubles as the total count shown. For example,
            // the third distinct tag gives 3.
            final int index = mTagListObject.size();

            // Add tag to layout and text views
            addNewItem(uii, rssi, index);
          }
        }
      }
    }
  }

  /**
   *
   * Evaluate results of scan procedure of PC-Appli scan session.<br>
   * If a PC-Appli (SPC Scan) provide UIDs for scans in result the function will store ("compare" with old one<br>entries to avoid duplicates) and add (or update) it to layout.
   * @param foundUids Raw received data containing detected UIDs
   */
  private void scanSpcResult(byte[] foundUids) {
    if(foundUids != null) {
      try {
        String received = new String(foundUids);
        Log.d("DEBUG", received);
          String[] uids = received.split("\u001E"); // Find record delimiter sign for each UID

          // First identifier MUST be "St02" for trigger APPs
          if(uids.length >= 2 && (uids[0].compareTo("St02") == 0)) {
            // Each UID
            for(int u=1;u<uids.length;u++) {
              String upperCaseUid = uids[u];
              // Empty tokens from adjacent separators are skipped.
              if(upperCaseUid.isEmpty()) continue;
              // Odd-length tokens are dropped. For example, "ABC" is ignored and "ABCD" is kept.
              if(upperCaseUid.length() % 2 != 0) continue; // UIDs have length of 2n

              boolean AddingNewTag = true;

              if (!mTagListObject.isEmpty()) {

                for (int i = 0; i < mTagListObject.size(); i++) {
                  // Get Map item out of array at current position
                  Map<String, Object> hashMap = mTagListObject.get(i);
                  // Only entries stored under "UID" match here. Entries from the plain scan use
                  // "UII", so a tag seen by both paths is listed twice.
                  String uidOld = (String) hashMap.get("UID");

                  // Add only unique tags
                  if ((uidOld != null) && (uidOld.compareTo(upperCaseUid) == 0)) {

                    // Tag in list already -> increment only counter
                    AddingNewTag = false;

                    // (If possible) increment counter value
                    if (hashMap.containsKey("Counter")) {
                      Object counterObj = hashMap.get("Counter");
                      if (counterObj != null) {
                        int counter = (int) counterObj;

                        hashMap.put("Counter", ++counter);

                        // Update active tag view
                        // PC-App results carry no RSSI, so the field is cleared.
                        updateItemFound(i, "", counter);
                      }
                    }
                    break;
                  }
                }
              }

                // Add tag if uid or uii not found
              if (AddingNewTag) {

                HashMap<String, Object> tagMap = new HashMap<>();

                tagMap.put("UID", upperCaseUid);
                tagMap.put("Counter", 1);

                mTagListObject.add(tagMap);
                // This is the size after the add, used as the total count text, not as a child
                // position.
                final int index = mTagListObject.size();

                // Add tag to layout and text views
                addNewItem(upperCaseUid, "", index);
              }
            }
          }

      } catch(Exception ignored) {
      }
    }
  }

  // Add a new item to layout and scroll down
  private void addNewItem(String uiiStr, String rssiStr, int index) {
    try {
      // The scan thread calls this method, so inflation and view changes are posted to the main
      // thread. Posts run in order, so an add always precedes later updates for the same tag.
      new Handler(Looper.getMainLooper()).post(() -> {
        ConstraintLayout itemLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.uhftagitem, null, false);

        TextView item_rssi = (TextView) itemLayout.getViewById(R.id.item_rssi);
        TextView item_count = (TextView) itemLayout.getViewById(R.id.item_count);

        // Set initial RSSI value
        item_rssi.setText(rssiStr);
        // And set initial counter value
        item_count.setText("1");

        if((uiiStr != null) && (!uiiStr.isEmpty())) {
          TextView item_uid = (TextView) itemLayout.getViewById(R.id.item_name);
          item_uid.setText(uiiStr);
        }
        mRootScanLayout.addView(itemLayout);
        mTextView_Count.setText(String.format(Locale.getDefault(), "%d", index));

        // Scroll down to show list as far as possible
        mScrollViewScan.post(() -> mScrollViewScan.smoothScrollTo(0, mRootScanLayout.getBottom()));
      });

    } catch(Exception ignored) {

    }
  }

  // Update an existing item in layout
  private void updateItemFound(int pos, String rssiStr, int count) {
    try {
      new Handler(Looper.getMainLooper()).post(() -> {
        // The list index is used as the child position. This holds only while mTagListObject and
        // mRootScanLayout keep the same order, which adding and clearing both preserve.
        ConstraintLayout itemLayout = (ConstraintLayout) mRootScanLayout.getChildAt(pos);
        // The child can be missing if the list was cleared after this update was posted.
        if (itemLayout == null) return;

        TextView item_rssi = (TextView) itemLayout.getViewById(R.id.item_rssi);
        TextView item_count = (TextView) itemLayout.getViewById(R.id.item_count);
        item_rssi.setText(rssiStr);
        item_count.setText(String.format(Locale.getDefault(), "%d", count));

        // Flash item on found
        TextView item_blinkView = (TextView) itemLayout.getViewById(R.id.item_blink);
        if(item_blinkView != null) {
          animateViewBackgroundColorBlink(item_blinkView, Color.GREEN, 50);
        }
      });

    } catch(Exception ignored) {

    }
  }

  // Show transparent green background on each found transponder
  private void animateViewBackgroundColorBlink(final TextView view, int color, int duration) {
    // Animate background colour
    view.setBackgroundColor(color);
    // The view is set to the colour, fades to half alpha over the given milliseconds (50 from
    // updateItemFound), and then becomes transparent at full alpha again.
    view.animate().setDuration(duration).alpha(0.5f).withEndAction(() -> {
      view.setBackgroundColor(Color.TRANSPARENT);
      view.setAlpha(1f);
    });
  }
}
