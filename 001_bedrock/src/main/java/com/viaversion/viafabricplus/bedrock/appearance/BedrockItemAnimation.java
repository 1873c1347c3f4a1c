/*
 * Holds the item state of both hands, both as equipped and as rendered, together with a remaining
 * use count in ticks. It turns that state into the values and callable queries that native actor
 * animations read. Item normalizes identifiers to a namespaced form and treats an empty name as no
 * item. The remainingTicks helper maps Java use progress onto the native use duration. Use derives
 * per-tick animation variables. queries() and equipmentQueries() build name-keyed maps that mix
 * constant values with BedrockActorAnimation.Query lambdas, and those lambdas read this record's
 * hands through hand() and remaining().
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.ItemAnimationData;

/// Resolves native item animation state and the actor molang queries derived from it.
public record BedrockItemAnimation(
    Item mainHand,
    Item offHand,
    Item renderedMainHand,
    Item renderedOffHand,
    int remainingTicks
) {

    public record Item(String identifier, int maxUseTicks, boolean charged, ItemAnimationData animation) {
        /**
         * A bare name gets the "minecraft:" namespace, so "stick" becomes "minecraft:stick". An
         * empty identifier stays empty, and that is how an absent item is represented.
         */
        public Item {
            if (!identifier.isEmpty() && identifier.indexOf(':') < 0) {
                identifier = "minecraft:" + identifier;
            }
        }

        public String name() {
            // Everything after the first colon, so "minecraft:bow" gives "bow". With no colon,
            // indexOf returns -1 and the whole string is kept, so the empty identifier gives an
            // empty name.
            return identifier.substring(identifier.indexOf(':') + 1);
        }

        /**
         * Its empty identifier makes name() empty, which every query below treats as no item.
         */
        public static final Item EMPTY = new Item("", 0, false, ItemAnimationData.EMPTY);

        public static Item fromIdentifiers(
            String bedrockIdentifier,
            String javaName,
            final int maxUseTicks,
            final boolean charged,
            final ItemAnimationData animation
        ) {
            // The Bedrock identifier wins and the Java name is the fallback when it is null or
            // empty.
            final String name = bedrockIdentifier != null && !bedrockIdentifier.isEmpty() ? bedrockIdentifier : javaName;
            // A use duration carried by the animation data overrides the supplied maxUseTicks.
            return new Item(name, animation.useDurationTicks() == null ? maxUseTicks : animation.useDurationTicks(), charged, animation);
        }
    }

    /**
     * Ticks already used on the Java side are subtracted from the native maximum. For example,
     * nativeMax 32, javaMax 72000 and javaRemaining 71990 give 10 elapsed ticks and a result of
     * 22. The arithmetic runs in long so that javaMax minus javaRemaining cannot overflow.
     */
    public static int remainingTicks(int nativeMax, int javaMax, int javaRemaining, boolean using) {
        // Not using the item, having nothing left, or having no native duration all give 0.
        if (!using || javaRemaining <= 0 || nativeMax <= 0) {
            return 0;
        }
        // Clamping at zero keeps a javaRemaining larger than javaMax from adding ticks.
        final long elapsed = Math.max(0, (long) javaMax - javaRemaining);
        return (int) Math.max(0, nativeMax - elapsed);
    }

    public enum Action {
        OTHER,
        TRIDENT,
        SPYGLASS,
        GOAT_HORN,
        BRUSH;
    }

    /// Item-use state from which the native animation variables are derived.
    public record Use(Item activeItem, Item mainHand, int remainingTicks, Action mainHandAction) {
        /**
         * The use counts as active only when the active item has a name. Trace with maxUseTicks
         * 32: startupTicks is 8. With remainingTicks 28, elapsed is 4 and intervalTicks is -4, so
         * startup progress is 1 - 4/8 = 0.5. With remainingTicks 20, intervalTicks is 4, so
         * startup progress is 1.0 and interval progress is (4 & 3) * 0.25 = 0. Interval progress
         * cycles through 0, 0.25, 0.5 and 0.75 every four ticks.
         */
        public Map<String, Float> variables() {
            final boolean active = !activeItem.name().isEmpty();
            final int elapsed = activeItem.maxUseTicks() - remainingTicks;
            final int startupTicks = activeItem.maxUseTicks() - 24;
            final int intervalTicks = elapsed - startupTicks;
            // The hand-specific flags need a named main-hand item and ticks still remaining. Each
            // flag then depends on which action the main hand reports.
            final boolean specialized = !mainHand.name().isEmpty() && remainingTicks > 0;
            final boolean brandishing = specialized && mainHandAction == Action.TRIDENT;
            return Map.of(
                "use_item_startup_progress", !active ? 0.0f : intervalTicks > 0 ? 1.0f : 1.0f - -intervalTicks / (float) startupTicks,
                "use_item_interval_progress", !active || intervalTicks <= 0 ? 0.0f : (intervalTicks & 3) * 0.25f,
                "is_brandishing_spear", brandishing ? 1.0f : 0.0f,
                "charge_amount", brandishing ? Math.clamp((mainHand.maxUseTicks() - remainingTicks) / 10.0f, 0.0f, 1.0f) : 0.0f,
                "is_holding_spyglass", specialized && mainHandAction == Action.SPYGLASS ? 1.0f : 0.0f,
                "is_tooting_goat_horn", specialized && mainHandAction == Action.GOAT_HORN ? 1.0f : 0.0f,
                "is_using_brush", specialized && mainHandAction == Action.BRUSH ? 1.0f : 0.0f
            );
        }
    }

    /**
     * Kinetic values default to 0 when the item has none. A missing swing duration defaults to 6
     * ticks, which is 0.3 seconds at 0.05 s per tick. Map.of accepts at most ten pairs, so the
     * eleventh query is added with put, and the result is then frozen with Map.copyOf.
     */
    public Map<String, Object> queries() {
        final ItemAnimationData.KineticWeapon kinetic = mainHand.animation().kineticWeapon();
        final Integer swingTicks = mainHand.animation().swingDurationTicks();
        final Map<String, Object> queries = new HashMap<>(Map.of(
            "kinetic_weapon_delay", kinetic == null ? 0 : kinetic.delay(),
            "kinetic_weapon_damage_duration", kinetic == null ? 0 : kinetic.damageDuration(),
            "kinetic_weapon_knockback_duration", kinetic == null ? 0 : kinetic.knockbackDuration(),
            "kinetic_weapon_dismount_duration", kinetic == null ? 0 : kinetic.dismountDuration(),
            "base_swing_duration", (swingTicks == null ? 6 : swingTicks) * 0.05f,
            "main_hand_item_use_duration", mainHand.name().isEmpty() ? 0 : remainingTicks,
            "main_hand_item_max_duration", mainHand.name().isEmpty() ? 0 : mainHand.maxUseTicks(),
            "item_remaining_use_duration", (BedrockActorAnimation.Query) this::remaining,
            "item_is_charged", (BedrockActorAnimation.Query) arguments -> {
                final Item item = hand(arguments, false);
                return item != null && item.charged();
            },
            "get_equipped_item_name", (BedrockActorAnimation.Query) arguments -> {
                // A second, non-zero numeric argument selects the rendered hands instead of the
                // equipped ones.
                final boolean rendered = arguments.size() == 2 && arguments.get(1) instanceof final Number render && render.floatValue() != 0.0f;
                final Item item = hand(arguments, rendered);
                return item == null ? "" : item.name();
            }
        ));
        queries.put("is_item_equipped", (BedrockActorAnimation.Query) arguments -> {
            // More than one argument is not supported.
            final Item item = arguments.size() > 1 ? null : hand(arguments, false);
            return item != null && !item.name().isEmpty();
        });
        return Map.copyOf(queries);
    }

    /**
     * Map.copyOf snapshots the slot map, so later changes by the caller don't reach these queries.
     */
    public static Map<String, Object> equipmentQueries(final Map<String, Item> equipment) {
        final Map<String, Item> snapshot = Map.copyOf(equipment);
        return Map.of(
            "is_item_name_any", (BedrockActorAnimation.Query) arguments -> {
                // The first argument must be a slot name, and at least one further argument must
                // follow it.
                if (arguments.size() < 2 || !(arguments.getFirst() instanceof final String slot)) {
                    return false;
                }
                final Item item = snapshot.get(slot);
                if (item == null) {
                    return false;
                }
                // An optional numeric render argument at index 1 is skipped when it is zero. The
                // remaining arguments are compared exactly against the full namespaced identifier,
                // so "minecraft:bow" matches but "bow" does not.
                int first = 1;
                // Only a zero render argument is supported.
                if (arguments.get(1) instanceof final Number render) {
                    if (render.floatValue() != 0.0f) {
                        return false;
                    }
                    first++;
                }
                for (final Object name : arguments.subList(first, arguments.size())) {
                    if (item.identifier().equals(name)) {
                        return true;
                    }
                }
                return false;
            },
            "equipped_item_any_tag", (BedrockActorAnimation.Query) arguments -> {
                if (arguments.size() < 2 || !(arguments.getFirst() instanceof final String slot)) {
                    return false;
                }
                final Item item = snapshot.get(slot);
                if (item == null) {
                    return false;
                }
                // Any listed tag the item carries is a match. Arguments that are not strings are
                // ignored.
                for (final Object tag : arguments.subList(1, arguments.size())) {
                    if (tag instanceof final String name && item.animation().tags().contains(name)) {
                        return true;
                    }
                }
                return false;
            }
        );
    }

    /**
     * With no arguments or "main_hand", the main hand is chosen, and "off_hand" chooses the off
     * hand. A finite number is truncated to an index, so 1.7 becomes 1, which is the off hand. Any
     * other value gives null.
     */
    private Item hand(final List<Object> arguments, final boolean rendered) {
        if (arguments.isEmpty() || "main_hand".equals(arguments.getFirst())) {
            return rendered ? renderedMainHand : mainHand;
        }
        if ("off_hand".equals(arguments.getFirst())) {
            return rendered ? renderedOffHand : offHand;
        }
        if (!(arguments.getFirst() instanceof final Number number) || !Float.isFinite(number.floatValue())) {
            return null;
        }
        return switch ((int) number.floatValue()) {
            case 0 -> rendered ? renderedMainHand : mainHand;
            case 1 -> rendered ? renderedOffHand : offHand;
            default -> null;
        };
    }

    /**
     * The accepted argument shapes are none, a hand name, a hand name plus a number, or a lone
     * number. Any other shape returns 0, and an unknown hand name clears the item.
     */
    private float remaining(final List<Object> arguments) {
        if (arguments.size() > 2) return 0;
        Item item = mainHand;
        Number normalization = null;
        if (!arguments.isEmpty()) {
            if (arguments.getFirst() instanceof final String hand) {
                item = switch (hand) {
                    case "main_hand" -> mainHand;
                    case "off_hand" -> offHand;
                    default -> null;
                };
                if (arguments.size() == 2) {
                    if (!(arguments.get(1) instanceof final Number number)) return 0;
                    normalization = number;
                }
            } else if (arguments.getFirst() instanceof final Number number && arguments.size() == 1) {
                normalization = number;
            } else {
                return 0;
            }
        }
        if (item == null || item.name().isEmpty()) {
            return 0;
        }
        if (normalization == null) {
            // Without a normalization, ticks become seconds: 40 ticks give 2.0.
            return remainingTicks * 0.05f;
        }
        if (item.maxUseTicks() < 1) {
            return 0;
        }
        // The remaining fraction is scaled by the normalization. For example, 10 of 40 ticks
        // remaining with a normalization of 1 gives 0.25.
        return normalization.floatValue() * Math.clamp(remainingTicks / (float) item.maxUseTicks(), 0.0f, 1.0f);
    }
}
