package com.viaversion.viafabricplus.bedrock.screen.container;

/**
 * The menu message a native screen follows: its owner, menu and sequence. Sequences only rise
 * within a session; close() stops following without forgetting the sequence, clear() forgets all.
 */
final class NativeContainerSession<C, M> {
    private C owner;
    private M menu;
    private int menuId = -1;
    private long sequence;
    private boolean open;

    boolean accept(C owner, M menu, int currentMenuId, int messageMenuId, long sequence) {
        if (owner == null || menu == null || currentMenuId != messageMenuId || sequence <= this.sequence) return false;
        this.owner = owner;
        this.menu = menu;
        this.menuId = messageMenuId;
        this.sequence = sequence;
        open = true;
        return true;
    }

    long sequence() {
        return sequence;
    }

    boolean current(C owner, M menu, int menuId) {
        return open && owner != null && this.owner == owner && this.menu == menu && this.menuId == menuId;
    }

    void close() {
        open = false;
    }

    void clear() {
        owner = null;
        menu = null;
        menuId = -1;
        sequence = 0L;
        open = false;
    }
}
