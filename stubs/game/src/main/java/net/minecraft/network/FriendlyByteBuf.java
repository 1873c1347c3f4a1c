// Stand-in for the game's class net.minecraft.network.FriendlyByteBuf: a netty ByteBuf delegate with the game's var-int and string forms.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf extends ByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(final ByteBuf source) {
        this.source = source;
    }

    public int readVarInt() {
        int value = 0;
        int position = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 0x7F) << position++ * 7;
            if (position > 5) throw new DecoderException("VarInt too big");
        } while ((current & 0x80) == 0x80);
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(final int maxLength) {
        final int length = readVarInt();
        if (length > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        // No check is made here that the length fits in the readable bytes; the game's reader
        // throws a decoder exception when it does not.
        final String value = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (value.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeUtf(final String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(final String value, final int maxLength) {
        if (value.length() > maxLength) throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

@Override
    public ByteBufAllocator alloc() {
        return this.source.alloc();
    }

    @Override
    public byte[] array() {
        return this.source.array();
    }

    @Override
    public int arrayOffset() {
        return this.source.arrayOffset();
    }

    @Override
    public ByteBuf asReadOnly() {
        return this.source.asReadOnly();
    }

    @Override
    public int bytesBefore(final byte arg0) {
        return this.source.bytesBefore(arg0);
    }

    @Override
    public int bytesBefore(final int arg0, final byte arg1) {
        return this.source.bytesBefore(arg0, arg1);
    }

    @Override
    public int bytesBefore(final int arg0, final int arg1, final byte arg2) {
        return this.source.bytesBefore(arg0, arg1, arg2);
    }

    @Override
    public int capacity() {
        return this.source.capacity();
    }

    @Override
    public FriendlyByteBuf capacity(final int arg0) {
        this.source.capacity(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf clear() {
        this.source.clear();
        return this;
    }

    @Override
    public int compareTo(final ByteBuf arg0) {
        return this.source.compareTo(arg0);
    }

    @Override
    public ByteBuf copy() {
        return this.source.copy();
    }

    @Override
    public ByteBuf copy(final int arg0, final int arg1) {
        return this.source.copy(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf discardReadBytes() {
        this.source.discardReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf discardSomeReadBytes() {
        this.source.discardSomeReadBytes();
        return this;
    }

    @Override
    public ByteBuf duplicate() {
        return this.source.duplicate();
    }

    @Override
    public int ensureWritable(final int arg0, final boolean arg1) {
        return this.source.ensureWritable(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf ensureWritable(final int arg0) {
        this.source.ensureWritable(arg0);
        return this;
    }

    @Override
    public boolean equals(final Object other) {
        return this.source.equals(other);
    }

    @Override
    public int forEachByte(final int arg0, final int arg1, final ByteProcessor arg2) {
        return this.source.forEachByte(arg0, arg1, arg2);
    }

    @Override
    public int forEachByte(final ByteProcessor arg0) {
        return this.source.forEachByte(arg0);
    }

    @Override
    public int forEachByteDesc(final int arg0, final int arg1, final ByteProcessor arg2) {
        return this.source.forEachByteDesc(arg0, arg1, arg2);
    }

    @Override
    public int forEachByteDesc(final ByteProcessor arg0) {
        return this.source.forEachByteDesc(arg0);
    }

    @Override
    public boolean getBoolean(final int arg0) {
        return this.source.getBoolean(arg0);
    }

    @Override
    public byte getByte(final int arg0) {
        return this.source.getByte(arg0);
    }

    @Override
    public int getBytes(final int arg0, final FileChannel arg1, final long arg2, final int arg3) throws IOException {
        return this.source.getBytes(arg0, arg1, arg2, arg3);
    }

    @Override
    public int getBytes(final int arg0, final GatheringByteChannel arg1, final int arg2) throws IOException {
        return this.source.getBytes(arg0, arg1, arg2);
    }

    @Override
    public FriendlyByteBuf getBytes(final int arg0, final byte[] arg1) {
        this.source.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(final int arg0, final byte[] arg1, final int arg2, final int arg3) {
        this.source.getBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(final int arg0, final ByteBuf arg1) {
        this.source.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(final int arg0, final ByteBuf arg1, final int arg2) {
        this.source.getBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(final int arg0, final ByteBuf arg1, final int arg2, final int arg3) {
        this.source.getBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(final int arg0, final OutputStream arg1, final int arg2) throws IOException {
        this.source.getBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(final int arg0, final ByteBuffer arg1) {
        this.source.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public char getChar(final int arg0) {
        return this.source.getChar(arg0);
    }

    @Override
    public CharSequence getCharSequence(final int arg0, final int arg1, final Charset arg2) {
        return this.source.getCharSequence(arg0, arg1, arg2);
    }

    @Override
    public double getDouble(final int arg0) {
        return this.source.getDouble(arg0);
    }

    @Override
    public float getFloat(final int arg0) {
        return this.source.getFloat(arg0);
    }

    @Override
    public int getInt(final int arg0) {
        return this.source.getInt(arg0);
    }

    @Override
    public int getIntLE(final int arg0) {
        return this.source.getIntLE(arg0);
    }

    @Override
    public long getLong(final int arg0) {
        return this.source.getLong(arg0);
    }

    @Override
    public long getLongLE(final int arg0) {
        return this.source.getLongLE(arg0);
    }

    @Override
    public int getMedium(final int arg0) {
        return this.source.getMedium(arg0);
    }

    @Override
    public int getMediumLE(final int arg0) {
        return this.source.getMediumLE(arg0);
    }

    @Override
    public short getShort(final int arg0) {
        return this.source.getShort(arg0);
    }

    @Override
    public short getShortLE(final int arg0) {
        return this.source.getShortLE(arg0);
    }

    @Override
    public short getUnsignedByte(final int arg0) {
        return this.source.getUnsignedByte(arg0);
    }

    @Override
    public long getUnsignedInt(final int arg0) {
        return this.source.getUnsignedInt(arg0);
    }

    @Override
    public long getUnsignedIntLE(final int arg0) {
        return this.source.getUnsignedIntLE(arg0);
    }

    @Override
    public int getUnsignedMedium(final int arg0) {
        return this.source.getUnsignedMedium(arg0);
    }

    @Override
    public int getUnsignedMediumLE(final int arg0) {
        return this.source.getUnsignedMediumLE(arg0);
    }

    @Override
    public int getUnsignedShort(final int arg0) {
        return this.source.getUnsignedShort(arg0);
    }

    @Override
    public int getUnsignedShortLE(final int arg0) {
        return this.source.getUnsignedShortLE(arg0);
    }

    @Override
    public boolean hasArray() {
        return this.source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return this.source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return this.source.hashCode();
    }

    @Override
    public int indexOf(final int arg0, final int arg1, final byte arg2) {
        return this.source.indexOf(arg0, arg1, arg2);
    }

    @Override
    public ByteBuffer internalNioBuffer(final int arg0, final int arg1) {
        return this.source.internalNioBuffer(arg0, arg1);
    }

    @Override
    public boolean isDirect() {
        return this.source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return this.source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return this.source.isReadable();
    }

    @Override
    public boolean isReadable(final int arg0) {
        return this.source.isReadable(arg0);
    }

    @Override
    public boolean isWritable() {
        return this.source.isWritable();
    }

    @Override
    public boolean isWritable(final int arg0) {
        return this.source.isWritable(arg0);
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        this.source.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        this.source.markWriterIndex();
        return this;
    }

    @Override
    public int maxCapacity() {
        return this.source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return this.source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return this.source.memoryAddress();
    }

    @Override
    public ByteBuffer nioBuffer() {
        return this.source.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(final int arg0, final int arg1) {
        return this.source.nioBuffer(arg0, arg1);
    }

    @Override
    public int nioBufferCount() {
        return this.source.nioBufferCount();
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return this.source.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(final int arg0, final int arg1) {
        return this.source.nioBuffers(arg0, arg1);
    }

    @Override
    public ByteBuf order(final ByteOrder arg0) {
        return this.source.order(arg0);
    }

    @Override
    public ByteOrder order() {
        return this.source.order();
    }

    @Override
    public boolean readBoolean() {
        return this.source.readBoolean();
    }

    @Override
    public byte readByte() {
        return this.source.readByte();
    }

    @Override
    public int readBytes(final FileChannel arg0, final long arg1, final int arg2) throws IOException {
        return this.source.readBytes(arg0, arg1, arg2);
    }

    @Override
    public int readBytes(final GatheringByteChannel arg0, final int arg1) throws IOException {
        return this.source.readBytes(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf readBytes(final byte[] arg0) {
        this.source.readBytes(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(final byte[] arg0, final int arg1, final int arg2) {
        this.source.readBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public ByteBuf readBytes(final int arg0) {
        return this.source.readBytes(arg0);
    }

    @Override
    public FriendlyByteBuf readBytes(final ByteBuf arg0) {
        this.source.readBytes(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(final ByteBuf arg0, final int arg1) {
        this.source.readBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(final ByteBuf arg0, final int arg1, final int arg2) {
        this.source.readBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(final OutputStream arg0, final int arg1) throws IOException {
        this.source.readBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(final ByteBuffer arg0) {
        this.source.readBytes(arg0);
        return this;
    }

    @Override
    public char readChar() {
        return this.source.readChar();
    }

    @Override
    public CharSequence readCharSequence(final int arg0, final Charset arg1) {
        return this.source.readCharSequence(arg0, arg1);
    }

    @Override
    public double readDouble() {
        return this.source.readDouble();
    }

    @Override
    public float readFloat() {
        return this.source.readFloat();
    }

    @Override
    public int readInt() {
        return this.source.readInt();
    }

    @Override
    public int readIntLE() {
        return this.source.readIntLE();
    }

    @Override
    public long readLong() {
        return this.source.readLong();
    }

    @Override
    public long readLongLE() {
        return this.source.readLongLE();
    }

    @Override
    public int readMedium() {
        return this.source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return this.source.readMediumLE();
    }

    @Override
    public ByteBuf readRetainedSlice(final int arg0) {
        return this.source.readRetainedSlice(arg0);
    }

    @Override
    public short readShort() {
        return this.source.readShort();
    }

    @Override
    public short readShortLE() {
        return this.source.readShortLE();
    }

    @Override
    public ByteBuf readSlice(final int arg0) {
        return this.source.readSlice(arg0);
    }

    @Override
    public short readUnsignedByte() {
        return this.source.readUnsignedByte();
    }

    @Override
    public long readUnsignedInt() {
        return this.source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return this.source.readUnsignedIntLE();
    }

    @Override
    public int readUnsignedMedium() {
        return this.source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return this.source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return this.source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return this.source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return this.source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return this.source.readerIndex();
    }

    @Override
    public FriendlyByteBuf readerIndex(final int arg0) {
        this.source.readerIndex(arg0);
        return this;
    }

    @Override
    public int refCnt() {
        return this.source.refCnt();
    }

    @Override
    public boolean release() {
        return this.source.release();
    }

    @Override
    public boolean release(final int arg0) {
        return this.source.release(arg0);
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        this.source.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        this.source.resetWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf retain() {
        this.source.retain();
        return this;
    }

    @Override
    public FriendlyByteBuf retain(final int arg0) {
        this.source.retain(arg0);
        return this;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return this.source.retainedDuplicate();
    }

    @Override
    public ByteBuf retainedSlice() {
        return this.source.retainedSlice();
    }

    @Override
    public ByteBuf retainedSlice(final int arg0, final int arg1) {
        return this.source.retainedSlice(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf setBoolean(final int arg0, final boolean arg1) {
        this.source.setBoolean(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(final int arg0, final int arg1) {
        this.source.setByte(arg0, arg1);
        return this;
    }

    @Override
    public int setBytes(final int arg0, final InputStream arg1, final int arg2) throws IOException {
        return this.source.setBytes(arg0, arg1, arg2);
    }

    @Override
    public int setBytes(final int arg0, final FileChannel arg1, final long arg2, final int arg3) throws IOException {
        return this.source.setBytes(arg0, arg1, arg2, arg3);
    }

    @Override
    public int setBytes(final int arg0, final ScatteringByteChannel arg1, final int arg2) throws IOException {
        return this.source.setBytes(arg0, arg1, arg2);
    }

    @Override
    public FriendlyByteBuf setBytes(final int arg0, final byte[] arg1) {
        this.source.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(final int arg0, final byte[] arg1, final int arg2, final int arg3) {
        this.source.setBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(final int arg0, final ByteBuf arg1) {
        this.source.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(final int arg0, final ByteBuf arg1, final int arg2) {
        this.source.setBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(final int arg0, final ByteBuf arg1, final int arg2, final int arg3) {
        this.source.setBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(final int arg0, final ByteBuffer arg1) {
        this.source.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setChar(final int arg0, final int arg1) {
        this.source.setChar(arg0, arg1);
        return this;
    }

    @Override
    public int setCharSequence(final int arg0, final CharSequence arg1, final Charset arg2) {
        return this.source.setCharSequence(arg0, arg1, arg2);
    }

    @Override
    public FriendlyByteBuf setDouble(final int arg0, final double arg1) {
        this.source.setDouble(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(final int arg0, final float arg1) {
        this.source.setFloat(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIndex(final int arg0, final int arg1) {
        this.source.setIndex(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(final int arg0, final int arg1) {
        this.source.setInt(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(final int arg0, final int arg1) {
        this.source.setIntLE(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(final int arg0, final long arg1) {
        this.source.setLong(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(final int arg0, final long arg1) {
        this.source.setLongLE(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(final int arg0, final int arg1) {
        this.source.setMedium(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(final int arg0, final int arg1) {
        this.source.setMediumLE(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(final int arg0, final int arg1) {
        this.source.setShort(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShortLE(final int arg0, final int arg1) {
        this.source.setShortLE(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setZero(final int arg0, final int arg1) {
        this.source.setZero(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf skipBytes(final int arg0) {
        this.source.skipBytes(arg0);
        return this;
    }

    @Override
    public ByteBuf slice() {
        return this.source.slice();
    }

    @Override
    public ByteBuf slice(final int arg0, final int arg1) {
        return this.source.slice(arg0, arg1);
    }

    @Override
    public String toString() {
        return this.source.toString();
    }

    @Override
    public String toString(final int arg0, final int arg1, final Charset arg2) {
        return this.source.toString(arg0, arg1, arg2);
    }

    @Override
    public String toString(final Charset arg0) {
        return this.source.toString(arg0);
    }

    @Override
    public FriendlyByteBuf touch() {
        this.source.touch();
        return this;
    }

    @Override
    public FriendlyByteBuf touch(final Object hint) {
        this.source.touch(hint);
        return this;
    }

    @Override
    public ByteBuf unwrap() {
        return this.source.unwrap();
    }

    @Override
    public int writableBytes() {
        return this.source.writableBytes();
    }

    @Override
    public FriendlyByteBuf writeBoolean(final boolean arg0) {
        this.source.writeBoolean(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(final int arg0) {
        this.source.writeByte(arg0);
        return this;
    }

    @Override
    public int writeBytes(final InputStream arg0, final int arg1) throws IOException {
        return this.source.writeBytes(arg0, arg1);
    }

    @Override
    public int writeBytes(final FileChannel arg0, final long arg1, final int arg2) throws IOException {
        return this.source.writeBytes(arg0, arg1, arg2);
    }

    @Override
    public int writeBytes(final ScatteringByteChannel arg0, final int arg1) throws IOException {
        return this.source.writeBytes(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf writeBytes(final byte[] arg0) {
        this.source.writeBytes(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(final byte[] arg0, final int arg1, final int arg2) {
        this.source.writeBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(final ByteBuf arg0) {
        this.source.writeBytes(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(final ByteBuf arg0, final int arg1) {
        this.source.writeBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(final ByteBuf arg0, final int arg1, final int arg2) {
        this.source.writeBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(final ByteBuffer arg0) {
        this.source.writeBytes(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeChar(final int arg0) {
        this.source.writeChar(arg0);
        return this;
    }

    @Override
    public int writeCharSequence(final CharSequence arg0, final Charset arg1) {
        return this.source.writeCharSequence(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf writeDouble(final double arg0) {
        this.source.writeDouble(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(final float arg0) {
        this.source.writeFloat(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(final int arg0) {
        this.source.writeInt(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(final int arg0) {
        this.source.writeIntLE(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(final long arg0) {
        this.source.writeLong(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(final long arg0) {
        this.source.writeLongLE(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(final int arg0) {
        this.source.writeMedium(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(final int arg0) {
        this.source.writeMediumLE(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(final int arg0) {
        this.source.writeShort(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShortLE(final int arg0) {
        this.source.writeShortLE(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeZero(final int arg0) {
        this.source.writeZero(arg0);
        return this;
    }

    @Override
    public int writerIndex() {
        return this.source.writerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(final int arg0) {
        this.source.writerIndex(arg0);
        return this;
    }
}
