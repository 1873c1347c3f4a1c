/*
 * Encodes and decodes changes to a playing sound as one kind byte followed by that kind's floats.
 * readEvent and writeEvent must map the same byte to each kind; kinds without values (stop, pause,
 * resume) write only the byte.
 */
package net.draberia.viabedrock.protocol.model;

import io.netty.buffer.ByteBuf;

/**
 * Changes to a sound that is already playing.
 */
public final class SoundUpdate {

    private SoundUpdate() {
    }

    /**
     * Reads an event written by writeEvent: its kind as a byte, then its values.
     */
    public static Event readEvent(final ByteBuf buffer) {
        // A kind byte other than 0 to 6 throws, after the byte has been consumed.
        return switch (buffer.readUnsignedByte()) {
            case 0 -> new Stop();
            case 1 -> new Volume(buffer.readFloat());
            // Arguments evaluate left to right, so duration is read before target volume, the
            // order writeEvent uses.
            case 2 -> new Fade(buffer.readFloat(), buffer.readFloat());
            case 3 -> new Pitch(buffer.readFloat());
            case 4 -> new Pause();
            case 5 -> new Resume();
            case 6 -> new Seek(buffer.readFloat());
            default -> throw new IllegalArgumentException("Unknown sound update");
        };
    }

    public static void writeEvent(final ByteBuf buffer, final Event event) {
        switch (event) {
            case Stop stop -> buffer.writeByte(0);
            case Volume volume -> buffer.writeByte(1).writeFloat(volume.volume());
            case Fade fade -> buffer.writeByte(2).writeFloat(fade.duration()).writeFloat(fade.targetVolume());
            case Pitch pitch -> buffer.writeByte(3).writeFloat(pitch.pitch());
            case Pause pause -> buffer.writeByte(4);
            case Resume resume -> buffer.writeByte(5);
            case Seek seek -> buffer.writeByte(6).writeFloat(seek.seconds());
        }
    }

    /**
     * Sealed, so writeEvent's switch covers each kind without a default; a new kind needs a
     * permits entry, a case in both switches and an unused byte.
     */
    public sealed interface Event permits Stop, Volume, Fade, Pitch, Pause, Resume, Seek {
    }

    public record Stop() implements Event {
    }

    public record Volume(float volume) implements Event {
    }

    /**
     * Fades to the target volume over the duration in seconds.
     */
    public record Fade(float duration, float targetVolume) implements Event {
    }

    public record Pitch(float pitch) implements Event {
    }

    public record Pause() implements Event {
    }

    public record Resume() implements Event {
    }

    public record Seek(float seconds) implements Event {
    }

}
