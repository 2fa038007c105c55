package de.renrator.functions;

import de.renrator.InternalDev;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * the link to a reader that the command classes send through. Commands and answers travel in frames
 * of one layout both ways:
 * <pre>
 *   0x02 | length | command | data ... | checksum
 * </pre>
 * length counts the command byte and the data (1..255), checksum is the XOR of length, command and
 * data. An answer echoes its command; its first data byte is a status, 0x00 for success, and the
 * answer's own data follows it. A script running on the reader sends its output on its own in
 * frames with the command SCRIPT_OUTPUT and no status. Multi-byte numbers go most significant byte
 * first.
 */
public class CommunicationHandle
{
    public static final byte START = 0x02;
    public static final byte SCRIPT_OUTPUT = 0x7F;
    public static final byte STATUS_OK = 0x00;
    private static final long ANSWER_TIMEOUT_MS = 1000;

    private final OutputStream out;
    private final DataInputStream in;
    private static final byte[] BAD_CHECKSUM = new byte[0]; //queued in place of a broken frame
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>(); //command + data
    private final BlockingQueue<byte[]> scriptOutput = new LinkedBlockingQueue<>();
    private volatile boolean open = true;

    /**
     * starts the thread that owns the input stream for the life of the link and sorts what arrives
     * into answers and script output
     */
    public CommunicationHandle(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
        Thread receiver = new Thread(this::receive, "reader link");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive() {
        try {
            while (open) {
                if (in.readUnsignedByte() != START)
                    continue; //not at a frame start: skip until one
                int length = in.readUnsignedByte();
                byte[] body = new byte[length];
                in.readFully(body);
                if (in.readUnsignedByte() != checksum(length, body, 0, length))
                    answers.add(BAD_CHECKSUM);
                else if (length > 0 && body[0] == SCRIPT_OUTPUT)
                    scriptOutput.add(Arrays.copyOfRange(body, 1, length));
                else
                    answers.add(body);
            }
        }
        catch (IOException e) {
            if (open)
                InternalDev.devLog(e);
        }
        open = false;
    }

    private static int checksum(int length, byte[] bytes, int from, int to) {
        int sum = length;
        for (int i = from; i < to; i++)
            sum ^= bytes[i] & 0xFF;
        return sum & 0xFF;
    }

    /**
     * sends a command and waits for its answer
     * @param command the command code
     * @param data the command's data
     * @return the answer's data behind the status
     * @throws IOException on no answer in time, a bad checksum, another command's answer or a status
     * other than STATUS_OK
     */
    public synchronized byte[] transceive(byte command, byte... data) throws IOException {
        if (!open)
            throw new IOException("Link closed");
        byte[] frame = new byte[data.length + 4];
        frame[0] = START;
        frame[1] = (byte) (data.length + 1);
        frame[2] = command;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = (byte) checksum(0, frame, 1, frame.length - 1);

        answers.clear(); //late answers of an earlier command
        out.write(frame);
        out.flush();

        byte[] answer;
        try {
            answer = answers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            throw new IOException("Interrupted", e);
        }
        if (answer == null)
            throw new IOException("No answer");
        if (answer == BAD_CHECKSUM)
            throw new IOException("Bad checksum");
        if (answer[0] != command || answer.length < 2)
            throw new IOException("Unexpected answer");
        if (answer[1] != STATUS_OK)
            throw new IOException(String.format("Reader status 0x%02X", answer[1] & 0xFF));
        return Arrays.copyOfRange(answer, 2, answer.length);
    }

    /**
     * @param waitMs how long to wait for a block when none is there
     * @return the next block of script output, or null
     */
    byte[] receiveScriptOutput(long waitMs) {
        try {
            return scriptOutput.poll(waitMs, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            return null;
        }
    }

    boolean isOpen() {
        return open;
    }

    /**
     * closes both streams; the receiving thread ends with them
     */
    void close() {
        open = false;
        try {
            out.close();
            in.close();
        }
        catch (IOException e) {
            InternalDev.devLog(e);
        }
    }
}
