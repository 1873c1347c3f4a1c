package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.List;

import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * The native container screen last presented to the client and the live values last sent to it.
 * Every presentation gets the next sequence number, and its live values carry that sequence, so
 * the client can drop the updates of an older presentation.
 */
public class NativeContainerUiState implements StorableObject {

    private NativeContainerData sent;
    private long sequence;
    private boolean activated;

    /**
     * A native screen of the menu is presented with these values; its sequence.
     */
    public long present(final int menuId, final ContainerUi.Kind kind, final List<Integer> data) {
        this.sent = new NativeContainerData(menuId, ++this.sequence, kind, data);
        this.activated = false;
        return this.sequence;
    }

    /**
     * The update to send, or null when the screen already shows these values or no native screen
     * of the menu and kind is presented.
     */
    public NativeContainerData updateData(final int menuId, final ContainerUi.Kind kind, final List<Integer> data) {
        if (this.sent == null || this.sent.menuId() != menuId || this.sent.kind() != kind || this.sent.data().equals(data)) {
            return null;
        }
        this.sent = new NativeContainerData(menuId, this.sent.sequence(), kind, data);
        return this.sent;
    }

    /**
     * The sequence of the latest presentation.
     */
    public long sequence() {
        return this.sequence;
    }

    /**
     * Whether the menu and sequence are those of the latest presentation.
     */
    public boolean presented(final int menuId, final long sequence) {
        return this.sent != null && this.sent.menuId() == menuId && this.sent.sequence() == sequence;
    }

    /**
     * The presented screen takes over its action scope (ACTIVATE) or gives it back.
     */
    public void setActivated(final boolean activated) {
        this.activated = activated;
    }

    public boolean activated() {
        return this.activated;
    }

}
