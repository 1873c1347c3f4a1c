// Working replacement of the packet library's Via: the process-wide manager.
package com.viaversion.viaversion.api;

public final class Via {

    private static final ViaManager MANAGER = new ViaManager();

    private Via() {
    }

    public static ViaManager getManager() {
        return MANAGER;
    }
}
