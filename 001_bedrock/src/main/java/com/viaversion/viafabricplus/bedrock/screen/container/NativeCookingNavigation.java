package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/**
 * Stepping through the cooking recipe book's tabs (0 all, 1 food, 2 items, 3 blocks) with the tab buttons. The right panel tab
 * buttons have nothing to step on a cooking screen and are taken without effect.
 */
final class NativeCookingNavigation {
    static final Set<String> TARGETS = Set.of("button.left_panel_tab_increment", "button.left_panel_tab_decrement");
    static final Set<String> UNREGISTERED_TARGETS = Set.of("button.right_panel_tab_increment", "button.right_panel_tab_decrement");
    private static final int TABS = 4;

    private NativeCookingNavigation() {
    }

    /** A node that carries tab mappings although it is no button or toggle. */
    static boolean host(NativeUiScene.Node node) {
        return mapped(node);
    }

    static boolean mapped(NativeUiScene.Node node) {
        if (!node.has("button_mappings")) return false;
        return NativeUiInput.parse(node.properties()).mappings().stream().anyMatch(mapping -> supports(mapping.target()));
    }

    static boolean supports(int target) {
        return TARGETS.stream().anyMatch(name -> NativeUiInput.symbol(name) == target);
    }

    static boolean unregistered(int target) {
        return UNREGISTERED_TARGETS.stream().anyMatch(name -> NativeUiInput.symbol(name) == target);
    }

    /**
     * On the press of a tab button the tab moves one step, wrapping from 3 to 0 and back; any
     * other event keeps the options. refresh tells whether the shown tab changed.
     */
    static Transition transition(FurnaceOptions options, CookingUi.Book book, NativeUiInput.ButtonEvent event) {
        if (!event.transition() || !event.pressed() || !supports(event.target())) return new Transition(options, false);
        final int step = event.target() == NativeUiInput.symbol("button.left_panel_tab_increment") ? 1 : -1;
        final int tab = Math.floorMod(options.leftTab() + step, TABS);
        return new Transition(new FurnaceOptions(options.furnaceType(), tab, options.filtering(), options.layout()), tab != book.tab());
    }

    record Transition(FurnaceOptions options, boolean refresh) {
    }
}
