/*
 * Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable big-endian byte buffer with a read
 * position. Strings are a VarInt byte length then UTF-8; writeUtf/readUtf refuse a string longer
 * than its cap (in characters, at most three bytes each), readByteArray a longer array.
 */
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int size;
    private int reader;

    public RegistryFriendlyByteBuf() {
        data = new byte[64];
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        size = bytes.length;
    }

    public byte[] toByteArray() { return Arrays.copyOf(data, size); }

    public int readableBytes() { return size - reader; }

    private void put(int b) {
        if (size == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[size++] = (byte) b;
    }

    private int take() {
        if (reader >= size) throw new IndexOutOfBoundsException("Lecture au-dela de la fin du tampon (" + size + " octets)");
        return data[reader++] & 0xFF;
    }

    public void writeByte(int b) { put(b); }

    public byte readByte() { return (byte) take(); }

    public void writeBoolean(boolean b) { put(b ? 1 : 0); }

    public boolean readBoolean() { return take() != 0; }

    public void writeInt(int v) {
        for (int shift = 24; shift >= 0; shift -= 8) put(v >>> shift);
    }

    public int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | take();
        return v;
    }

    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public long readLong() { return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL); }

    public void writeFloat(float v) { writeInt(Float.floatToIntBits(v)); }

    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            put((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        put(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = take();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("VarInt trop long");
    }

    /**
     * Too long a string throws IllegalArgumentException here, where the game throws Netty's
     * EncoderException.
     */
    public void writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("Chaine trop longue (" + s.length() + " > " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("Chaine trop longue (" + bytes.length + " octets)");
        writeVarInt(bytes.length);
        for (byte b : bytes) put(b);
    }

    /**
     * Length refusals throw IllegalArgumentException here, where the game throws DecoderException.
     */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) throw new IllegalArgumentException("Chaine recue trop longue (" + length + " octets)");
        if (length > readableBytes()) throw new IndexOutOfBoundsException("Chaine tronquee");
        String s = new String(data, reader, length, StandardCharsets.UTF_8);
        reader += length;
        if (s.length() > maxLength) throw new IllegalArgumentException("Chaine recue trop longue (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        for (byte b : bytes) put(b);
    }

    /**
     * An oversized array throws IllegalArgumentException here, where the game throws
     * DecoderException.
     */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new IllegalArgumentException("Tableau trop long (" + length + " > " + maxLength + ")");
        if (length > readableBytes()) throw new IndexOutOfBoundsException("Tableau tronque");
        byte[] out = Arrays.copyOfRange(data, reader, reader + length);
        reader += length;
        return out;
    }
}
