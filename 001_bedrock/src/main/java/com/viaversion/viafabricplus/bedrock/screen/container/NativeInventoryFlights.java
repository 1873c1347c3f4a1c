package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Items that fly from the slot that lost them to the slot that gained them, as after a quick move.
 * Times are in the screen clock's nanoseconds.
 */
final class NativeInventoryFlights {
    private static final long DURATION = 150_000_000L;
    private final List<Flight> flights = new ArrayList<>();

    /**
     * Pairs each slot whose stack shrank with a slot of the same item that grew, in slot order.
     * Slots without an anchor start or end no flight.
     */
    void update(List<ItemStack> previous, List<ItemStack> current, Map<Integer, Anchor> anchors, long now) {
        if (previous.size() != current.size()) return;
        final List<Integer> lost = new ArrayList<>(), gained = new ArrayList<>();
        for (int i = 0; i < current.size(); i++) {
            final ItemStack before = previous.get(i), after = current.get(i);
            if (!before.isEmpty() && (after.isEmpty() || ItemStack.isSameItemSameComponents(before, after) && after.getCount() < before.getCount())) lost.add(i);
            else if (!after.isEmpty() && (before.isEmpty() || ItemStack.isSameItemSameComponents(before, after) && after.getCount() > before.getCount())) gained.add(i);
        }
        for (int from : lost) {
            final ItemStack moved = previous.get(from);
            for (Iterator<Integer> it = gained.iterator(); it.hasNext(); ) {
                final int to = it.next();
                if (!ItemStack.isSameItemSameComponents(moved, current.get(to))) continue;
                it.remove();
                final Anchor start = anchors.get(from), end = anchors.get(to);
                if (start != null && end != null) flights.add(new Flight(current.get(to).copyWithCount(1), start, end, now));
                break;
            }
        }
    }

    /** The flights still in the air at now; finished ones are dropped. */
    List<Frame> frames(long now) {
        final List<Frame> frames = new ArrayList<>();
        flights.removeIf(flight -> now - flight.start >= DURATION);
        for (Flight flight : flights) {
            final float t = Math.max(0.0F, (float) (now - flight.start) / DURATION);
            frames.add(new Frame(lerp(t, flight.from.x(), flight.to.x()), lerp(t, flight.from.y(), flight.to.y()),
                lerp(t, flight.from.scale(), flight.to.scale()), flight.stack));
        }
        return frames;
    }

    private static float lerp(float t, float from, float to) {
        return from + (to - from) * t;
    }

    /** Where a slot's item is drawn and at what scale. */
    record Anchor(float x, float y, float scale) {
    }

    record Frame(float x, float y, float scale, ItemStack stack) {
    }

    private record Flight(ItemStack stack, Anchor from, Anchor to, long start) {
    }
}
