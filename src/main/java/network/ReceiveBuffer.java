/*
 * Keeps the latest message's bytes in a reusable array: Connection.receive fills it through
 * setMessage, getLength tells scripts whether anything arrived, and readFrom decodes the header
 * and the SaveStorage payload.
 */
package network;

import common.SaveStorage;
import common.ScriptValue;

import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The last message taken from a Connection, as sent: [int opcode][int size][payload].
 */
public final class ReceiveBuffer {
    private byte[] buffer;
    private int length;

    public ReceiveBuffer(int capacity) {
        this.buffer = new byte[capacity];
    }

    public static ScriptValue newValue() {
        return new ScriptValue();
    }

    /**
     * -1 closed, 0 nothing yet, otherwise the message's bytes.
     */
    public int getLength() {
        return this.length;
    }

    void setMessage(byte[] data) {
        if (data == null) {
            this.length = -1;
            return;
        }
        // The array only grows, so later, smaller messages reuse the space a large one claimed.
        if (data.length > this.buffer.length) {
            this.buffer = new byte[data.length];
        }
        System.arraycopy(data, 0, this.buffer, 0, data.length);
        this.length = data.length;
    }

    /**
     * Appends the opcode, then the payload value when the message has one.
     */
    public void readFrom(ScriptValue message) throws IOException {
        // The stream is bounded by length, so bytes left over from a longer earlier message are
        // never read.
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(this.buffer, 0, this.length));
        ObjVector items = message.getArray();
        items.append(new ScriptValue(input.readInt()));
        // The size field is skipped; available() says whether a payload follows.
        input.readInt();
        if (input.available() > 0) {
            ScriptValue value = newValue();
            SaveStorage.readValue(value, input);
            items.append(value);
        }
    }
}
