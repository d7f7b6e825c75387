package com.yy.yylivekit.services.core;

import java.nio.BufferUnderflowException;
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
        buffer = ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int popInt() {
        try {
            return buffer.getInt();
        } catch (BufferUnderflowException e) {
            throw new UnpackException();
        }
    }

    public long popLong() {
        try {
            return buffer.getLong();
        } catch (BufferUnderflowException e) {
            throw new UnpackException();
        }
    }

    public String popString() {
        try {
            return new String(popBytes(buffer.getShort() & 0xFFFF), StandardCharsets.UTF_8);
        } catch (BufferUnderflowException e) {
            throw new UnpackException();
        }
    }

    public byte[] popBytes(int length) {
        if (length < 0 || length > buffer.remaining()) {
            throw new UnpackException();
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    /** Everything not yet read. */
    public byte[] popRemaining() {
        return popBytes(buffer.remaining());
    }
}
