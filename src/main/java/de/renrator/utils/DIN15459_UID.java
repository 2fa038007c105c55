package de.renrator.utils;

/**
 * class encapsulating a unique item identifier (UID) as a UID tag carries it in its UII: text in the
 * 6-bit packing of ISO/IEC 15962 (ISO/IEC 17367), six bits a character, most significant bit first
 */
public class DIN15459_UID
{
    private static final int END_OF_TRANSMISSION = 0x21; //0b100001 ends the text

    private final String uidString;

    /**
     * @param uiiBytes the UII bytes of a UID tag, without PC and XPC
     */
    public DIN15459_UID(byte[] uiiBytes) {
        StringBuilder text = new StringBuilder();
        // bits after the end code, or a last group shorter than six bits, are padding
        for (int bit = 0; bit + 6 <= uiiBytes.length * 8; bit += 6) {
            int value = 0;
            for (int i = bit; i < bit + 6; i++) {
                value = (value << 1) | ((uiiBytes[i / 8] >> (7 - i % 8)) & 0x01);
            }
            if (value == END_OF_TRANSMISSION)
                break;
            text.append((char) (value < 0x20 ? value + 0x40 : value));
        }
        uidString = text.toString();
    }

    protected DIN15459_UID(String uidString) {
        this.uidString = uidString;
    }

    /**
     * @return the UID as text; it may contain spaces
     */
    public String getUidString() {
        return uidString;
    }

    /**
     * @return true for a UID under data identifier 25S issued with agency code QC
     */
    public boolean getIsQcUid() {
        return uidString.startsWith("25SQC");
    }

    /**
     * @return this UID as QC UID
     * @throws IllegalStateException if it is no QC UID
     */
    public DIN15459_UID_QC getQcUid() {
        if (!getIsQcUid())
            throw new IllegalStateException("Object does not represent a QC UID");
        return new DIN15459_UID_QC(uidString);
    }

    /**
     * @return true for a QC UID with the MSS company code
     */
    public boolean getIsMssUid() {
        return getIsQcUid() && getQcUid().getIsMssUid();
    }
}
