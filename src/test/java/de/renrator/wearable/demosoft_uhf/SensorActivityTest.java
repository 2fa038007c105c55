/*
 * Runs SensorActivity against a SimulatedReader that holds one temperature tag with the MSS UID
 * 25SQCMICSMC0042. The tests change the tag's temperature while the screen runs. Each test waits
 * for the displayed values, then checks the latest value, minimum, maximum and history rows. Other
 * tests check the dialog shown in script mode or after a dropped link.
 */
package de.renrator.wearable.demosoft_uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import simulation.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest extends AppTestSupport
{
    /**
     * Kept so a test can change the temperature the simulated tag reports between readings.
     */
    private SimulatedReader.Tag sensor;

    private SensorActivity startWithSensor(double temperature) {
        SimulatedReader reader = reader(true);
        byte[] uii = uid("25SQCMICSMC0042");
        sensor = reader.addTag(uidPc(uii), uii, -45, temperature);
        reader.listen();
        return start(SensorActivity.class);
    }

    private static String shown(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static List<String> rows(Activity activity) {
        return rows((LinearLayout) activity.findViewById(R.id.sensor_linear_layoutScanRoot));
    }

    @Test
    public void showsTheSensorTagsTemperatures() {
        SensorActivity activity = startWithSensor(21.5);
        waitFor("the first reading", () -> shown(activity, R.id.sensor_measurement).equals("21.5°C"));
        assertEquals("25SQCMICSMC0042", shown(activity, R.id.sensor_id));
        assertEquals("TELID temperature", shown(activity, R.id.sensor_type));

        sensor.temperature = 23.25;
        waitFor("the second reading", () -> shown(activity, R.id.sensor_measurement).equals("23.25°C"));
        // After 21.5 and then 23.25, the minimum is the first reading and the maximum the second.
        // The first history row is a time stamp with milliseconds followed by the value.
        assertEquals("21.5", shown(activity, R.id.sensor_min));
        assertEquals("23.25", shown(activity, R.id.sensor_max));
        List<String> rows = rows(activity);
        assertTrue(rows.get(0), rows.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|21\\.5°C\\|"));
        assertTrue(rows.get(rows.size() - 1).endsWith("|23.25°C|"));
    }

    @Test
    public void readingOutsideTheRangeIsDropped() throws InterruptedException {
        // 50.5 must be dropped: 800 ms after the sensor id appears, the measurement is still
        // empty.
        SensorActivity activity = startWithSensor(50.5);
        waitFor("the sensor id", () -> shown(activity, R.id.sensor_id).equals("25SQCMICSMC0042"));
        Thread.sleep(800);
        waitFor("the screen to settle", () -> true);
        assertEquals("", shown(activity, R.id.sensor_measurement));

        sensor.temperature = -20.0;
        waitFor("the reading in range", () -> shown(activity, R.id.sensor_measurement).equals("-20.0°C"));
        // The maximum is -20.0 and the first history row holds -20.0, so the dropped 50.5 counted
        // for neither.
        assertEquals("-20.0", shown(activity, R.id.sensor_max));
        assertTrue(rows(activity).get(0).endsWith("|-20.0°C|"));
    }

    @Test
    public void scriptModeOffersOnlyExit() {
        SimulatedReader reader = reader(true);
        // With the eeprom byte that readerWithScript also sets, the dialog hides its positive and
        // neutral buttons. Only the negative one remains, and it closes the screen.
        reader.eeprom[0x1E] = 1;
        reader.listen();
        SensorActivity activity = start(SensorActivity.class);
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the screen to close", activity::isFinishing);
    }

    @Test
    public void linkLostWhileReadingTheIdOffersRetry() {
        // A link dropped at the first command must bring up the dialog and hide the connecting
        // progress bar, as on the scan screen.
        reader(true).dropAtFirstCommand();
        SensorActivity activity = start(SensorActivity.class);
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.sensor_progressBarConnecting).getVisibility());
    }
}
