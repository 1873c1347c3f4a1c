/*
 * Models four sound playback messages (play, update, stop and custom music) as a sealed interface
 * whose records each report a kind tag. TYPE writes two header VarInts, then the tag byte from
 * kind(), then the record's fields. read checks the header and switches on the tag to build the
 * matching record; readMusic decodes custom music and checks its action against its track. Tag
 * numbers and field order must stay the same in kind(), write and read.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.SoundUpdate;

public sealed interface SoundPlaybackMessage {
    String CHANNEL = "viabedrock:sound_playback";
    Type<SoundPlaybackMessage> TYPE = new Type<>(SoundPlaybackMessage.class) {
        @Override
        public SoundPlaybackMessage read(final ByteBuf buffer) {
            // Both header values must match the 1 and 2225 that write emits first; anything else
            // fails before the tag is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported sound playback message");
            }
            // One unsigned byte, 0 to 3 as returned by kind(); any other value throws.
            final SoundPlaybackMessage message = switch (buffer.readUnsignedByte()) {
                // Java evaluates arguments left to right, so sound, fallback and category are read
                // in the order write emits them.
                case 0 -> new Play(PlaySound.TYPE.read(buffer), Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer));
                // Read little-endian to match writeLongLE in write.
                case 1 -> new Update(buffer.readLongLE(), SoundUpdate.readEvent(buffer));
                case 2 -> new Stop(Types.STRING.read(buffer), buffer.readBoolean(), buffer.readBoolean());
                case 3 -> readMusic(buffer);
                default -> throw new IllegalArgumentException("Unknown sound playback message");
            };
            return message;
        }

        @Override
        public void write(final ByteBuf buffer, final SoundPlaybackMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            buffer.writeByte(value.kind());
            if (value instanceof final Play play) {
                PlaySound.TYPE.write(buffer, play.sound);
                Types.STRING.write(buffer, play.fallback);
                Types.VAR_INT.writePrimitive(buffer, play.category);
            } else if (value instanceof final Update update) {
                buffer.writeLongLE(update.handle);
                SoundUpdate.writeEvent(buffer, update.event);
            } else if (value instanceof final Stop stop) {
                Types.STRING.write(buffer, stop.name);
                buffer.writeBoolean(stop.all).writeBoolean(stop.music);
            } else if (value instanceof final Music music) {
                final CustomMusic.Command command = music.command;
                // Sent as the enum ordinal, so reordering CustomMusic.Action changes what each
                // byte means on both sides.
                buffer.writeByte(command.action().ordinal());
                // A presence flag comes before the optional track, and readMusic checks it against
                // the action.
                buffer.writeBoolean(command.track() != null);
                if (command.track() != null) {
                    Types.STRING.write(buffer, command.track().name());
                    buffer.writeFloat(command.track().volume());
                    buffer.writeFloat(command.track().fadeSeconds());
                    buffer.writeBoolean(command.track().loop());
                }
                buffer.writeFloat(command.fadeSeconds());
                buffer.writeFloat(command.volume());
                Types.STRING.write(buffer, music.fallback);
            }
        }
    };

    /**
     * Mirrors the Music branch of write: an ordinal checked against the enum's size, an optional
     * track read left to right, two floats written as fadeSeconds then volume, and the fallback
     * string.
     */
    private static Music readMusic(final ByteBuf buffer) {
        final CustomMusic.Action[] actions = CustomMusic.Action.values();
        final int action = buffer.readUnsignedByte();
        if (action >= actions.length) {
            throw new IllegalArgumentException("Unknown custom music action");
        }
        final CustomMusic.Track track = buffer.readBoolean()
            ? new CustomMusic.Track(Types.STRING.read(buffer), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean())
            : null;
        // Only STOP and SET_VOLUME come without a track
        if ((track == null) != (actions[action] == CustomMusic.Action.STOP || actions[action] == CustomMusic.Action.SET_VOLUME)) {
            // The check works both ways: STOP sent with a track fails, and so does any other
            // action sent without one.
            throw new IllegalArgumentException("Invalid custom music track");
        }
        final CustomMusic.Command command = new CustomMusic.Command(
            actions[action],
            track,
            buffer.readFloat(),
            buffer.readFloat()
        );
        return new Music(command, Types.STRING.read(buffer));
    }

    /**
     * Written as the tag byte before the fields; each record returns a distinct value from 0 to 3.
     */
    int kind();

    record Play(net.draberia.viabedrock.protocol.model.PlaySound sound, String fallback, int category) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return 0;
        }
    }

    record Update(long handle, SoundUpdate.Event event) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return 1;
        }
    }

    record Stop(String name, boolean all, boolean music) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return 2;
        }
    }

    record Music(CustomMusic.Command command, String fallback) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return 3;
        }
    }

}
