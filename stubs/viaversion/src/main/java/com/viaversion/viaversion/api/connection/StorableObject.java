// Working replacement of the packet library's StorableObject: anything kept on a connection by its class.
package com.viaversion.viaversion.api.connection;

public interface StorableObject {

    /** Called when the object is removed from its connection or the connection's storages are cleared. */
    default void onRemove() {
    }
}
