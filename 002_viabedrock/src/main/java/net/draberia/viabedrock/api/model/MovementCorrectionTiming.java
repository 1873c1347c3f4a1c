package net.draberia.viabedrock.api.model;

/**
 * Ties a server tick to the client's input frames. inputTick is the newest input tick the
 * translator received and inputFrame the client frame sent with it; historyStartTick is the oldest
 * input tick it still remembers and followingFrame the client frame sent with serverTick + 1, or
 * -1 when that tick is not remembered.
 */
public record MovementCorrectionTiming(long serverTick, long inputTick, long inputFrame, long historyStartTick, long followingFrame) {

    /**
     * Finds the client frame a server change at serverTick takes effect in: the frame after the
     * one sent with serverTick. A frame at or before completedFrame is dirty and has to be
     * replayed; a later one is pending and goes to the live frame completedFrame + 1. Null when the
     * timing has no input frame, the tick lies before the remembered history, or the frame is
     * older than oldestFrame.
     */
    public Placement locate(final long oldestFrame, final long completedFrame) {
        if (this.inputFrame < 0 || Long.compareUnsigned(this.serverTick, this.historyStartTick) < 0) {
            return null;
        }
        // The server tick that matches the last completed frame. With inputTick 500 at inputFrame
        // 40 and completedFrame 45, the clock is 505.
        final long clock = this.inputTick + completedFrame - this.inputFrame;
        final long frame;
        if (this.followingFrame >= 0) {
            frame = this.followingFrame;
        } else if (Long.compareUnsigned(this.serverTick, clock) >= 0) {
            // Not reached by any completed frame yet.
            return new Placement(completedFrame + 1, false, true);
        } else {
            // Tick 503 at clock 505 was sent with frame 43, so it takes effect in frame 44.
            frame = completedFrame - (clock - this.serverTick) + 1;
        }
        if (frame < oldestFrame) {
            return null;
        }
        return frame > completedFrame ? new Placement(completedFrame + 1, false, true) : new Placement(frame, true, false);
    }

    /**
     * Like locate, but motion reaches the live frame directly when it arrives, so only a frame
     * that is already completed needs a placement.
     */
    public Placement locateMotion(final long oldestFrame, final long completedFrame) {
        final Placement placement = this.locate(oldestFrame, completedFrame);
        return placement == null || placement.pending() ? null : placement;
    }

    /**
     * The frame a change belongs to; dirty when that frame already completed, pending when it is
     * the live frame.
     */
    public record Placement(long frame, boolean dirty, boolean pending) {
    }

}
