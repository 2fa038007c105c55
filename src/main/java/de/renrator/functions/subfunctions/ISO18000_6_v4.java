package de.renrator.functions.subfunctions;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.functions.CommunicationHandle;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ISO 18000-6 (UHF) air interface commands of the readers with protocol type 4
 */
public class ISO18000_6_v4
{
    /** answer: count, then per tag antenna, RSSI (signed, dBm), length and the raw PC + XPC + UII bytes */
    private static final byte CMD_INVENTORY = 0x20;
    /** data: readings asked for, UII length, UII; answer: two bytes a reading, none if the tag gives none */
    private static final byte CMD_READ_TEMPERATURE = 0x21;

    /**
     * runs one inventory
     * @return each tag found with its RSSI and raw PC + XPC + UII bytes
     * @throws IOException if the reader gives no valid answer
     */
    public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationHandle handle) throws IOException {
        byte[] data = handle.transceive(CMD_INVENTORY);
        List<UHF_TagScanInfo> tags = new ArrayList<>();
        try {
            int pos = 1;
            for (int i = 0; i < (data[0] & 0xFF); i++) {
                //data[pos] is the antenna the tag was seen on; no caller needs it
                int rssi = data[pos + 1];
                int length = data[pos + 2] & 0xFF;
                tags.add(new UHF_TagScanInfo(Arrays.copyOfRange(data, pos + 3, pos + 3 + length), rssi));
                pos += 3 + length;
            }
            if (pos != data.length)
                throw new IOException("Malformed inventory answer");
        }
        catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("Malformed inventory answer", e);
        }
        return new UHF_ScanResults(tags);
    }

    /**
     * reads the temperature sensor of the tag with that UII
     * @param readings the number of readings asked for
     * @param uii the tag's UII bytes without PC and XPC
     * @return the readings; null when that tag gives none
     * @throws IOException if the reader gives no valid answer
     */
    public static TELIDSensorInfo readTemperature(CommunicationHandle handle, byte readings, byte[] uii) throws IOException {
        byte[] command = new byte[uii.length + 2];
        command[0] = readings;
        command[1] = (byte) uii.length;
        System.arraycopy(uii, 0, command, 2, uii.length);
        byte[] data = handle.transceive(CMD_READ_TEMPERATURE, command);
        return data.length == 0 ? null : new TELIDSensorInfo(data);
    }
}
