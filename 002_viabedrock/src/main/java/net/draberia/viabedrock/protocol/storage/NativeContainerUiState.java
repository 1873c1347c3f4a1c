package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.List;

import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * The live values last sent to the client's native container screen. Every change gets the next
 * sequence number, so the client can drop stale updates.
 */
public class NativeContainerUiState implements StorableObject {

    private NativeContainerData sent;
    private long sequence;

    /**
     * The update to send, or null when the screen already shows these values.
     */
    public NativeContainerData updateData(final int menuId, final ContainerUi.Kind kind, final List<Integer> data) {
        if (this.sent != null && this.sent.menuId() == menuId && this.sent.kind() == kind && this.sent.data().equals(data)) {
            return null;
        }
        this.sent = new NativeContainerData(menuId, ++this.sequence, kind, List.copyOf(data));
        return this.sent;
    }

}
