package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

/**
 * The client's settings that the translation uses: its view distance in chunks.
 */
public record ClientSettingsStorage(int viewDistance) implements StorableObject {
}
