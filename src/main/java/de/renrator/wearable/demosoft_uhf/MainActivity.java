package de.renrator.wearable.demosoft_uhf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import de.renrator.utils.PermissionFunctions;

public class MainActivity extends AppCompatActivity
{

    private Button mButtonScan;
    private Button mButtonSensor;
    private TextView mLastDeviceView;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        mButtonScan = findViewById(R.id.buttonStartUhf);
        mButtonScan.setOnClickListener(v -> startScanDemoProcess());
        mButtonSensor = findViewById(R.id.buttonStartLegic);
        mButtonSensor.setOnClickListener(v -> startSensorDemoProcess());
        Button buttonInfo = findViewById(R.id.buttonInfo);
        buttonInfo.setOnClickListener(v -> showInfoDialog());
        mLastDeviceView = findViewById(R.id.textView_LastDeviceName);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This value is passed unchanged to getNeededPermissions to select which permissions are
        // checked.
        byte requestedFeatures = 0x05; //feature flags the needed permissions are determined for
        boolean bluetoothInit = true;

        // Both buttons are disabled on every resume and re-enabled only at the end of the
        // Bluetooth check. Every early return or permission path therefore leaves them off.
        mButtonScan.setEnabled(false);
        mButtonSensor.setEnabled(false);

        // get shared preferences and put last device name to the view
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The empty default keeps the label unchanged when no device name has been stored yet.
        String sLastusedDeviceName = sharedPref.getString("Last Used Name", "");
        // This flag separates the very first permission request from later denials, which the
        // rationale check alone cannot tell apart.
        boolean bRequestPermissionsCalled = sharedPref.getBoolean("RequestPermissionsCalled", false);
        if (!sLastusedDeviceName.isEmpty())
            mLastDeviceView.setText(String.format("Last used: %s", sLastusedDeviceName));

        // Without BLE the app cannot work, so the activity closes instead of continuing.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, "BLE not_supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // remove already granted permissions from the list of requested permissions
        String[] neededPermissions = PermissionFunctions.getNeededPermissions(getApplicationContext(), requestedFeatures);

        // Below API 23 permissions are not requested at runtime, so that path goes straight to the
        // Bluetooth check.
        if (neededPermissions.length > 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
// Permissions are not granted yet. Only add permissions as needed
// get shared prefs to check if user has already seen the permission request prompt
// if not, request permissions and store permission prompt seen in sharedPrefs.
// Otherwise the user has actively denied access
            if (!bRequestPermissionsCalled)
            {
                // The flag is stored before requesting, so the resume that follows the permission
                // dialog takes the denial branch if access was refused.
                sharedPref.edit().putBoolean("RequestPermissionsCalled", true).apply();
                // No result callback is handled; closing the dialog resumes the activity and this
                // method runs the checks again.
                requestPermissions(neededPermissions, 0); // our request code is irrelevant
            }
            else
            {
                boolean show = false;
                for (String permission : neededPermissions)
                {
                    // This returns false both before the first request and after "never ask
                    // again". The stored flag rules out the first case here.
                    if (shouldShowRequestPermissionRationale(permission))
                    {
                        // user has denied permission, but hasn't checked "Never ask again."
                        // so init is not ok
                        show = true;
                        break;
                    }
                }
                if (show)
                {
                    requestPermissions(neededPermissions, 0);
                }
                else
                {
                    // User permanently denied access to requested permission. Asking again will not invoke the request dialog. Show explanation and offer access to settings
                    Snackbar.make(findViewById(android.R.id.content), "Requested permissions are needed for the App. Please grant access in Settings.", Snackbar.LENGTH_INDEFINITE)
                            .setAction("SETTINGS", view -> {
// Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }).show();
                }
            }
        }
        else
        {
            //Get reference to the Bluetooth Adapter.
            BluetoothManager blManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (blManager != null)
            {
                // The adapter starts as null so that a failing getAdapter() falls into the
                // not-enabled branch below.
                BluetoothAdapter btAdapter = null;
                try
                {
                    btAdapter = blManager.getAdapter();
                }
                catch (Exception e)
                {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                    bluetoothInit = false;
                }

                // bt enabled?
                if (btAdapter == null || !btAdapter.isEnabled())
                {
                    bluetoothInit = false;
                }

                if (bluetoothInit)
                {
                    mButtonScan.setEnabled(true);
                    mButtonSensor.setEnabled(true);
                }
                else
                {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Starting the enable request needs BLUETOOTH_CONNECT on API 31 and later;
                    // without it the activity closes. Older platforms have no such permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    {
                        Toast.makeText(getApplicationContext(), "Requested needed permissions were denied. Please make sure permission is granted in Settings", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    // Once the user answers the enable dialog, onPostResume runs again and
                    // re-evaluates the adapter state.
                    startActivity(intent);
                }
            }
        }
    }

    private void startScanDemoProcess()
    {
        startActivity(new Intent(MainActivity.this, ScanActivity.class));
    }

    private void startSensorDemoProcess()
    {
        startActivity(new Intent(MainActivity.this, SensorActivity.class));
    }

    private void showInfoDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // A null root is passed because the dialog supplies the parent view.
        View dialogInfo = inflater.inflate(R.layout.dialog_about, null);
        TextView textViewVersion = dialogInfo.findViewById(R.id.dialog_version);
        // If the package lookup fails, the dialog shows an empty version.
        String version = "";
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        textViewVersion.setText(String.format("Version: %s", version));

        builder.setView(dialogInfo);
        builder.show();
    }
}
