/*
 * Drives MainActivity through its start-up checks on a Robolectric phone and checks where each
 * situation leads. The situations are a stored last reader, the about dialog, missing BLE, denied
 * permissions and Bluetooth switched off. Most tests call preparePhone and then undo one part of
 * it before starting the activity. The permission tests also set or leave the stored
 * RequestPermissionsCalled flag, which separates a first request from a later start.
 */
package de.renrator.wearable.demosoft_uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import simulation.AppStart;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport
{
    @Test
    public void readyPhoneShowsLastReaderAndStartsTheScan() {
        // reader(true) stores the MAC and name under Last Used MAC and Last Used Name, and the
        // main screen reads them back.
        reader(true);
        MainActivity activity = start(MainActivity.class);

        assertEquals("Last used: iID Wear 0001", text(activity.getWindow().getDecorView(), R.id.textView_LastDeviceName));
        assertTrue(activity.findViewById(R.id.buttonStartLegic).isEnabled());
        View uhf = activity.findViewById(R.id.buttonStartUhf);
        assertTrue(uhf.isEnabled());
        // With BLE, Bluetooth and the permissions in place, both start buttons are enabled and the
        // UHF one starts ScanActivity.
        uhf.performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutDialogShowsTheManifestVersion() {
        MainActivity activity = start(MainActivity.class);
        activity.findViewById(R.id.buttonInfo).performClick();
        assertEquals("Version: 1.1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_version));
    }

    @Test
    public void withoutBleTheScreenCloses() {
        // This test skips preparePhone, so the BLE system feature is not set and the activity
        // shows a toast and finishes.
        MainActivity activity = start(MainActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals("BLE not_supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionsAreRequestedOnce() {
        AppStart.preparePhone();
        // All three permissions are denied and the flag is not yet set, so the activity requests
        // all three, stores the flag and keeps the UHF button disabled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AppStart.PERMISSIONS);
        MainActivity activity = start(MainActivity.class);

        assertArrayEquals(AppStart.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(prefs().getBoolean("RequestPermissionsCalled", false));
        assertFalse(activity.findViewById(R.id.buttonStartUhf).isEnabled());
    }

    @Test
    public void deniedWithoutRationaleOffersTheSettings() {
        AppStart.preparePhone();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AppStart.PERMISSIONS);
        // With the flag already set, the request is not repeated. A snackbar appears instead, and
        // its action opens the app's details page in the system settings.
        prefs().edit().putBoolean("RequestPermissionsCalled", true).commit();
        MainActivity activity = start(MainActivity.class);
        waitFor("the snackbar", () -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);

        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:de.renrator.wearable.demosoft_uhf", settings.getDataString());
    }

    @Test
    public void bluetoothOffIsAskedToBeSwitchedOn() {
        AppStart.preparePhone();
        // Bluetooth off leads to the system request to enable it, and the UHF button stays
        // disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = start(MainActivity.class);

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.findViewById(R.id.buttonStartUhf).isEnabled());
    }

    @Test
    public void bluetoothOffBeforeApi31IsAskedToBeSwitchedOn() {
        // The same on API 30, where only BLUETOOTH and BLUETOOTH_ADMIN are granted; the activity
        // must still not finish.
        olderPlatform();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = start(MainActivity.class);

        assertFalse(activity.isFinishing());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
