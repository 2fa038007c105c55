package de.renrator.utils;

/**
 * the identification a reader gives of itself
 */
public class ReaderIDInfo
{
    private final String readerID;
    private final String hwInfo;
    private final String fwInfo;

    public ReaderIDInfo(String readerID, String hwInfo, String fwInfo) {
        this.readerID = readerID;
        this.hwInfo = hwInfo;
        this.fwInfo = fwInfo;
    }

    /** @return the reader's ID */
    public String getReaderID() {
        return readerID;
    }

    /** @return the reader's hardware version */
    public String getHwInfo() {
        return hwInfo;
    }

    /** @return the reader's firmware version */
    public String getFwInfo() {
        return fwInfo;
    }
}
