package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

/**
 * Which player inventory opening shows the native recipe view, and whether its recipe state has
 * been published to the client yet.
 */
public class NativePlayerRecipeState implements StorableObject {

    private long opening;
    private boolean published;

    public void openPlayer(final long opening) {
        this.opening = opening;
        this.published = false;
    }

    /**
     * Closing an opening other than the shown one changes nothing.
     */
    public void closePlayer(final long opening) {
        if (this.opening == opening) {
            this.opening = 0L;
            this.published = false;
        }
    }

    /**
     * The recipe state of the opening reached the client.
     */
    public void published(final long opening) {
        if (this.opening == opening) {
            this.published = true;
        }
    }

    public boolean awaitsPublication(final long opening) {
        return opening != 0L && this.opening == opening && !this.published;
    }

}
