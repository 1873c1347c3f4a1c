/*
 * Tracks the client's movement prediction inputs so correction ticks can be mapped back to client
 * frame ids. `record`/`take` hold at most one newest pending prediction. `remember` appends each
 * input tick and its frame id to a fixed-size ring buffer, which `acceptsCorrectionTick`,
 * `clientFrame` and `timing` search. `configureHistory` resizes and clears that buffer. Posture
 * methods compare each predicted posture against the last one and collect start/stop swimming and
 * crawling flags until `postureTransitions` drains them.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.EnumSet;
import java.util.Set;

import net.draberia.viabedrock.api.model.PlayerModeTiming;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.SneakingInputState;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;

public final class PlayerPredictionStorage implements StorableObject {

    private static final int DEFAULT_HISTORY_SIZE = 512;

    private final SneakingInputState sneakingInput = new SneakingInputState();
    /**
     * Parallel ring buffers: the same index holds an input tick and the client frame id recorded
     * with it (-1 when there was no prediction).
     */
    private long[] inputTicks = new long[DEFAULT_HISTORY_SIZE];
    private long[] clientFrames = new long[DEFAULT_HISTORY_SIZE];
    /**
     * Next slot to write; the newest entry sits at `historyIndex - 1` modulo the length.
     */
    private int historyIndex;
    private int historyCount;
    private PlayerPrediction pending;
    /**
     * Highest frame id accepted by `record`. It is not reset by `configureHistory`, so older
     * frames stay rejected after a resize.
     */
    private long lastFrame = -1;
    private long inputTick;
    private long inputFrame = -1;
    private PlayerPosture posture = PlayerPosture.STANDING;
    private boolean serverCrawling;
    private final Set<PlayerAuthInputData> unsentPostureTransitions = EnumSet.noneOf(PlayerAuthInputData.class);

    public SneakingInputState sneakingInput() {
        return this.sneakingInput;
    }

    public void record(final PlayerPrediction prediction) {
        // Out-of-order or repeated frames are dropped. For example, after frame 7 a late frame 6
        // or a duplicate 7 is ignored.
        if (prediction.frameId() <= this.lastFrame) return;
        this.lastFrame = prediction.frameId();
        this.pending = prediction;
    }

    public void discardPending() {
        this.pending = null;
    }

    public PlayerPrediction take() {
        final PlayerPrediction prediction = this.pending;
        this.pending = null;
        return prediction;
    }

    public void configureHistory(final int capacity) {
        // Size is limited to 1..1000; for example, 0 becomes 1 and 5000 becomes 1000. All history
        // and the pending prediction are discarded.
        final int size = Math.clamp(capacity, 1, 1_000);
        this.inputTicks = new long[size];
        this.clientFrames = new long[size];
        this.historyIndex = 0;
        this.historyCount = 0;
        this.inputTick = 0;
        this.inputFrame = -1;
        discardPending();
    }

    public void remember(final long inputTick, final PlayerPrediction prediction) {
        // A gap in input ticks empties the history. For example, after ticks 10, 11 and 12, tick
        // 15 clears the buffer and is stored alone at index 0.
        if (this.historyCount != 0 && inputTick != this.inputTick + 1) {
            this.historyIndex = 0;
            this.historyCount = 0;
        }
        this.inputTick = inputTick;
        this.inputFrame = prediction == null ? -1 : prediction.frameId();
        this.inputTicks[this.historyIndex] = inputTick;
        this.clientFrames[this.historyIndex] = this.inputFrame;
        this.historyIndex = (this.historyIndex + 1) % this.inputTicks.length;
        // Once full, the count stays at the capacity while the index wraps, so the oldest entry is
        // overwritten.
        this.historyCount = Math.min(this.historyCount + 1, this.inputTicks.length);
    }

    public boolean acceptsCorrectionTick(final long tick) {
        if (tick == 0 || this.historyCount == 0) return false;
        // Adding the length keeps the modulo non-negative. For example, with length 512, index 3
        // and count 3, the oldest slot is 0; with index 2 and count 512, it is 2.
        final int oldest = (this.historyIndex - this.historyCount + this.inputTicks.length) % this.inputTicks.length;
        // Ticks are compared as unsigned, so any tick at or after the oldest remembered one
        // passes, including ticks newer than the latest input.
        return Long.compareUnsigned(tick, this.inputTicks[oldest]) >= 0;
    }

    public PlayerModeTiming timing(final long tick) {
        // Requires that the latest remembered input had a prediction. The frames for `tick` and
        // `tick + 1` are -1 when those ticks are not in the history.
        if (this.inputFrame < 0 || !acceptsCorrectionTick(tick)) return null;
        return new PlayerModeTiming(tick, this.inputTick, this.inputFrame, oldestInputTick(), clientFrame(tick), clientFrame(tick + 1));
    }

    public long inputTick() {
        return this.inputTick;
    }

    public long oldestInputTick() {
        if (this.historyCount == 0) return 0;
        return this.inputTicks[(this.historyIndex - this.historyCount + this.inputTicks.length) % this.inputTicks.length];
    }

    public long inputFrame() {
        return this.inputFrame;
    }

    public long clientFrame(final long inputTick) {
        // Scans from newest to oldest, so the most recent match wins; a miss returns -1.
        for (int offset = 1; offset <= this.historyCount; offset++) {
            final int index = (this.historyIndex - offset + this.inputTicks.length) % this.inputTicks.length;
            if (this.inputTicks[index] == inputTick) return this.clientFrames[index];
        }
        return -1;
    }

    public PlayerPosture posture() {
        return this.posture;
    }

    public Set<PlayerAuthInputData> postureTransitions(final PlayerPrediction current) {
        deferPostureTransitions(current);
        // Copying from the `EnumSet` field works even when it is empty, unlike copying from a
        // general collection.
        final Set<PlayerAuthInputData> transitions = EnumSet.copyOf(this.unsentPostureTransitions);
        this.unsentPostureTransitions.clear();
        return transitions;
    }

    public void deferPostureTransitions(final PlayerPrediction current) {
        // Adopt the server's crawling state before comparing against the predicted posture
        if (current.serverCrawling() != this.serverCrawling) {
            this.serverCrawling = current.serverCrawling();
            // Taking the server's crawling value first means a server-driven crawl change that the
            // prediction agrees with adds no transition. For example, server crawling true, stored
            // posture false and predicted true adds nothing.
            this.posture = new PlayerPosture(this.posture.swimming(), this.serverCrawling, this.posture.sneaking());
        }

        final PlayerPosture next = current.posture();
        if (this.posture.swimming() != next.swimming()) {
            // Flags accumulate until drained, so toggling swimming twice before a drain can leave
            // both start and stop in the set; sneaking is not compared.
            this.unsentPostureTransitions.add(next.swimming() ? PlayerAuthInputData.StartSwimming : PlayerAuthInputData.StopSwimming);
        }
        if (this.posture.crawling() != next.crawling()) {
            this.unsentPostureTransitions.add(next.crawling() ? PlayerAuthInputData.StartCrawling : PlayerAuthInputData.StopCrawling);
        }
        this.posture = next;
    }

}
