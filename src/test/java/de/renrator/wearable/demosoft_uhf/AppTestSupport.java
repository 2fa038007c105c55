package de.renrator.wearable.demosoft_uhf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import simulation.AppStart;
import simulation.SimulatedReader;

/** shared setup of the app tests: a ready phone, a simulated reader, and waiting on the UI */
public abstract class AppTestSupport
{
    static final String MAC = "00:1A:2B:3C:4D:5E";
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** the reader with two EPC tags and one UID tag, stored as the last used one when remember is set */
    SimulatedReader reader(boolean remember) {
        AppStart.preparePhone();
        if (remember)
            prefs().edit().putString("Last Used MAC", MAC).putString("Last Used Name", "iID Wear 0001").commit();
        SimulatedReader reader = new SimulatedReader("iID Wear 0001", MAC);
        reader.addTag(new byte[] {0x30, 0x00}, new byte[] {(byte) 0xE2, 0x00, 0x12, 0x34, 0x56, 0x78}, -40, null);
        reader.addTag(new byte[] {0x30, 0x00}, new byte[] {(byte) 0xE2, 0x00, 0x12, 0x34, 0x56, 0x79}, -61, null);
        reader.addTag(uidPc(uid("25SQCABCD0001")), uid("25SQCABCD0001"), -52, null);
        return reader;
    }

    /** a ready phone on API 30, which has no BLUETOOTH_SCAN or BLUETOOTH_CONNECT to grant */
    static void olderPlatform() {
        Application app = AppStart.preparePhone();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    static android.content.SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** text in the 6-bit packing of ISO/IEC 15962, ended by 0b100001 and padded to whole words */
    static byte[] uid(String text) {
        StringBuilder bits = new StringBuilder();
        for (char c : (text + "!").toCharArray())
            bits.append(String.format("%6s", Integer.toBinaryString(c & 0x3F)).replace(' ', '0'));
        while (bits.length() % 16 != 0)
            bits.append('0');
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
        return bytes;
    }

    /** the PC word of a UID tag: its length in words, the toggle bit, AFI 0xA1 */
    static byte[] uidPc(byte[] uii) {
        return new byte[] {(byte) ((uii.length / 2) << 3 | 0x01), (byte) 0xA1};
    }

    <T extends Activity> T start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        return controller.get();
    }

    <T extends Activity> ActivityController<T> controller(int index) {
        @SuppressWarnings("unchecked") ActivityController<T> c = (ActivityController<T>) started.get(index);
        return c;
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isFinishing())
                controller.pause();
            controller.stop().destroy();
        }
    }

    /** runs the main looper until the condition holds, failing after ten seconds */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** the texts of a list's rows, each row's texts joined by "|" */
    static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder texts = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof TextView)
                    texts.append(((TextView) row.getChildAt(j)).getText()).append('|');
            rows.add(texts.toString());
        }
        return rows;
    }
}
