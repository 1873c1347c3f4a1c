package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.concurrent.TimeUnit;

/**
 * The matchmaking queue the player waits in: its title and the time waited, shown as m:ss.
 */
public class MatchmakingQueue implements StorableObject {

    private boolean inQueue;
    private String title = "";
    private long enteredAt;
    private long shownSeconds;

    /**
     * Enters the queue, or renames it when already waiting; the wait time keeps running. Returns
     * whether anything changed.
     */
    public boolean enter(final String title, final long nanoTime) {
        if (!this.inQueue) {
            this.inQueue = true;
            this.title = title;
            this.enteredAt = nanoTime;
            this.shownSeconds = 0;
            return true;
        }
        if (this.title.equals(title)) {
            return false;
        }
        this.title = title;
        return true;
    }

    /**
     * Leaves the queue; false if the player was not waiting.
     */
    public boolean leave() {
        if (!this.inQueue) {
            return false;
        }
        this.inQueue = false;
        return true;
    }

    /**
     * Advances the shown wait time; true when the shown timer changed.
     */
    public boolean tick(final long nanoTime) {
        if (!this.inQueue) {
            return false;
        }
        final long seconds = TimeUnit.NANOSECONDS.toSeconds(Math.max(0, nanoTime - this.enteredAt));
        if (seconds == this.shownSeconds) {
            return false;
        }
        this.shownSeconds = seconds;
        return true;
    }

    public boolean inQueue() {
        return this.inQueue;
    }

    public String title() {
        return this.title;
    }

    /**
     * The shown wait time, for example 0:07 or 12:30.
     */
    public String timer() {
        return (this.shownSeconds / 60) + ":" + String.format("%02d", this.shownSeconds % 60);
    }

}
