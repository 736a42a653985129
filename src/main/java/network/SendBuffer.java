/*
 * Assembles one message in a ByteArrayOutputStream: writeOpcode resets it and writes the header,
 * the write methods append the payload through a DataOutputStream over the same bytes, and
 * toMessage patches the size.
 */
package network;

import common.SaveStorage;
import common.ScriptValue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One outgoing message: the opcode, a size filled in by toMessage, then the payload in SaveStorage's
 * tagged layout.
 */
public final class SendBuffer {
    private ByteArrayOutputStream bytes;
    private DataOutputStream output;

    public SendBuffer(int capacity) {
        this.bytes = new ByteArrayOutputStream(capacity);
        this.output = new DataOutputStream(this.bytes);
    }

    /**
     * Starts a new message.
     */
    public void writeOpcode(int opcode) {
        // Every message must begin here, since reset is the only thing that drops the previous
        // message's bytes.
        this.bytes.reset();
        writeInt(opcode);
        writeInt(0);
    }

    public void write(ScriptValue value) throws IOException {
        SaveStorage.writeValue(value, this.output);
    }

    public void writeType(int type) throws IOException {
        this.output.writeByte(type);
    }

    /**
     * An array's element count, as SaveStorage writes it after tag 5.
     */
    public void writeCount(int count) throws IOException {
        this.output.writeShort(count);
    }

    byte[] toMessage() {
        byte[] data = this.bytes.toByteArray();
        // Example: 20 bytes in all give size 12, written big-endian into bytes 4 to 7.
        int size = data.length - 8;
        data[4] = (byte) (size >>> 24);
        data[5] = (byte) (size >>> 16);
        data[6] = (byte) (size >>> 8);
        data[7] = (byte) size;
        return data;
    }

    private void writeInt(int v) {
        // write keeps only the low 8 bits, so these shifts emit the int big-endian, as
        // DataOutputStream would.
        this.bytes.write(v >>> 24);
        this.bytes.write(v >>> 16);
        this.bytes.write(v >>> 8);
        this.bytes.write(v);
    }
}
