/*
 * Tracks the cooking requests a presentation has sent and matches their answers. Recipe actions,
 * bundles, source picks, holds and queries each keep one pending number, zero when none, and a
 * send time. The numbers come from one shared counter, so no two requests of the presentation
 * share a number. Each sender builds its request from the current message's menu id, sequence and
 * update sequence and hands it to a consumer. The result overloads clear a pending number only
 * when menu, sequence and number all match. After retire(), every send and result returns false.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingBundleResult;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingQuery;
import net.draberia.viabedrock.api.model.NativeCookingQueryResult;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.NativeCookingSourceResult;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

/**
 * The requests a cooking presentation has in flight. Every request gets a new number and is
 * answered by a result of the same menu, sequence and number; until then no other request of the
 * same kind starts. A recipe press runs from phase 0 to phase 2 under one number. An answer that
 * takes 10 seconds or more expires the presentation.
 */
final class NativeCookingActions {
    /**
     * This is ten seconds counted in nanoseconds, so the clock must report nanoseconds, such as
     * System.nanoTime. A millisecond clock would take about 115 days to expire anything.
     */
    private static final long TIMEOUT = 10_000_000_000L;
    private final LongSupplier clock;
    private NativeCookingMessage message;
    /**
     * Maps a recipe to the buttons allowed for it. It is empty until presented runs, so every
     * phase 0 press is refused before the first frame.
     */
    private Map<Integer, Set<String>> scope = Map.of();
    /**
     * request is the shared counter; each *At field holds the clock reading taken when that kind
     * of request was sent.
     */
    private long request, sentAt, bundleAt, sourceAt, holdAt, queryAt;
    /**
     * These are the pending numbers, one per kind. Zero means none pending, which works because
     * next() never returns zero.
     */
    private long action, bundle, source, hold, query;
    private Press press;
    /**
     * Keeps the hold's number after its answer zeroes hold, so later UPDATE, RELEASE and CANCEL
     * still carry it.
     */
    private long holdRequest;
    private boolean retired, holding, holdRejected, sourceDrawing, sourceAdmitted;

    NativeCookingActions(NativeCookingMessage message, LongSupplier clock) {
        this.message = message;
        this.clock = clock;
    }

    /**
     * Pending numbers survive the swap. answers compares against the new message, so an answer
     * tagged with the old menu or sequence no longer matches.
     */
    void update(NativeCookingMessage message) {
        this.message = message;
    }

    /** Recipe actions are checked against the scope of the frame last shown for the current message. */
    void presented(NativeCookingMessage message, CookingUi.RecipeActionScope scope) {
        // The identity check drops a scope built for a message that update() has since replaced.
        if (message == this.message) this.scope = scope.actions();
    }

    /**
     * Phase 0 needs idle and an allowed button, then sets both action and press to one new number.
     * Later phases reuse that number. Example: with scope {5: {m.button()}}, sends of (5, m, 0),
     * (5, m, 1) and (5, m, 2) carry the same number; a phase 1 for recipe 6 is refused.
     */
    boolean send(int recipe, NativeCookingAction.Mode mode, int controllerMode, int phase, Consumer<NativeCookingAction> sender) {
        if (retired) return false;
        if (phase == 0) {
            // idle also requires no pending bundle, source, hold or query, not just the absence of
            // a running press.
            if (!idle() || !scope.getOrDefault(recipe, Set.of()).contains(mode.button())) return false;
            press = new Press(recipe, mode, controllerMode, next());
            action = press.request;
        } else if (press == null || press.recipe != recipe || press.mode != mode) return false;
        final Press current = press;
        // press is cleared before sending, so current still supplies the number for the final
        // phase.
        if (phase == 2) press = null;
        sender.accept(new NativeCookingAction(message.menuId(), message.sequence(), message.updateSequence(), current.request,
            recipe, mode, controllerMode, phase));
        // Only phase 0 sets a pending number and a send time; phases 1 and 2 expect no answer of
        // their own.
        if (phase == 0) sentAt = clock.getAsLong();
        return true;
    }

    /** Ends a running recipe press; false when none runs. */
    boolean reset(Consumer<NativeCookingAction> sender) {
        return press != null && send(press.recipe, press.mode, press.controllerMode, 2, sender);
    }

    boolean idle() {
        // Also false once retired.
        return !retired && press == null && action == 0 && bundle == 0 && source == 0 && hold == 0 && query == 0 && !holding;
    }

    boolean expired() {
        final long now = clock.getAsLong();
        // && binds tighter than ||, so each kind is checked on its own and a kind with number 0 is
        // skipped. Example: an action sent at 0, checked at 10_000_000_000, expires.
        return retired || action != 0 && now - sentAt >= TIMEOUT || bundle != 0 && now - bundleAt >= TIMEOUT
            || source != 0 && now - sourceAt >= TIMEOUT || hold != 0 && now - holdAt >= TIMEOUT
            || query != 0 && now - queryAt >= TIMEOUT;
    }

    /**
     * Pending numbers are left as they are, but answers refuses every result once retired.
     */
    void retire() {
        retired = true;
        press = null;
        holding = false;
        sourceDrawing = false;
    }

    boolean cancel(Consumer<NativeCookingAction> sender) {
        return cancel(sender, null, null);
    }

    boolean cancel(Consumer<NativeCookingAction> sender, Consumer<NativeCookingHoldAction> heldSender) {
        return cancel(sender, heldSender, null);
    }

