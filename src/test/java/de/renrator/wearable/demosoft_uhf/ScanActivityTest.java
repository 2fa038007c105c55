/*
 * Runs ScanActivity against a SimulatedReader and reads the scan list back as text rows through
 * AppTestSupport.rows. The tests cover choosing a reader through ScanDeviceActivity when none is
 * stored, the plain scan with RSSI and counters, readers running a script, and refused or dropped
 * connections. They also cover pausing, clearing and scrolling. The reader answers asynchronously,
 * so every check on the list goes through waitFor, which idles the main looper until the condition
 * holds or ten seconds pass.
 */
package de.renrator.wearable.demosoft_uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;

import de.renrator.utils.HelperFunctions;
import simulation.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest extends AppTestSupport
{
    /**
     * Each row comes back as its text views joined by '|', so a row whose first text view is empty
     * starts with '|'.
     */
    private static List<String> rows(Activity activity) {
        return rows((LinearLayout) activity.findViewById(R.id.scan_linear_layoutScanRoot));
    }

    private static void waitForRows(Activity activity, int count) {
        waitFor(count + " rows", () -> rows(activity).size() == count);
    }

    @Test
    public void picksAReaderAndListsEachTagOnceWithItsCounter() {
        // reader(false) stores no MAC, so the activity must first open the picker.
        reader(false).listen();
        ScanActivity activity = start(ScanActivity.class);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanDeviceActivity.class.getName(), picker.getComponent().getClassName());
        // Pausing before receiveResult and resuming after it reproduces the lifecycle an activity
        // goes through when a started activity returns a result.
        controller(0).pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("MAC", MAC).putExtra("Name", "iID Wear 0001"));
        controller(0).resume();
        assertEquals(MAC, prefs().getString("Last Used MAC", ""));
        assertEquals("iID Wear 0001", prefs().getString("Last Used Name", ""));

        waitFor("the reader info", () -> text(activity.getWindow().getDecorView(), R.id.scan_textViewReaderInfo).equals("SIM-0001 - HW: 2.0 - FW: 4.12"));
        // Each row ends with its counter, so a first row no longer ending in '|1|' means that tag
        // was reported a second time.
        waitFor("a tag seen again", () -> rows(activity).size() == 3 && !rows(activity).get(0).endsWith("|1|"));
        List<String> rows = rows(activity);
        assertTrue(rows.get(0), rows.get(0).startsWith("| E2 00 12 34 56 78|-40dBm|"));
        assertTrue(rows.get(1), rows.get(1).startsWith("| E2 00 12 34 56 79|-61dBm|"));
        // The UID tag is listed by its decoded text, not by hex.
        assertTrue(rows.get(2), rows.get(2).startsWith("|25SQCABCD0001|-52dBm|"));
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.scan_textViewCount));
    }

    @Test
    public void backingOutOfThePickerCloses() {
        reader(false);
        ScanActivity activity = start(ScanActivity.class);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        controller(0).pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        controller(0).resume();
        assertTrue(activity.isFinishing());
    }

    /** a stored reader running the script of that name */
    private SimulatedReader readerWithScript(String script) {
        // The name is copied as exactly 16 ASCII bytes, so a shorter name would make arraycopy
        // throw. Both names used below are padded to 16.
        SimulatedReader reader = reader(true);
        reader.eeprom[0x1E] = 1;
        System.arraycopy(script.getBytes(StandardCharsets.US_ASCII), 0, reader.eeprom, 0x1270, 16);
        return reader.listen();
    }

    @Test
    public void scanTriggerScriptFeedsTheList() {
        readerWithScript("SCANtrig v1.0   ");
        ScanActivity activity = start(ScanActivity.class);

        waitForRows(activity, 3);
        // With the scan trigger script, rows show the UII as hex without spaces and an empty
        // column where the plain scan shows the RSSI.
        assertTrue(rows(activity).get(0).startsWith("|E20012345678||"));
        assertTrue(rows(activity).get(2).startsWith("|" + HelperFunctions.bytesToHexStr(uid("25SQCABCD0001")) + "||"));
    }

    @Test
    public void otherScriptIsStoppedAndThePlainScanUsed() {
        SimulatedReader reader = readerWithScript("DOORopen v2.1   ");
        ScanActivity activity = start(ScanActivity.class);

        waitForRows(activity, 3);
        // The eeprom byte set in readerWithScript must be back to 0, and the rows carry the plain
        // scan's dBm values.
        assertEquals(0, reader.eeprom[0x1E]);
        assertTrue(rows(activity).get(0).contains("dBm"));
    }

    @Test
    public void refusedConnectionOffersRetry() {
        SimulatedReader reader = reader(true);
        reader.refuse(true);
        ScanActivity activity = start(ScanActivity.class);
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The retry dialog offers SEARCH NEW and EXIT besides its positive button. Accepting it
        // after the reader stops refusing must lead to a full list.
        assertEquals("SEARCH NEW", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("EXIT", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        reader.refuse(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(activity, 3);
    }

    @Test
    public void pauseStopsCountingAndClearEmptiesTheList() throws InterruptedException {
        reader(true).listen();
        ScanActivity activity = start(ScanActivity.class);
        waitForRows(activity, 3);
        activity.findViewById(R.id.scan_buttonPauseResume).performClick();
        assertEquals("RESUME", text(activity.getWindow().getDecorView(), R.id.scan_buttonPauseResume));
        // waitFor with a condition that is already true idles the main looper once. Each sleep is
        // therefore followed by handling whatever the reader posted meanwhile, and the two
        // snapshots must match while paused.
        Thread.sleep(300);
        waitFor("the list to settle", () -> true);
        List<String> paused = rows(activity);
        Thread.sleep(600);
        waitFor("the list to settle", () -> true);
        assertEquals(paused, rows(activity));

        // Clear empties the list and resets the count to 0, and resuming refills it with the three
        // tags.
        activity.findViewById(R.id.scan_buttonClear).performClick();
        assertEquals(0, rows(activity).size());
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.scan_textViewCount));
        activity.findViewById(R.id.scan_buttonPauseResume).performClick();
        assertEquals("PAUSE", text(activity.getWindow().getDecorView(), R.id.scan_buttonPauseResume));
        waitForRows(activity, 3);
    }

    @Test
    public void linkLostWhileReadingTheIdOffersRetry() {
        // The link drops at the first command, so the retry dialog appears and the connecting
        // progress bar must be hidden.
        reader(true).dropAtFirstCommand();
        ScanActivity activity = start(ScanActivity.class);
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.scan_progressBarConnecting).getVisibility());
    }

    @Test
    public void listScrollsToItsLastTag() {
        SimulatedReader reader = reader(true);
        // These 19 tags differ only in their last byte; with the three from reader() they give 22
        // rows.
        for (int i = 0; i < 19; i++)
            reader.addTag(new byte[] {0x30, 0x00}, new byte[] {(byte) 0xE2, 0, 0, 0, 0, (byte) i}, -50, null);
        reader.listen();
        ScanActivity activity = start(ScanActivity.class);
        waitForRows(activity, 22);
        ScrollView scroll = activity.findViewById(R.id.scan_scrollView);
        // At the end of the list the scroll offset equals content height minus viewport height.
        // Requiring it above 0 rules out a list that fits without scrolling.
        waitFor("the end of the list", () -> scroll.getScrollY() > 0 && scroll.getScrollY() == scroll.getChildAt(0).getHeight() - scroll.getHeight());
    }
}
