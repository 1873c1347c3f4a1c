// Working replacement of the packet library's Particle: a particle type id and its arguments, each with its wire type.
package com.viaversion.viaversion.api.minecraft;

import com.viaversion.viaversion.api.type.Type;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;

public final class Particle {

    private final List<Argument<?>> arguments = new ArrayList<>();
    private int id;

    public Particle(final int id) {
        this.id = id;
    }

    public int id() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public List<Argument<?>> arguments() {
        return this.arguments;
    }

    public <T> void add(final Type<T> type, final T value) {
        this.arguments.add(new Argument<>(type, value));
    }

    public Particle copy() {
        final Particle copy = new Particle(this.id);
        copy.arguments.addAll(this.arguments);
        return copy;
    }

    /** Writes the arguments in order, after the id that the caller writes. */
    public void writeArguments(final ByteBuf buffer) {
        for (final Argument<?> argument : this.arguments) {
            argument.write(buffer);
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Particle other && this.id == other.id && this.arguments.equals(other.arguments);
    }

    @Override
    public int hashCode() {
        return 31 * this.id + this.arguments.hashCode();
    }

    @Override
    public String toString() {
        return "Particle{id=" + this.id + ", arguments=" + this.arguments + "}";
    }

    public record Argument<T>(Type<T> type, T value) {
        void write(final ByteBuf buffer) {
            this.type.write(buffer, this.value);
        }
    }
}
