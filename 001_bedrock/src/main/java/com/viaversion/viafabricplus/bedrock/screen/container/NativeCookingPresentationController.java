/*
 * Decides which cooking presentation, if any, belongs to the current owner and menu. A
 * NativeContainerSession checks owner, menu and menu id, and current returns the presentation only
 * when that check passes. accept treats a message with the session's own sequence as an in-place
 * update and one with a higher sequence as a new presentation; it retires presentations on
 * capability loss, expiry, menu change, failure or clear. Search text typed per menu family is
 * kept in queries and put back into every new or updated presentation until begin with another
 * owner or clear.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

final class NativeCookingPresentationController<C, M> {
    private final NativeContainerSession<C, M> session = new NativeContainerSession<>();
    private final LongSupplier clock;
    private C owner;
    private NativeCookingPresentation presentation;
    private boolean capabilityAvailable;
    private final Map<CookingUi.Family, String> queries = new EnumMap<>(CookingUi.Family.class);

    NativeCookingPresentationController() {
        this(System::nanoTime);
    }

    NativeCookingPresentationController(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Calling again with the same owner keeps everything; a new owner retires the presentation and
     * forgets the saved queries and the capability.
     */
    void begin(C owner) {
        if (owner == null) throw new IllegalArgumentException("Cooking play session is required");
        if (this.owner == owner) return;
        retirePresentation();
        session.clear();
        this.owner = owner;
        queries.clear();
        capabilityAvailable = false;
    }

    boolean accept(C owner, M menu, int currentMenuId, NativeCookingMessage message, Function<Item, ItemStack> decode) {
        if (owner == null || this.owner != owner || menu == null || currentMenuId != message.menuId()) return false;
        // An update needs a current presentation whose session sequence equals the message's;
        // anything else must carry a strictly higher sequence to be a new presentation.
        final boolean update = current(owner, menu, currentMenuId) != null && session.sequence() == message.sequence();
        if (update) {
            final NativeCookingMessage previous = presentation.message();
            if (message.updateSequence() <= previous.updateSequence()
                || message.view().family() != presentation.view().family()) return false;
        } else if (message.sequence() <= session.sequence()) return false;
        try {
            final Map<Integer, ItemStack> items = new HashMap<>();
            // Items are decoded from copies, so decoding cannot alter the message's own items.
            message.recipeItems().forEach((id, item) -> items.put(id, decode.apply(item.copy())));
            if (update) {
                if (!presentation.update(message, items)) return false;
                restoreQuery(presentation);
                return true;
            }
            // The new presentation is built before the session accepts its sequence, so a message
            // that throws while building never moves the session on its own.
            final NativeCookingPresentation next = new NativeCookingPresentation(message, items, clock);
            restoreQuery(next);
            if (!session.accept(owner, menu, currentMenuId, message.menuId(), message.sequence())) return false;
            if (presentation != null) presentation.retire();
            presentation = next;
            return true;
        } catch (RuntimeException unsupported) {
            if (update
                || session.accept(owner, menu, currentMenuId, message.menuId(), message.sequence())) retirePresentation();
            throw unsupported;
        }
    }

    private void restoreQuery(NativeCookingPresentation presentation) {
        final var retained = queries.get(presentation.view().family());
        if (retained != null) presentation.restoreQuery(retained);
    }

    boolean query(C owner, M menu, int menuId, String text) {
        final var current = current(owner, menu, menuId);
        if (current == null || !current.query(text)) return false;
        queries.put(current.view().family(), text);
        return true;
    }

    boolean progress(C owner, M menu, int menuId, NativeCookingProgress progress) {
        final var current = current(owner, menu, menuId);
        return current != null && current.update(progress);
    }

    NativeCookingPresentation current(C owner, M menu, int menuId) {
        return this.owner == owner && session.current(owner, menu, menuId) ? presentation : null;
    }

    boolean action(C owner, M menu, int menuId, int recipe, NativeCookingAction.Mode mode,
                   int controllerMode, int phase, Consumer<NativeCookingAction> sender) {
        final var current = current(owner, menu, menuId);
        return current != null && current.action(recipe, mode, controllerMode, phase, sender);
    }

    boolean result(C owner, M menu, int menuId, NativeCookingActionResult result) {
        final var current = current(owner, menu, menuId);
        return current != null && current.result(result);
    }

    void retire(C owner, M menu, int menuId) {
        if (current(owner, menu, menuId) != null) retirePresentation();
    }

    void capability(C owner, boolean available) {
        if (this.owner != owner) return;
        // Only a drop from available to unavailable retires the presentation; turning it on
        // retires nothing.
        if (capabilityAvailable && !available) retirePresentation();
        capabilityAvailable = available;
    }

    void tick(C owner, M menu, int menuId) {
        if (this.owner != owner) return;
        // Each tick drops the presentation once it no longer matches the given menu or its actions
        // have expired.
        if (current(owner, menu, menuId) == null || presentation.expired()) retirePresentation();
    }

    void clear(C owner) {
        if (this.owner != owner) return;
        retirePresentation();
        session.clear();
        this.owner = null;
        queries.clear();
        capabilityAvailable = false;
    }

    private void retirePresentation() {
        if (presentation != null) presentation.retire();
        presentation = null;
        session.close();
    }
}
