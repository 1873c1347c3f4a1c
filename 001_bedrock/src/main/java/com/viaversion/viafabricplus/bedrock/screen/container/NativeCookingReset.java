package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;

/**
 * The cooking screen's reset button (button.container_reset_held): pressing it empties the source
 * selection, releasing it completes whatever gesture is running.
 */
final class NativeCookingReset {
    private static final int TARGET = NativeUiInput.symbol("button.container_reset_held");

    private NativeCookingReset() {
    }

    static boolean target(int target) {
        return target == TARGET;
    }

    /** Only the changes of the reset button count; repeats and other buttons give NONE. */
    static Edge edge(NativeUiInput.ButtonEvent event) {
        if (event == null || event.target() != TARGET || !event.transition()) return Edge.NONE;
        return event.pressed() ? Edge.EMPTY_SOURCE : Edge.COMPLETE;
    }

    enum Edge { NONE, EMPTY_SOURCE, COMPLETE }
}
