package de.renrator.functions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.utils.ReaderIDInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * connection to a reader over a Bluetooth serial link (RFCOMM, SPP) and the functions every reader
 * answers
 */
public class RFIDFunctions
{
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte CMD_READER_ID = 0x01; //answer: ID, HW and FW text, separated by 0x00
    private static final long OUTPUT_WAIT_MS = 500;

    private final Context context;
    private final int portType; //5: Bluetooth, the only port type supported
    private String portName;
    private int interfaceType;
    private int protocolType;

    private volatile boolean connecting;
    private volatile boolean connected;
    private volatile boolean terminated;
    private volatile BluetoothSocket socket;
    private volatile CommunicationHandle handle;

    /**
     * @param context the app's context
     * @param portType 5 for Bluetooth
     */
    public RFIDFunctions(Context context, int portType) {
        this.context = context;
        this.portType = portType;
    }

    /** @param portName the reader's Bluetooth MAC */
    public void setPortName(String portName) {
        this.portName = portName;
    }

    /** @param interfaceType the air interface, 868 for UHF */
    public void setInterfaceType(int interfaceType) {
        this.interfaceType = interfaceType;
    }

    /** @param protocolType 4 for Reader_v4, 3 for Reader_3000 */
    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public int getProtocolType() {
        return protocolType;
    }

    /**
     * starts connecting in the background; isConnecting() is true until the attempt ends, then
     * isConnected() tells its outcome
     * @throws MssException if there is no Bluetooth adapter, Bluetooth is off or the port name is no
     * Bluetooth address
     */
    public void initialize() throws MssException {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null)
            throw new MssException("No Bluetooth adapter");
        if (!adapter.isEnabled())
            throw new MssException("Bluetooth is off");
        if (portName == null || !BluetoothAdapter.checkBluetoothAddress(portName))
            throw new MssException("Port name is no Bluetooth address: " + portName);

        connecting = true;
        connected = false;
        new Thread(() -> connect(adapter), "reader connect").start();
    }

    private void connect(BluetoothAdapter adapter) {
        try {
            socket = adapter.getRemoteDevice(portName).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            handle = new CommunicationHandle(socket.getInputStream(), socket.getOutputStream());
            connected = !terminated;
        }
        catch (IOException | SecurityException e) {
            InternalDev.devLog(e);
        }
        connecting = false;
        if (!connected)
            terminate();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected && handle != null && handle.isOpen();
    }

    /**
     * closes the link and ends its threads
     */
    public void terminate() {
        terminated = true;
        connected = false;
        if (handle != null)
            handle.close();
        try {
            if (socket != null)
                socket.close();
        }
        catch (IOException e) {
            InternalDev.devLog(e);
        }
    }

    /** @return what the command classes send through; null while not connected */
    public CommunicationHandle getCommunicationHandle() {
        return handle;
    }

    /**
     * @return the reader's ID, hardware and firmware strings; null when it gives no answer
     */
    public ReaderIDInfo readReaderID() {
        try {
            if (!isConnected())
                return null;
            String[] parts = new String(handle.transceive(CMD_READER_ID), StandardCharsets.US_ASCII).split("\0", -1);
            return parts.length == 3 ? new ReaderIDInfo(parts[0], parts[1], parts[2]) : null;
        }
        catch (IOException e) {
            InternalDev.devLog(e);
            return null;
        }
    }

    /**
     * @param wait true to wait a short while for a block when none is there
     * @return the next block that a script running on the reader sent on its own, or null
     */
    public byte[] receiveOutputData(boolean wait) {
        CommunicationHandle current = handle;
        return current == null ? null : current.receiveScriptOutput(wait ? OUTPUT_WAIT_MS : 0);
    }
}
