/*
 * Runs ScanDeviceActivity, the reader picker, against advertising SimulatedReaders. It checks the
 * list, the returned pick and how the activity copes with location off, an older platform and
 * Bluetooth switched off. Readers may advertise before or after the activity starts, and a reader
 * advertising again updates its entry instead of adding one.
 */
package de.renrator.wearable.demosoft_uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import simulation.AppStart;
import simulation.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceActivityTest extends AppTestSupport
{
    @Test
    public void listsReadersOncePerMacAndReturnsThePick() {
        SimulatedReader wear = reader(false);
        wear.advertise(-70);
        // Neither the reader named Headset nor the one without a name is expected in the list.
        new SimulatedReader("Headset", "00:11:22:33:44:55").advertise(-40);
        new SimulatedReader(null, "00:11:22:33:44:66").advertise(-40);
        ScanDeviceActivity activity = start(ScanDeviceActivity.class);
        new SimulatedReader("PEN 42", "00:11:22:33:44:77").advertise(-80);
        // The second advertisement from the same MAC must change the RSSI to -55 without adding a
        // row. That leaves two entries: the wearable first, then PEN 42.
        wear.advertise(-55);

        ListView list = activity.findViewById(R.id.devicescan_listViewBleDevices);
        assertEquals(2, list.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) list.getItemAtPosition(0);
        assertEquals("iID Wear 0001", first.get("Device Name"));
        assertEquals("-55", first.get("RSSI"));
        assertEquals("PEN 42", ((Map<?, ?>) list.getItemAtPosition(1)).get("Device Name"));

        // Picking position 1 returns RESULT_OK with PEN 42's MAC and name. Pausing afterwards must
        // leave no BLE scan callback registered.
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent pick = shadowOf(activity).getResultIntent();
        assertEquals("00:11:22:33:44:77", pick.getStringExtra("MAC"));
        assertEquals("PEN 42", pick.getStringExtra("Name"));
        controller(0).pause();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void locationOffShowsTheHint() {
        AppStart.preparePhone();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location off, the activity shows its hint text.
        shadowOf(location).setLocationEnabled(false);
        ScanDeviceActivity activity = start(ScanDeviceActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.devicescan_textLocationDisabled).getVisibility());
    }

    @Test
    public void olderPlatformListsReaders() {
        olderPlatform();
        ScanDeviceActivity activity = start(ScanDeviceActivity.class);
        // On API 30, a reader that advertises after the start is still listed.
        new SimulatedReader("iID Wear 0001", MAC).advertise(-60);
        assertEquals(1, ((ListView) activity.findViewById(R.id.devicescan_listViewBleDevices)).getAdapter().getCount());
    }

    @Test
    public void bluetoothSwitchedOffWhileScanningDoesNotCrash() {
        AppStart.preparePhone();
        start(ScanDeviceActivity.class);
        // This test has no assertion and passes as long as pausing and resuming with Bluetooth off
        // throw nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller(0).pause();
        controller(0).resume();
    }
}
