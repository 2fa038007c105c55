package de.renrator.functions.subfunctions;

import de.renrator.functions.CommunicationHandle;

import java.io.IOException;

/**
 * commands of the readers with protocol type 4
 */
public class Reader_v4
{
    private static final byte CMD_READ_EEPROM = 0x10; //data: page, address (2 bytes), length
    private static final byte CMD_STOP_SCRIPT = 0x11;
    private static final byte CMD_SOFT_RESET = 0x12;

    /**
     * @return the EEPROM byte at address on page
     * @throws IOException if the reader gives no valid answer
     */
    public static byte readEEPROM(CommunicationHandle handle, byte page, int address) throws IOException {
        return readEEPROM(handle, page, address, (byte) 1)[0];
    }

    /**
     * @return length EEPROM bytes from address on page
     * @throws IOException if the reader gives no valid answer
     */
    public static byte[] readEEPROM(CommunicationHandle handle, byte page, int address, byte length) throws IOException {
        byte[] data = handle.transceive(CMD_READ_EEPROM, page, (byte) (address >> 8), (byte) address, length);
        if (data.length != (length & 0xFF))
            throw new IOException("Wrong EEPROM data length");
        return data;
    }

    /**
     * stops the script running on the reader
     * @throws IOException if the reader gives no valid answer
     */
    public static void stopScript(CommunicationHandle handle) throws IOException {
        handle.transceive(CMD_STOP_SCRIPT);
    }

    /**
     * restarts the reader's firmware
     * @throws IOException if the reader gives no valid answer
     */
    public static void softReset(CommunicationHandle handle) throws IOException {
        handle.transceive(CMD_SOFT_RESET);
    }
}
