package net.draberia.viabedrock.api.model;

/**
 * Timing of a player mode or attribute change at tick. sourceFrame is the client frame sent with
 * tick and followingFrame the one sent with tick + 1; either is -1 when that tick is not
 * remembered.
 */
public record PlayerModeTiming(long tick, long inputTick, long inputFrame, long historyStartTick, long sourceFrame, long followingFrame) {

    /**
     * Places the change the same way as a movement correction at tick.
     */
    public MovementCorrectionTiming.Placement locate(final long oldestFrame, final long completedFrame) {
        return new MovementCorrectionTiming(this.tick, this.inputTick, this.inputFrame, this.historyStartTick, this.followingFrame)
            .locate(oldestFrame, completedFrame);
    }

}