    /** Ends the press and the hold that run; a source pick has nothing to cancel and only stops drawing. */
    boolean cancel(Consumer<NativeCookingAction> sender, Consumer<NativeCookingHoldAction> heldSender,
                   Consumer<NativeCookingSourceAction> sourceSender) {
        boolean sent = reset(sender);
        // The cancel passes slot -1 and quantity 0. hold sends them as given, and CANCEL clears
        // holding.
        if (holding && heldSender != null) sent |= hold(-1, NativeCookingHoldAction.Phase.CANCEL, 0, heldSender);
        // A pending source number stays set until its answer arrives.
        sourceDrawing = false;
        return sent;
    }

    boolean bundlePending() {
        return bundle != 0;
    }

    boolean bundle(String collection, int index, NativeBundleAction.Kind kind, int tooltipMode, int selectedCell,
                   Consumer<NativeCookingBundleAction> sender) {
        // Refused while a press runs, but allowed alongside a pending source, hold or query.
        if (retired || bundle != 0 || press != null) return false;
        bundle = next();
        sender.accept(new NativeCookingBundleAction(message.menuId(), message.sequence(), message.updateSequence(), bundle,
            collection, index, kind, tooltipMode, selectedCell));
        bundleAt = clock.getAsLong();
        return true;
    }

    boolean source(int sourceSlot, int destinationSlot, int quantity, NativeCookingSourceAction.Kind kind,
                   Consumer<NativeCookingSourceAction> sender) {
        if (retired || source != 0 || press != null) return false;
        source = next();
        sourceDrawing = true;
        // Admission is reset to false until the answer for this number arrives.
        sourceAdmitted = false;
        sender.accept(new NativeCookingSourceAction(message.menuId(), message.sequence(), message.updateSequence(), source,
            sourceSlot, destinationSlot, quantity, kind));
        sourceAt = clock.getAsLong();
        return true;
    }

    boolean sourcePending() {
        return source != 0;
    }

    boolean sourceDrawing() {
        return sourceDrawing;
    }

    boolean sourceAdmitted() {
        return sourceAdmitted;
    }

    void finishSourceDrawing() {
        sourceDrawing = false;
    }

    /**
     * START opens a hold under a new number, UPDATE reports its quantity, RELEASE and CANCEL end
     * it. The slot of a started hold is kept, so later phases may pass any slot.
     */
    boolean hold(int slot, NativeCookingHoldAction.Phase phase, int quantity, Consumer<NativeCookingHoldAction> sender) {
        if (retired) return false;
        if (phase == NativeCookingHoldAction.Phase.START) {
            // Refused while a hold is open, while its START answer is pending, or while a press
            // runs.
            if (holding || hold != 0 || press != null) return false;
            holding = true;
            holdRejected = false;
            holdRequest = hold = next();
        } else if (!holding) return false;
        else if (phase != NativeCookingHoldAction.Phase.UPDATE) holding = false;
        sender.accept(new NativeCookingHoldAction(message.menuId(), message.sequence(), message.updateSequence(), holdRequest,
            slot, phase, quantity));
        if (phase == NativeCookingHoldAction.Phase.START) holdAt = clock.getAsLong();
        return true;
    }

    boolean holding() {
        return holding;
    }

    boolean holdPending() {
        return hold != 0;
    }

    boolean holdRejected() {
        return holdRejected;
    }

    boolean queryPending() {
        return query != 0;
    }

    boolean query(String text, Consumer<NativeCookingQuery> sender) {
        // Unlike the other kinds, a query is allowed while a press runs.
        if (retired || query != 0) return false;
        query = next();
        sender.accept(new NativeCookingQuery(message.menuId(), message.sequence(), message.updateSequence(), query, text));
        queryAt = clock.getAsLong();
        return true;
    }

    boolean result(NativeCookingActionResult result) {
        // The pending action is cleared whether the answer accepts or refuses.
        if (!answers(result.menuId(), result.sequence(), result.request(), action)) return false;
        action = 0;
        // A refused press ends here; its release is not sent.
        if (!result.accepted() && press != null && press.request == result.request()) press = null;
        return true;
    }

    boolean result(NativeCookingBundleResult result) {
        if (!answers(result.menuId(), result.sequence(), result.request(), bundle)) return false;
        bundle = 0;
        return true;
    }

    boolean result(NativeCookingHoldResult result) {
        if (!answers(result.menuId(), result.sequence(), result.request(), hold)) return false;
        hold = 0;
        if (!result.accepted()) {
            // A refused START ends the hold at once. holdRejected then stays true until the next
            // START.
            holding = false;
            holdRejected = true;
        }
        return true;
    }

    boolean result(NativeCookingQueryResult result) {
        if (!answers(result.menuId(), result.sequence(), result.request(), query)) return false;
        query = 0;
        return true;
    }

    boolean result(NativeCookingSourceResult result) {
        if (!answers(result.menuId(), result.sequence(), result.request(), source)) return false;
        source = 0;
        sourceAdmitted = result.accepted();
        if (!result.accepted()) sourceDrawing = false;
        return true;
    }

    private boolean answers(int menuId, long sequence, long request, long pending) {
        // Only the menu id and sequence are compared; the update sequence sent with each request
        // is not checked.
        return !retired && pending != 0 && request == pending && menuId == message.menuId() && sequence == message.sequence();
    }

    private long next() {
        // Pre-increment, so the first number is 1 and zero stays free to mean none pending.
        return ++request;
    }

    private record Press(int recipe, NativeCookingAction.Mode mode, int controllerMode, long request) {
    }
}
