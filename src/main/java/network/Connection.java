/*
 * Hands byte arrays between AdaTCP and the script-side buffers: ReceiveBuffer decodes what receive
 * takes, and SendBuffer encodes what send passes on.
 */
package network;

import adapter.AdaTCP;

/**
 * The engine's socket session for scripts. Messages go over AdaTCP as [int opcode][int size][payload].
 */
public final class Connection {
    private AdaTCP tcp;

    public Connection(String host, int port, int overTime, int keepTime) {
        this.tcp = new AdaTCP(host, port, overTime, keepTime);
    }

    /**
     * Takes at most one message: a closed or timed out session sets the length to -1, nothing yet to 0.
     */
    public void receive(ReceiveBuffer buffer) {
        // setMessage maps a null array to -1 and an empty one to 0.
        buffer.setMessage(this.tcp.receMessage());
    }

    public boolean send(SendBuffer buffer) {
        return this.tcp.sendMessage(buffer.toMessage());
    }

    public void close() {
        this.tcp.close();
    }
}
