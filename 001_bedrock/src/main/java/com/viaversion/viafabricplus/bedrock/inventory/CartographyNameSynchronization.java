package com.viaversion.viafabricplus.bedrock.inventory;

/**
 * Counts the rename edits sent from a cartography screen against the edits the server has
 * acknowledged, so a server name only replaces the typed one once the server has seen every edit.
 */
public final class CartographyNameSynchronization {
    private int sent;

    /**
     * @param editAcknowledgements the server's count when the screen opened
     */
    public CartographyNameSynchronization(final int editAcknowledgements) {
        this.sent = editAcknowledgements;
    }

    public void edited() {
        this.sent++;
    }

    /**
     * True once the server has acknowledged every edit sent: with 3 edits sent, 2 gives false and
     * 3 gives true. A higher count is taken as the new base.
     */
    public boolean acknowledge(final int editAcknowledgements) {
        if (editAcknowledgements < this.sent) return false;
        this.sent = editAcknowledgements;
        return true;
    }
}
