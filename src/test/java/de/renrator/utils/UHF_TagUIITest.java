/*
 * Checks the UHF tag parsing and the permission helper on their own, with no activity running.
 * Each tag test feeds raw bytes into UHF_TagUII or DIN15459_UID and compares the getters and
 * toString with expected values. The raw bytes are a PC word, optional XPC words and a UII, and
 * the checks cover which of EPC, UID, QC or MSS the parser reports. The last test runs
 * PermissionFunctions against Robolectric's application, which starts with no permissions granted,
 * then grants two permissions to see the list shrink.
 */
package de.renrator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UHF_TagUIITest
{
    /** "25SQCMICSMC0042" and the end code in 6-bit packing: exactly six words */
    private static final byte[] MSS_UII = {(byte) 0xCB, 0x54, (byte) 0xD1, 0x0C, (byte) 0xD2, 0x43,
            0x4C, (byte) 0xD0, (byte) 0xF0, (byte) 0xC3, 0x4C, (byte) 0xA1};

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    @Test
    public void uidTagGivesItsMssUid() {
        // PC word 0x31A1 in front of the six-word MSS_UII. 0x31 is (6 << 3) | 0x01, the same value
        // AppTestSupport.uidPc builds for a 12-byte UII, and 0xA1 must come back as the AFI.
        UHF_TagUII tag = new UHF_TagUII(concat(new byte[] {0x31, (byte) 0xA1}, MSS_UII));

        assertTrue(tag.getIsUid());
        assertEquals((byte) 0xA1, tag.getAFI());
        assertTrue(tag.getIsUid_QC());
        assertTrue(tag.getIsUid_Mss());
        assertTrue(tag.getUid() instanceof DIN15459_UID_MSS);
        assertEquals("25SQCMICSMC0042", tag.getUid().getUidString());
        // For a UID tag, toString prints the PC word as four hex digits and the decoded text
        // instead of hex bytes.
        assertEquals("PC: 0x31A1 | UII: 25SQCMICSMC0042", tag.toString());
    }

    @Test
    public void epcWithBothXpcWordsSplitsItsParts() {
        // A PC word 0x1207, then the two XPC words 0x8001 and 0x1234, then three bytes of UII.
        UHF_TagUII tag = new UHF_TagUII(new byte[] {0x12, 0x07, (byte) 0x80, 0x01, 0x12, 0x34, (byte) 0xE2, 0x00, 0x0A});

        assertTrue(tag.getIsEpc());
        assertEquals(3, tag.GetEpcAttributeBits());
        assertTrue(tag.getIsEpcHazMat());
        assertArrayEquals(new byte[] {(byte) 0x80, 0x01, 0x12, 0x34}, tag.getXpcBytes());
        assertArrayEquals(new byte[] {(byte) 0xE2, 0x00, 0x0A}, tag.getUiiBytes());
        assertNull(tag.getUid());
        assertFalse(tag.getIsUid_QC());
        // For an EPC, the XPC words follow the PC word and the UII is printed as hex without
        // spaces.
        assertEquals("PC: 0x1207, XPC: 0x80011234 | UII: E2000A", tag.toString());
    }

    @Test
    public void sixBitTextEndsAtTheEndCodeOrAShortLastGroup() {
        // "AB", the end code, then "?" that must not be read
        assertEquals("AB", new DIN15459_UID(new byte[] {0x04, 0x28, 0x7F}).getUidString());
        // "AB" and four bits of padding
        assertEquals("AB", new DIN15459_UID(new byte[] {0x04, 0x2F}).getUidString());
    }

    @Test
    public void qcUidOfAnotherCompanyIsNoMssUid() {
        // "25SQCABCD" and the end code
        DIN15459_UID uid = new DIN15459_UID(new byte[] {(byte) 0xCB, 0x54, (byte) 0xD1, 0x0C, 0x10, (byte) 0x83, 0x12, 0x10});
        // The text carries the QC prefix, so getIsQcUid holds. A prefix other than MSS_UII's must
        // not count as MSS, neither on the UID itself nor on its QC view.
        assertEquals("25SQCABCD", uid.getUidString());
        assertTrue(uid.getIsQcUid());
        assertFalse(uid.getIsMssUid());
        assertFalse(uid.getQcUid().getIsMssUid());
        assertFalse(new DIN15459_UID(new byte[] {0x04, 0x2F}).getIsMssUid());
    }

    @Test
    public void tooShortRawUiiIsRejected() {
        // These inputs range from a lone byte up to a PC word with three more bytes, and each must
        // make the constructor throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new UHF_TagUII(new byte[] {0x30}));
        assertThrows(IllegalArgumentException.class, () -> new UHF_TagUII(new byte[] {0x32, 0x00, (byte) 0x80}));
        assertThrows(IllegalArgumentException.class, () -> new UHF_TagUII(new byte[] {0x32, 0x00, (byte) 0x80, 0x00, 0x00}));
    }

    @Test
    public void neededPermissionsAreThoseNotGranted() {
        String[] all = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        // With nothing granted, both feature flags or-ed into one byte yield all three permissions
        // in this order.
        assertArrayEquals(all, PermissionFunctions.getNeededPermissions(RuntimeEnvironment.getApplication(), (byte) (PermissionFunctions.FEATURE_BLUETOOTH | PermissionFunctions.FEATURE_LOCATION)));
        assertArrayEquals(new String[] {all[2]}, PermissionFunctions.getNeededPermissions(RuntimeEnvironment.getApplication(), PermissionFunctions.FEATURE_LOCATION));

        // Once BLUETOOTH_SCAN and ACCESS_FINE_LOCATION are granted, only BLUETOOTH_CONNECT is left
        // to ask for.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all[0], all[2]);
        assertArrayEquals(new String[] {all[1]}, PermissionFunctions.getNeededPermissions(RuntimeEnvironment.getApplication(), (byte) (PermissionFunctions.FEATURE_BLUETOOTH | PermissionFunctions.FEATURE_LOCATION)));
    }
}
