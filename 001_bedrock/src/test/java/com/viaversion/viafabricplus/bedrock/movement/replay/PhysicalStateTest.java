/*
 * Checks PhysicalState through three fields of the test instance: speed is captured plainly, flags
 * are captured with a bitwise merge, and mode is only snapshotted. Two captures bracket a change.
 * restore() puts the first values back, and changesSince() replays the difference onto whatever
 * the fields hold at that moment.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Objects;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class PhysicalStateTest {
    private enum Field { SPEED, FLAGS, MODE }

    private int speed;
    private byte flags;
    private String mode;

    private PhysicalState capture() {
        final PhysicalState.Builder state = PhysicalState.builder(null);
        state.capture(Field.SPEED, this.speed, value -> this.speed = value);
        // The merge writes only the bits that differ between the two captures. flags & ~diff keeps
        // the rest of the current value, and next & diff sets the changed bits.
        state.capture(Field.FLAGS, this.flags, value -> this.flags = value, UnaryOperator.identity(), Objects::equals,
            (previous, next) -> this.flags = (byte) (this.flags & ~(previous ^ next) | next & (previous ^ next)));
        // A snapshot value is put back by restore() but is never part of changesSince().
        state.snapshot(Field.MODE, this.mode, value -> this.mode = value);
        return state.build();
    }

    /**
     * Restoring puts every value back; replaying the changes between two states re-applies what
     * changed in the captured values (merged bit by bit for the flags) and never the snapshot
     * values.
     */
    @Test
    void restoresAndReappliesOnlyCapturedChanges() {
        this.speed = 1;
        this.flags = 0b0101;
        this.mode = "survival";
        final PhysicalState before = this.capture();
        this.speed = 2;
        this.flags = 0b0110;
        this.mode = "creative";
        final PhysicalState after = this.capture();

        before.restore();
        assertEquals(1, this.speed);
        assertEquals("survival", this.mode);

        // Worked example: 0101 and 0110 differ in 0011. From 1101 the kept bits give 1100, and the
        // changed bits taken from 0110 give 0010, so the result is 1110 with the high bit
        // untouched.
        this.flags = 0b1101;
        after.changesSince(before).run();
        assertEquals(2, this.speed);
        assertEquals(0b1110, this.flags);
        assertEquals("survival", this.mode);
    }
}
