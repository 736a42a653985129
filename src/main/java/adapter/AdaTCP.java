/*
 * Runs one background thread that connects to address:port and then, every 10 ms, writes out
 * queued byte arrays and splits incoming bytes into frames, each an 8-byte header (int type, int
 * size) followed by size bytes. Callers on other threads use sendMessage and receMessage, which
 * share the two deques with that thread. receTime marks the last arrival: both calls refuse once
 * no data has come for overTime ms, and any I/O error zeroes the times so they refuse from then
 * on. close stops the loop and waits for the socket to close.
 */
package adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

public final class AdaTCP implements Runnable {
    /**
     * Queued by run when nothing has been sent for keepTime ms; its eight zero bytes read as type
     * 0, size 0, which the receiving side's receData skips.
     */
    public static final byte[] Heart = new byte[8];
    /**
     * Returned by receMessage when the link is live but no frame is waiting, so callers can tell
     * it from null, which means timed out.
     */
    public static final byte[] Empty = new byte[0];
    
    private DataInputStream dis;
    private DataOutputStream dos;
    private Socket socket;
    private Thread thread;
    private String address;
    private boolean running;
    /**
     * headerRead, type and size survive between receData calls, so a header read in one pass waits
     * for its body in later passes.
     */
    private boolean headerRead;
    private int type;
    private int size;
    private int port;
    private long overTime;
    private long keepTime;
    private long sendTime;
    private long receTime;
    /**
     * Both deques are used by caller threads and the I/O thread, so every access locks the deque
     * itself.
     */
    private Deque<byte[]> sendQueue = new LinkedList<>();
    private Deque<byte[]> receQueue = new LinkedList<>();

    public AdaTCP(String address, int port, int overTime, int keepTime) {
        this.running = true;
        this.address = address;
        this.port = port;
        this.overTime = overTime;
        this.keepTime = keepTime;
        // Starting both times at now lets sendMessage and receMessage succeed until overTime
        // passes with no data.
        this.sendTime = this.receTime = System.currentTimeMillis();
        this.thread = new Thread(null, this, "AdaTCP", 262144L);
        this.thread.start();
    }

    /**
     * Reads only as much as available() reports, so the 10 ms loop in run never blocks on the
     * socket.
     */
    private void receData() throws IOException {
        while (this.dis.available() > 0) {
            this.receTime = System.currentTimeMillis();
            if ((!this.headerRead) && (this.dis.available() >= 8)) {
                this.type = this.dis.readInt();
                this.size = this.dis.readInt();
                // Type 0 frames have no body and are dropped; headerRead stays false, so the next
                // 8 bytes are parsed as a new header.
                if (this.type == 0) {
                    continue;
                }
                if (this.size < 0) {
                    throw new IOException("Invalid message size: " + this.size);
                }
                this.headerRead = true;
            }
            // With an incomplete body, e.g. size 100 and 60 bytes available, the loop stops and
            // the kept header is retried on a later pass.
            if ((!this.headerRead) || (this.dis.available() < this.size)) {
                break;
            }
            // The header is written back in front of the body, so a stored frame has the same
            // layout as on the wire.
            byte[] data = new byte[8 + this.size];
            writeInt(data, 0, this.type);
            writeInt(data, 4, this.size);
            this.dis.read(data, 8, this.size);
            synchronized (this.receQueue) {
                this.receQueue.addLast(data);
            }
            this.headerRead = false;
        }
    }

    /**
     * Each item is taken under the lock but written outside it, so senders are not held up by
     * socket I/O.
     */
    private void sendData() throws IOException {
        for (;;) {
            byte[] data;
            synchronized (this.sendQueue) {
                if (this.sendQueue.size() > 0) {
                    data = this.sendQueue.removeFirst();
                } else {
                    return;
                }
            }
            this.dos.write(data);
            this.dos.flush();
        }
    }

    /**
     * Big-endian, the order DataInputStream.readInt uses; e.g. 258 becomes bytes 0, 0, 1, 2.
     */
    private void writeInt(byte[] buffer, int offset, int v) {
        buffer[(offset++)] = ((byte) (v >>> 24 & 0xFF));
        buffer[(offset++)] = ((byte) (v >>> 16 & 0xFF));
        buffer[(offset++)] = ((byte) (v >>> 8 & 0xFF));
        buffer[(offset++)] = ((byte) (v >>> 0 & 0xFF));
    }

    /**
     * The interrupt wakes Thread.sleep in run, which ends the loop; join then waits until the
     * finally block has closed the socket.
     */
    public void close() {
        this.running = false;
        this.thread.interrupt();
        try {
            this.thread.join();
        } catch (Exception ignored) { }
    }

    public byte[] receMessage() {
        if (System.currentTimeMillis() - this.receTime > this.overTime) {
            return null;
        }
        byte[] data = null;
        synchronized (this.receQueue) {
            if (this.receQueue.size() > 0) data = this.receQueue.removeFirst();
        }
        return data != null ? data : Empty;
    }

    public void run() {
        try {
            this.socket = new Socket(InetAddress.getByName(this.address), this.port);
            this.socket.setSendBufferSize(65536);
            this.socket.setReceiveBufferSize(65536);
            this.socket.setTcpNoDelay(true);
            this.dos = new DataOutputStream(this.socket.getOutputStream());
            this.dis = new DataInputStream(this.socket.getInputStream());
            for (;;) {
                if (!this.running) {
                    try {
                        if (this.socket != null) this.socket.close();
                    } catch (Exception ignored) { }
                    this.socket = null;
                    this.dos = null;
                    this.dis = null;
                    return;
                }
                long now = System.currentTimeMillis();
                // E.g. with keepTime 5000 and the last send at 1000, the first pass after 6000
                // queues Heart.
                if (now - this.keepTime > this.sendTime) {
                    this.sendTime = now;
                    synchronized (this.sendQueue) {
                        this.sendQueue.addLast(Heart);
                    }
                }
                sendData();
                receData();
                Thread.sleep(10L);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // Zeroing the times makes now minus the time exceed overTime, so sendMessage returns
            // false and receMessage returns null from then on.
            this.sendTime = 0L;
            this.receTime = 0L;
        } finally {
            try {
                if (this.socket != null) this.socket.close();
            } catch (Exception ignored) { }

            this.socket = null;
            this.dos = null;
            this.dis = null;
        }
    }

    /**
     * The array is written as given, with no framing added; refreshing sendTime keeps the loop
     * from adding keep-alive frames while traffic flows.
     */
    public boolean sendMessage(byte[] byteArray) {
        if (System.currentTimeMillis() - this.receTime > this.overTime) {
            return false;
        }
        this.sendTime = System.currentTimeMillis();
        synchronized (this.sendQueue) {
            this.sendQueue.addLast(byteArray);
        }
        return true;
    }
}
