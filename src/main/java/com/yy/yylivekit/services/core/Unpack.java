package com.yy.yylivekit.services.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads back what {@link Pack} wrote. Reading past the end throws {@link UnpackException}.
 */
public class Unpack {

    protected ByteBuffer buffer;

    public Unpack(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public Unpack(byte[] bytes, int offset, int length) {
        // Reads start at offset and stop at offset + length, not at the array's end.
        buffer = ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int popInt() {
        return fixed(4).getInt();
    }

    public long popLong() {
        return fixed(8).getLong();
    }

    public String popString() {
        // The mask reads the 16-bit length as 0 to 65535, so a length above 32767 is not taken as
        // negative.
        return new String(popBytes(fixed(2).getShort() & 0xFFFF), StandardCharsets.UTF_8);
    }

    /** The next size bytes, read through popBytes so that a short buffer throws UnpackException. */
    private ByteBuffer fixed(int size) {
        return ByteBuffer.wrap(popBytes(size)).order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] popBytes(int length) {
        // Checked here so that a short buffer or a negative length throws UnpackException, not
        // BufferUnderflowException or NegativeArraySizeException.
        if (length < 0 || length > buffer.remaining()) {
            throw new UnpackException();
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    /** Everything not yet read. */
    public byte[] popRemaining() {
        // On a fully read buffer this returns an empty array rather than throwing.
        return popBytes(buffer.remaining());
    }
}
