/*
 * Runs a Bluetooth LE scan while the screen is in the foreground and lists the devices whose
 * advertised name starts with one of two fixed prefixes. The screen returns the MAC and name of
 * the tapped row to the caller. onCreate wires the list adapter, the click handler and the scan
 * callback. onPostResume starts the scan and onPause stops it, with mBleScanning recording that a
 * scan was requested. Each scan result goes from the callback into deviceFound, which updates or
 * appends a row keyed by MAC and tells the adapter to redraw.
 */
package de.renrator.wearable.demosoft_uhf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ScanDeviceActivity extends AppCompatActivity {
    private BluetoothAdapter mBluetoothAdapter;
    private volatile boolean mBleScanning;
    private TextView mTextViewLocationDisabled;
    private ProgressBar mProgressBar;
    /**
     * Static, so it is shared across instances; each onCreate replaces it with an adapter bound to
     * that instance's list. deviceFound casts it to BaseAdapter, which holds because it is always
     * built as a SimpleAdapter.
     */
    private static ListAdapter mSimpleAdapter;
    private ScanCallback mScanCallback;

    /**
     * Backing rows for the list view. Each map holds the keys "Device Name", "MAC" and "RSSI",
     * which must match the from-array of the adapter and the lookups in the click handler.
     */
    private final ArrayList<HashMap<String, Object>> mDeviceListObject = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        Window window = this.getWindow();
        //prevent screen from dimming
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            try {
                // If the manager is missing or getAdapter throws, mBluetoothAdapter stays null and
                // onPostResume never starts a scan or sets mBleScanning.
                mBluetoothAdapter = bluetoothManager.getAdapter();
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        mTextViewLocationDisabled = findViewById(R.id.devicescan_textLocationDisabled);
        mTextViewLocationDisabled.setVisibility(View.GONE);
        mProgressBar = findViewById(R.id.devicescan_progressBarBleScan);
        // The two arrays pair up by position: "Device Name" fills item_name, "MAC" fills item_mac
        // and "RSSI" fills item_rssi.
        mSimpleAdapter = new SimpleAdapter(this, mDeviceListObject,
                R.layout.listview_deviceitem,
                new String[] {"Device Name", "MAC", "RSSI"},
                new int[] {R.id.item_name,
                        R.id.item_mac,
                        R.id.item_rssi});

        ListView listViewDevices = findViewById(R.id.devicescan_listViewBleDevices);
        listViewDevices.setAdapter(mSimpleAdapter);

        listViewDevices.setOnItemClickListener((parent, view, position, id) -> {
                Object tempObject = parent.getItemAtPosition(position);
                // The result Intent carries the "MAC" and "Name" extras that SensorActivity's
                // launcher callback reads.
                if (tempObject instanceof HashMap<?, ?>) {
                    HashMap<?, ?> btDevice = (HashMap<?, ?>) tempObject;
                    Log.d("DEBUG", "btDevice obtained!?");
                    Intent chosenDevice = new Intent();
                    chosenDevice.putExtra("MAC", (String) btDevice.get("MAC"));
                    chosenDevice.putExtra("Name", (String) btDevice.get("Device Name"));
                    // Leaving the screen any other way returns without RESULT_OK, which the caller
                    // treats as a back press.
                    setResult(RESULT_OK, chosenDevice);
                    finish();
                }
            }
        );

        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        // device name cannot be read without the permission (API 31 and later)
                        return;
                    }
                    // getName can return null for devices that advertise no name; deviceFound
                    // drops those results.
                    deviceFound(result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi(), result.getDevice());
                }
            }
        };
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // mBleScanning and the spinner are set even when the permission check, or a scanner that is
        // null while Bluetooth is off, skips startScan. For that reason onPause checks both again
        // before calling stopScan.
        if (mBluetoothAdapter != null && mScanCallback != null) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            // mayUse returns false when Bluetooth is off or the scan permission is missing, so no
            // scan starts and onPause will later skip stopScan for the same reason.
            if (mayUse(scanner)) {
                scanner.startScan(mScanCallback);
            }
            mProgressBar.setIndeterminate(true);
            mBleScanning = true;
        }

        // The location hint starts out GONE in onCreate and follows the location state on each
        // resume.
        if (!isLocationServicesEnabled()) {
            mTextViewLocationDisabled.setVisibility(View.VISIBLE);
        } else {
            mTextViewLocationDisabled.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // mBleScanning is only true after the adapter null check in onPostResume has passed, so
        // the adapter is non-null here.
        if (mBleScanning) {
            mBleScanning = false;
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mScanCallback != null && mayUse(scanner)) {
                scanner.stopScan(mScanCallback);
            }
        }

        super.onPause();
    }

    /** A scanner is null while Bluetooth is off; BLUETOOTH_SCAN exists from API 31 on. */
    private boolean mayUse(BluetoothLeScanner scanner) {
        return scanner != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * @return true, if location is enabled (always true on devices with Android API level < 24);
     * 		   false, if device is running API level 24 or greater and the location service is not enabled in the device settings
     */
    private boolean isLocationServicesEnabled() {
        // Below API 24 the location check is skipped, so the hint stays hidden.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            return true;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // From API 28 the global location switch is checked first. After that, either the GPS
            // or the network provider being enabled counts as location on. A missing
            // LocationManager reports false and shows the hint.
            if (Build.VERSION.SDK_INT >= 28 && !locationManager.isLocationEnabled()) {
                return false;
            }

            return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }

        return false;
    }

    private void deviceFound(String name, String address, int iRSSI, BluetoothDevice device) {
        // "%1d" sets a minimum width of 1, so it never pads. For example, -67 becomes "-67". The
        // default locale decides which digits are used.
        String strRSSI = String.format(Locale.getDefault(), "%1d", iRSSI);
        deviceFound(name, address, strRSSI, device);
    }

    private void deviceFound(String name, String address, String strRSSI, BluetoothDevice device) {
        // Devices whose name is null or matches neither prefix are ignored and never added to the
        // list.
        if ((name != null && name.startsWith("iID Wear")) || (name != null && name.startsWith("PEN"))) {
            boolean entryFound = false;
            if (!mDeviceListObject.isEmpty()) {
                // Linear search by exact, case-sensitive MAC match. Only the first matching row
                // gets the new name and RSSI.
                for (int i=0; i<mDeviceListObject.size(); i++) {
                    HashMap<String, Object> tempHashMap = (mDeviceListObject.get(i));
                    String mac = (String) (tempHashMap.get("MAC"));
                    if (mac!=null && mac.compareTo(address)==0) {
                        entryFound=true;
                        tempHashMap.put("Device Name", name);
                        tempHashMap.put("RSSI", strRSSI);
                        break;
                    }
                }
            }
            if (!entryFound) {
                HashMap<String, Object> tempHashMap = new HashMap<>();
                tempHashMap.put("Device Name", name);
                tempHashMap.put("MAC", address);
                tempHashMap.put("RSSI", strRSSI);
                // New devices are appended, so rows stay in the order they were first seen.
                mDeviceListObject.add(tempHashMap);
            }


            // signal adapter that some data changed
            ((BaseAdapter)mSimpleAdapter).notifyDataSetChanged();
        }
    }


}
