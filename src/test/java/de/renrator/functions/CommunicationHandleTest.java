/*
 * Tests CommunicationHandle against an in-memory reader. link pairs an InputStream fed from a
 * queue with an OutputStream that queues the next prepared reply on each flush, so every
 * transceive gets exactly one reply. The last test checks that RFIDFunctions.initialize rejects a
 * port name that is no Bluetooth address before any connect starts, with Robolectric supplying the
 * adapter.
 */
package de.renrator.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import de.renrator.exceptions.MssException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class CommunicationHandleTest
{
    /** a frame as the reader sends it; a wrong checksum when broken */
    private static byte[] frame(boolean broken, int command, int... data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = CommunicationHandle.START;
        frame[1] = (byte) (data.length + 1);
        frame[2] = (byte) command;
        // Starts with length XOR command like the handle's checksum; e.g. frame(false, 0x20, 0x00)
        // gives 2 ^ 0x20 ^ 0 = 0x22, and broken gives ~0x22 = 0xDD.
        int sum = frame[1] ^ command;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = (byte) data[i];
            sum ^= data[i];
        }
        frame[frame.length - 1] = (byte) (broken ? ~sum : sum);
        return frame;
    }

    /** a link whose reader sends the next of the replies after each command frame */
    private static CommunicationHandle link(byte[]... replies) {
        BlockingQueue<Integer> toApp = new LinkedBlockingQueue<>();
        Deque<byte[]> next = new ArrayDeque<>(java.util.List.of(replies));
        InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    // Blocks the handle's daemon receiver thread until reply bytes are queued.
                    return toApp.take();
                }
                catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void flush() {
                // transceive writes the frame and then flushes, so the reply is queued only after
                // the command is out; when replies run out or a reply is empty, nothing arrives.
                for (byte b : next.isEmpty() ? new byte[0] : next.poll())
                    toApp.add(b & 0xFF);
            }
        };
        return new CommunicationHandle(in, out);
    }

    @Test
    public void brokenErrorOrMissingAnswersEndTheCall() {
        // The empty third reply makes transceive wait its one-second timeout and fail with "No
        // answer".
        CommunicationHandle handle = link(frame(true, 0x20, 0x00), frame(false, 0x20, 0x05), new byte[0]);
        assertEquals("Bad checksum", assertThrows(IOException.class, () -> handle.transceive((byte) 0x20)).getMessage());
        // The frame is valid and echoes 0x20, so the non-zero status 0x05 is what fails the call.
        assertEquals("Reader status 0x05", assertThrows(IOException.class, () -> handle.transceive((byte) 0x20)).getMessage());
        assertEquals("No answer", assertThrows(IOException.class, () -> handle.transceive((byte) 0x20)).getMessage());
    }

    @Test
    public void scriptOutputIsNoAnswer() throws IOException {
        // The script output precedes the answer in the same reply; the receiver sorts it aside and
        // the answer still matches the command.
        byte[] output = frame(false, CommunicationHandle.SCRIPT_OUTPUT, 'S', 't', '0', '2');
        byte[] answer = frame(false, 0x10, 0x00, 0x07);
        byte[] both = new byte[output.length + answer.length];
        System.arraycopy(output, 0, both, 0, output.length);
        System.arraycopy(answer, 0, both, output.length, answer.length);
        CommunicationHandle handle = link(both);

        // The answer's data is 0x07 after the 0x00 status; the command's data bytes are arbitrary.
        assertArrayEquals(new byte[] {0x07}, handle.transceive((byte) 0x10, (byte) 0, (byte) 0, (byte) 0x1E, (byte) 1));
        // Zero wait suffices because the output frame arrived before the answer that transceive
        // already took.
        assertArrayEquals("St02".getBytes(), handle.receiveScriptOutput(0));
        assertEquals(null, handle.receiveScriptOutput(0));
    }

    @Test
    public void initializeRefusesAPortNameThatIsNoBluetoothAddress() {
        // initialize needs an enabled adapter to reach the address check.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RFIDFunctions functions = new RFIDFunctions(RuntimeEnvironment.getApplication(), 5);
        functions.setPortName("iID Wear 0001");
        assertThrows(MssException.class, functions::initialize);
        // The exception comes before connecting is set, so no attempt is reported.
        assertEquals(false, functions.isConnecting());
    }
}
