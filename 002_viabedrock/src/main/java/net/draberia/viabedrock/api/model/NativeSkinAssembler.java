package net.draberia.viabedrock.api.model;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Joins the fragments of one skin at a time. A fragment at offset 0 starts over; every other one
 * must continue the current skin exactly where the last one ended, or it throws and the partial
 * skin is dropped.
 */
public final class NativeSkinAssembler {
    private static final int MAX_LENGTH = 16 * 1024 * 1024;
    private UUID player;
    private boolean localPlayer;
    private UUID request;
    private byte[] bytes;
    private int received;

    /**
     * Returns the decoded skin once its last fragment arrived, otherwise null.
     */
    public SkinData accept(final NativeSkinFragment fragment) {
        if (fragment.offset() == 0) {
            this.clear();
            if (fragment.totalLength() <= 0 || fragment.totalLength() > MAX_LENGTH) {
                throw new IllegalArgumentException("Invalid native skin length");
            }
            this.player = fragment.player();
            this.localPlayer = fragment.localPlayer();
            this.request = fragment.request();
            this.bytes = new byte[fragment.totalLength()];
        } else if (this.bytes == null || !fragment.request().equals(this.request) || !fragment.player().equals(this.player)
            || fragment.localPlayer() != this.localPlayer || fragment.totalLength() != this.bytes.length || fragment.offset() != this.received) {
            this.clear();
            throw new IllegalArgumentException("Native skin fragment out of order");
        }
        if (fragment.data().length == 0 || fragment.data().length > this.bytes.length - this.received) {
            this.clear();
            throw new IllegalArgumentException("Invalid native skin fragment size");
        }
        System.arraycopy(fragment.data(), 0, this.bytes, this.received, fragment.data().length);
        this.received += fragment.data().length;
        if (this.received < this.bytes.length) return null;

        final ByteBuf buffer = Unpooled.wrappedBuffer(this.bytes);
        this.clear();
        final SkinData skin = BedrockTypes.SKIN.read(buffer);
        if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native skin fields");
        return skin;
    }

    public void clear() {
        this.player = null;
        this.request = null;
        this.bytes = null;
        this.received = 0;
    }
}
