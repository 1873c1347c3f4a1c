// Working replacement of the packet library's StoredObject: a storage that knows its connection.
package com.viaversion.viaversion.api.connection;

public abstract class StoredObject implements StorableObject {

    private final UserConnection user;

    protected StoredObject(final UserConnection user) {
        this.user = user;
    }

    public UserConnection user() {
        return this.user;
    }
}
