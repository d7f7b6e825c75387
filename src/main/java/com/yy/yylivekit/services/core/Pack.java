/*
 * Pack builds an outgoing message in one growing byte stream. Each push appends its field after
 * the fields already written and returns the same Pack, so calls chain. toBytes copies out
 * everything written so far, and Unpack reads the fields back in the same order.
 */
package com.yy.yylivekit.services.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes the service protocol's fields, little-endian: ints, longs, strings (16-bit length then
 * UTF-8) and raw bytes.
 */
public class Pack {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Pack push(int value) {
        return push(fixed(4).putInt(value).array());
    }

    public Pack push(long value) {
        return push(fixed(8).putLong(value).array());
    }

    public Pack push(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Unpack reads this 16-bit prefix back as unsigned, so it covers lengths 0 to 65535.
        push(fixed(2).putShort((short) bytes.length).array());
        return push(bytes);
    }

    public Pack push(byte[] raw) {
        out.write(raw, 0, raw.length);
        return this;
    }

    /**
     * Each fixed-width field gets a fresh buffer of exactly its size, and its whole backing array
     * is appended.
     */
    private static ByteBuffer fixed(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }
}
