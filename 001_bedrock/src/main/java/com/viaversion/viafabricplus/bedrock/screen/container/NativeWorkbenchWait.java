/*
 * Hides until limit time units have passed since it first saw the current menu. Passing a
 * different instance, compared by identity, restarts the timer.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

final class NativeWorkbenchWait<M> {
    private final long limit;
    private M menu;
    private long start;

    NativeWorkbenchWait(long limit) {
        this.limit = limit;
    }

    boolean hides(M menu, long now) {
        if (this.menu != menu) {
            this.menu = menu;
            start = now;
        }
        return now - start < limit;
    }
}
