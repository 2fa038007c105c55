package de.renrator.functions.subfunctions;

import de.renrator.functions.CommunicationHandle;

import java.io.IOException;

/**
 * commands of the older readers with protocol type 3
 */
public class Reader_3000
{
    private static final byte CMD_READ_EEPROM = 0x30; //data: address (2 bytes), length

    /**
     * @return the EEPROM byte at address
     * @throws IOException if the reader gives no valid answer
     */
    public static byte readEEPROM(CommunicationHandle handle, int address) throws IOException {
        return readEEPROM(handle, address, (byte) 1)[0];
    }

    /**
     * @return length EEPROM bytes from address
     * @throws IOException if the reader gives no valid answer
     */
    public static byte[] readEEPROM(CommunicationHandle handle, int address, byte length) throws IOException {
        byte[] data = handle.transceive(CMD_READ_EEPROM, (byte) (address >> 8), (byte) address, length);
        if (data.length != (length & 0xFF))
            throw new IOException("Wrong EEPROM data length");
        return data;
    }
}
