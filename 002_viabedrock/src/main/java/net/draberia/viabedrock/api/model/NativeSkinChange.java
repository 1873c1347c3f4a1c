/*
 * Carries a client skin upload in fragments. split slices the encoded bytes into pieces of at most
 * FRAGMENT_BYTES and hands each one to a sender in offset order. TYPE writes each fragment as
 * format 1, request, total length, offset and a length-prefixed data block. readData is shared
 * with NativeSkinFragment and requires the data to fill the rest of the buffer. Result is a
 * separate reply record with its own channel and codec.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * One fragment of a skin the client asks to wear: split cuts an encoded skin into fragments small
 * enough for a serverbound payload. The translator answers each request once with a Result.
 */
public record NativeSkinChange(UUID request, int totalLength, int offset, byte[] data) {

    public static final String CHANNEL = "viabedrock:skin_change_v1";
    /**
     * Stays below the 32767 bytes a serverbound custom payload may carry, header included.
     */
    static final int FRAGMENT_BYTES = 30_000;

    public static final Type<NativeSkinChange> TYPE = new Type<>(NativeSkinChange.class) {
        @Override
        public NativeSkinChange read(final ByteBuf buffer) {
            // Format 1 is the only layout accepted.
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported native skin change");
            final UUID request = Types.UUID.read(buffer);
            final int total = Types.VAR_INT.readPrimitive(buffer);
            final int offset = Types.VAR_INT.readPrimitive(buffer);
            return new NativeSkinChange(request, total, offset, readData(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeSkinChange value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.UUID.write(buffer, value.request);
            Types.VAR_INT.writePrimitive(buffer, value.totalLength);
            Types.VAR_INT.writePrimitive(buffer, value.offset);
            Types.VAR_INT.writePrimitive(buffer, value.data.length);
            buffer.writeBytes(value.data);
        }
    };

    /**
     * For example, a 65,000-byte skin yields three fragments at offsets 0, 30,000 and 60,000. They
     * carry 30,000, 30,000 and 5,000 bytes, and each has totalLength 65,000. An empty array sends
     * nothing.
     */
    public static void split(final UUID request, final byte[] encoded, final Consumer<NativeSkinChange> sender) {
        for (int offset = 0; offset < encoded.length; offset += FRAGMENT_BYTES) {
            sender.accept(new NativeSkinChange(request, encoded.length, offset,
                Arrays.copyOfRange(encoded, offset, Math.min(encoded.length, offset + FRAGMENT_BYTES))));
        }
    }

    /**
     * The data length must match the bytes left exactly.
     */
    static byte[] readData(final ByteBuf buffer) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        // Because the length must equal the readable bytes, this check also rules out trailing
        // fields. A negative length, or one that overruns or falls short of the buffer, throws.
        if (length < 0 || length != buffer.readableBytes()) throw new IllegalArgumentException("Invalid native skin fragment length");
        final byte[] data = new byte[length];
        buffer.readBytes(data);
        return data;
    }

    public record Result(UUID request, boolean confirmed) {

        public static final String CHANNEL = "viabedrock:skin_change_result_v1";

        public static final Type<Result> TYPE = new Type<>(Result.class) {
            @Override
            public Result read(final ByteBuf buffer) {
                // Reads the UUID and then the boolean, the order write uses, and throws on
                // trailing bytes.
                final Result value = new Result(Types.UUID.read(buffer), buffer.readBoolean());
                if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected skin change result fields");
                return value;
            }

            @Override
            public void write(final ByteBuf buffer, final Result value) {
                Types.UUID.write(buffer, value.request);
                buffer.writeBoolean(value.confirmed);
            }
        };
    }
}
