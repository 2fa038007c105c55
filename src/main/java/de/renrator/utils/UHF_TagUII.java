package de.renrator.utils;

import de.renrator.InternalDev;

/**
 * class encapsulating a UHF tag's UII (UID/EPC) plus PC and XPC part. Can be invoked with the raw bytes of UII part incl. PC and XPC
 */
public class UHF_TagUII implements Cloneable
{
    private byte[] pcBytes; //PC word, always given
    private byte[] xpc1Bytes; //byte 1 and byte 2 of XPC (byte 3 and 4 in extra var), null if not given
    private byte[] xpc2Bytes; //byte 3 and 4 of XPC (null if not given)
    private byte[] uiiBytes; //never null, zero-length if no UII bytes follow PC/XPC

    public UHF_TagUII(byte[] rawData) {
        int currPos = 0;

        // A null array fails on this line with NullPointerException; fewer than 2 bytes is
        // rejected because the PC word is mandatory.
        if(rawData.length >= 2) {
            pcBytes = new byte[] {rawData[0],rawData[1]};
            currPos += 2; //PC always given
        }
        else
            throw new IllegalArgumentException("Not enough bytes!");

        // The XPC words and the UII are consumed in order, so currPos is 2, 4 or 6 bytes once this
        // block ends. For example, 8 raw bytes with both XPC flags set leave a 2-byte UII.
        if( (pcBytes[0] & 0x02) == 0x02) { //XPC bit set
            if(rawData.length >= 4) {
                xpc1Bytes = new byte [] {rawData[2], rawData[3]};
                currPos += 2;
            }
            else
                throw new IllegalArgumentException("Not enough bytes!");
            // The second XPC word is only read after the first, so xpc2Bytes is never set while
            // xpc1Bytes is null.
            if( (xpc1Bytes[0] & 0x80) == 0x80) { //2nd XPC word exist bit set, not interested in 1st word validity
                if(rawData.length >= 6) {
                    xpc2Bytes = new byte[] {rawData[4], rawData[5]};
                    currPos += 2;
                }
                else
                    throw new IllegalArgumentException("Not enough bytes!");
            }
        }

        if(rawData.length - currPos > 0) {
            // copy UII
            uiiBytes = new byte[rawData.length - currPos];
            System.arraycopy(rawData, currPos, uiiBytes, 0, rawData.length - currPos);
        }
        else {
            //UII length 0 OK, no exception
            uiiBytes = new byte[0];
        }
    }

    /**
     * get a copy of this object
     * @return the object
     * @throws CloneNotSupportedException if cloning not supported
     */
    @Override
    public UHF_TagUII clone() throws CloneNotSupportedException {
        // super.clone() copies only the array references, so every array is cloned below to keep
        // the copy independent of this object.
        UHF_TagUII cl = (UHF_TagUII) super.clone();

        cl.pcBytes = pcBytes.clone();
        if(xpc1Bytes != null) {
            cl.xpc1Bytes = xpc1Bytes.clone();
        }
        else {
            cl.xpc1Bytes = null;
        }
        if(xpc2Bytes != null) {
            cl.xpc2Bytes = xpc2Bytes.clone();
        }
        else {
            cl.xpc2Bytes = null;
        }
        cl.uiiBytes = uiiBytes.clone();
        return cl;
    }

    public boolean getIsUid() {
        // Bit 0 of the first PC byte is the only switch between UID and EPC, so every object is
        // exactly one of the two.
        return (pcBytes[0] & 0x01) != 0;
    }

    public boolean getIsEpc() {
        return !getIsUid();
    }

    /**
     * pcBytes[1] is returned as the AFI only when the UID flag is set.
     */
    public byte getAFI() {
        if(!getIsUid())
            throw new IllegalStateException("Object does not represent an ISO UID");
        else
            return pcBytes[1];
    }

    /**
     * Masking to int before shifting avoids sign extension, so the result is 0..127. For example,
     * 0xFF gives 0x7F.
     */
    public byte GetEpcAttributeBits() {
        if(!getIsEpc())
            throw new IllegalStateException("Object does not represent an EPC");
        else //yes, those are the 7 UPPER bits
            return (byte) ( (pcBytes[1] & 0xFE) >> 1);
    }


    public boolean getIsEpcHazMat() {
        if(!getIsEpc())
            throw new IllegalStateException("Object does not represent an EPC");
        else
            return (pcBytes[1] & 0x01) != 0; //yes, this is the LSB
    }

    /**
     * Any exception while building the UID is logged and reported as false instead of being
     * thrown.
     */
    public boolean getIsUid_QC() {
        try {
            if(getIsUid())
                return getUid().getIsQcUid();
        }
        catch(Exception ex) {
            InternalDev.devLog(ex);
        }
        return false;
    }

    public boolean getIsUid_Mss() {
        try {
            if(getIsUid())
                return getUid().getIsMssUid();
        }
        catch(Exception ex) {
            InternalDev.devLog(ex);
        }
        return false;
    }

    public byte[] getPcBytes()
    {
        return pcBytes;
    }

    /**
     * XPC word 2 is only copied behind word 1, matching how the constructor fills them.
     */
    public byte[] getXpcBytes() {
        //always 4 bytes, missing XPC words stay zero
        byte[] result = new byte[4];

        if(xpc1Bytes != null) {
            System.arraycopy(xpc1Bytes, 0, result, 0, xpc1Bytes.length);
            if(xpc2Bytes != null) {
                System.arraycopy(xpc2Bytes, 0, result, xpc1Bytes.length, xpc2Bytes.length);
            }
        }
        return result;
    }

    public byte[] getUiiBytes()
    {
        //must NEVER be null but possibly of length 0!
        return uiiBytes;
    }

    @Override
    public String toString()
    {
        String result = "PC: 0x";
        // Adding 0x100 and dropping the first digit forces two hex digits. For example, 0x0A
        // becomes "10a", then "0A".
        result += Integer.toString((pcBytes[0] & 0xFF) + 0x100, 16 ).substring( 1 ).toUpperCase();
        result += Integer.toString((pcBytes[1] & 0xFF) + 0x100, 16 ).substring( 1 ).toUpperCase();

        if(xpc1Bytes != null) {
            result += ", XPC: 0x";
            result += Integer.toString((xpc1Bytes[0] & 0xFF) + 0x100, 16 ).substring( 1 ).toUpperCase();
            result += Integer.toString((xpc1Bytes[1] & 0xFF) + 0x100, 16 ).substring( 1 ).toUpperCase();
            if(xpc2Bytes != null) {
                result += Integer.toString((xpc2Bytes[0] & 0xFF) + 0x100, 16 ).substring( 1 ).toUpperCase();
                result += Integer.toString((xpc2Bytes[1] & 0xFF) + 0x100, 16 ).substring( 1 ).toUpperCase();
            }
        }

        result += " | UII: ";
        if(getIsUid()) {
            result += getUid().getUidString();
        }
        else {
            result += HelperFunctions.bytesToHexStr(uiiBytes);
        }
        return result;
    }

    /**
     * Returns the most specific form: the MSS UID if it is both QC and MSS, else the QC UID, else
     * the plain UID. Returns null for an EPC.
     */
    public DIN15459_UID getUid() {
        if(getIsUid()) {
            DIN15459_UID din15459 = new DIN15459_UID(uiiBytes);
            if(din15459.getIsQcUid()) {
                DIN15459_UID_QC qcUid = din15459.getQcUid();
                din15459 = qcUid;
                if (qcUid.getIsMssUid()) {
                    din15459 = qcUid.getMssUid();
                }
            }
            return din15459;
        }
        else
            return null;
    }
}
