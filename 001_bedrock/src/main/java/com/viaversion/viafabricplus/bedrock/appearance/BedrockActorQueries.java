/*
 * Builds the Molang query values a Bedrock-style actor animation reads, taking them from the
 * client entity and, when present, a native snapshot of the actor's state. sample merges the
 * cached native-state queries, per-actor counters, basic entity flags, equipment and vehicle
 * queries and, for some actors, client posture, then passes the map and the SAMPLED_ONLY names to
 * BedrockQueryLayer.owning. actorMotion builds a separate map of interpolated angles and
 * mob-specific animation values for one render frame. Queries that take Molang arguments are
 * BedrockActorAnimation.Query lambdas that close over values captured while sampling. Per-actor
 * state is kept in static concurrent maps keyed by UUID, and in a weak-keyed cache keyed by
 * snapshot instance.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.collect.MapMaker;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.equine.Mule;
import net.minecraft.world.entity.animal.equine.SkeletonHorse;
import net.minecraft.world.entity.animal.equine.ZombieHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorIntegerQueries;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public final class BedrockActorQueries {
    private BedrockActorQueries() {
    }

    /**
     * Union of the native integer query names, the flag query names and three extra names; it is
     * handed to BedrockQueryLayer.owning together with every sampled map.
     */
    private static final Set<String> SAMPLED_ONLY = sampledOnly();

    private static Set<String> sampledOnly() {
        // Collected into a mutable set from three sources, then frozen into an immutable set for
        // the shared static field.
        Set<String> names = new HashSet<>(NativeActorIntegerQueries.names());
        names.addAll(NativeActorFlagQueries.FLAGS.keySet());
        names.addAll(List.of("has_target", "has_head_gear", "is_riding_any_entity_of_type"));
        return Set.copyOf(names);
    }

    public static Map<String, Object> sample(Entity actor, NativeActorMessage.Snapshot state, Map<String, ?> rendered) {
        Map<String, Object> queries = HashMap.newHashMap(64);
        queries.putAll(nativeState(state));
        queries.put("is_emoting", isEmoting(actor.getUUID(), state));
        queries.putAll(actorState(actor, state));
        queries.put("is_alive", actor.isAlive());
        queries.put("is_on_ground", actor.onGround());
        queries.put("is_in_water", actor.isInWater());
        queries.put("ground_speed", groundSpeed(positionDelta(actor)));
        queries.put("is_riding", actor.isPassenger());
        queries.putAll(equipmentAndVehicle(actor));
        // Client posture is used only for the local player or actors without native state.
        if (actor instanceof LivingEntity living && (state == null || state.localPlayer())) {
            queries.put("is_sneaking", living.isShiftKeyDown());
            queries.put("is_swimming", living.isSwimming());
            queries.put("is_gliding", living.isFallFlying());
            queries.put("is_sleeping", living.isSleeping());
            queries.put("is_using_item", living.isUsingItem());
        } else if (state == null) {
            queries.put("is_sneaking", actor.isShiftKeyDown());
            queries.put("is_swimming", actor.isSwimming());
        }
        return BedrockQueryLayer.owning(rendered, SAMPLED_ONLY, queries);
    }

    /**
     * partial is the render-frame fraction used to interpolate between each previous-tick value
     * (the O fields) and the current value.
     */
    public static Map<String, Object> actorMotion(Entity actor, float partial) {
        Map<String, Object> queries = HashMap.newHashMap(48);
        queries.put("has_rider", actor.isVehicle());
        if (actor.level() != null)
            queries.put("time_of_day", (actor.level().getOverworldClockTime() + 6000L) % 24000L / 24000.0f);
        // Body rotation change per tick times 20 ticks per second gives degrees per second; a 3°
        // turn gives 60. wrapDegrees stops a step across ±180 from reading as roughly 360.
        queries.put("yaw_speed", actor instanceof LivingEntity living
            ? Mth.wrapDegrees(living.yBodyRot - living.yBodyRotO) * 20.0f : 0.0f);
        queries.put("swelling_dir", actor instanceof Creeper creeper ? (float) creeper.getSwellDir() : 0.0f);
        queries.put("unhappy_counter", 0.0f);
        // Players get no entry for these two keys here; other actors get a fixed cape flap and
        // never jump.
        if (!(actor instanceof Player)) {
            queries.put("cape_flap_amount", 1.0f / 21.0f);
            queries.put("is_jumping", false);
        }
        // kineticHitTicks yields -1 when no hit has been recorded, so the query is -1 for
        // non-players, players without a hit, and actors with no level.
        queries.put("ticks_since_last_kinetic_weapon_hit", actor instanceof Player player && actor.level() != null
            ? kineticHitTicks(player.lastKineticHitFeedbackTime, actor.level().getGameTime())
            : -1.0f);
        queries.put("vertical_speed", (float) positionDelta(actor).y * 20.0f);
        float pitch = Mth.rotLerp(partial, actor.xRotO, actor.getXRot());
        // Non-guardians get a zero-filled pair, so both eye rotations read 0.
        float[] eye = actor instanceof Guardian guardian ? guardianEye(guardian, partial) : new float[2];
        queries.put("eye_target_x_rotation", eye[0]);
        queries.put("eye_target_y_rotation", eye[1]);
        queries.put("is_carrying_block", actor instanceof Enderman enderman
            && enderman.getCarriedBlock() != null && !enderman.getCarriedBlock().isAir());
        if (actor instanceof LivingEntity living) {
            // nativeHealth rounds up, so 7.2 health reads as 8. equipment_count counts the
            // non-empty stacks across the seven EQUIPMENT_COUNT_SLOTS, hands included.
            queries.put("health", nativeHealth(living.getHealth()));
            int equipped = 0;
            for (EquipmentSlot slot : EQUIPMENT_COUNT_SLOTS) {
                ItemStack item = living.getItemBySlot(slot);
                if (item != null && !item.isEmpty())
                    equipped++;
            }
            queries.put("equipment_count", (float) equipped);
        }
        // The surface particle queries always answer zero here.
        queries.put("surface_particle_texture_coordinate", BedrockMolangUv.ZERO);
        queries.put("surface_particle_texture_size", BedrockMolangUv.ZERO);
        queries.put("surface_particle_color", BedrockMolangColor.ZERO);
        queries.put("body_x_rotation", pitch);
        if (actor.level() != null)
            queries.put("time_stamp", (float) actor.level().getGameTime());
        queries.put("is_levitating", actor instanceof LivingEntity livingLevitating
            && livingLevitating.hasEffect(MobEffects.LEVITATION));
        queries.put("current_squish_value", actor instanceof AbstractCubeMob squishing
            ? squishing.squish : 0.0f);
        queries.put("previous_squish_value", actor instanceof AbstractCubeMob previousSquishing
            ? previousSquishing.oSquish : 0.0f);
        queries.put("wing_flap_position", actor instanceof Parrot parrot ? parrot.flap : 0.0f);
        queries.put("wing_flap_speed", actor instanceof Parrot parrotSpeed ? parrotSpeed.flapSpeed : 0.0f);
        // The polar bear standing scale is squared, so a half-raised bear (0.5) reads 0.25.
        float standing = actor instanceof PolarBear bear ? bear.getStandingAnimationScale(partial) : 0.0f;
        queries.put("standing_scale", standing * standing);
        // Horses report isEating, sheep report a running eat animation, and every other actor
        // reports false.
        queries.put("is_grazing", actor instanceof AbstractHorse horse ? horse.isEating()
            : actor instanceof Sheep sheep && sheep.eatAnimationTick > 0);
        queries.put("head_roll_angle", actor instanceof Wolf wolf
            ? wolf.getHeadRollAngle(partial) : 0.0f);
        queries.put("is_shaking_wetness", actor instanceof Wolf wetWolf && wetWolf.isShaking);
        queries.put("shake_angle", actor instanceof Wolf shakeWolf ? shakeWolf.shakeAnim : 0.0f);

        // Head index 0 reads the actor's own head; indices 1 and 2 read the
        // wither's side heads.
        float yaw = Mth.rotLerp(partial, actor.yRotO, actor.getYRot());
        boolean wither = actor instanceof WitherBoss;
        // The head rotation arrays are cloned so the lambdas below keep this frame's values even
        // if the entity updates its arrays later.
        float[] witherPitch = wither ? ((WitherBoss) actor).getHeadXRots().clone() : new float[2];
        float[] witherYaw = wither ? ((WitherBoss) actor).getHeadYRots().clone() : new float[2];
        // Index 0 gives the interpolated pitch. On a wither, index 1 or 2 reads witherPitch[index
        // - 1], so head_x_rotation(2) reads witherPitch[1]. Any other index, including -1 from bad
        // arguments, gives 0.
        queries.put("head_x_rotation", (BedrockActorAnimation.Query) args -> headIndex(args) == 0 ? pitch
            : wither && (headIndex(args) == 1 || headIndex(args) == 2) ? witherPitch[headIndex(args) - 1] : 0.0f);
        if (equine(actor) && actor instanceof LivingEntity equineLiving) {
            // Head yaw relative to body yaw, with both angles interpolated and the difference
            // wrapped into -180..180.
            float relative = Mth.wrapDegrees(Mth.rotLerp(partial,
                equineLiving.yHeadRotO, equineLiving.yHeadRot)
                - Mth.rotLerp(partial, equineLiving.yBodyRotO, equineLiving.yBodyRot));
            // The single argument is a limit whose sign is ignored: a relative yaw of 50 with a
            // limit of 30 or -30 gives 30. Without exactly one numeric argument the query gives 0.
            queries.put("head_y_rotation", (BedrockActorAnimation.Query) args -> args.size() == 1
                && args.getFirst() instanceof Number limit
                ? Math.clamp(relative, -Math.abs(limit.floatValue()), Math.abs(limit.floatValue())) : 0.0f);
        } else {
            // Non-equines answer with the absolute interpolated yaw for head 0 and the wither
            // side-head yaws for heads 1 and 2, matching the pitch query above.
            queries.put("head_y_rotation", (BedrockActorAnimation.Query) args -> headIndex(args) == 0 ? yaw
                : wither && (headIndex(args) == 1 || headIndex(args) == 2) ? witherYaw[headIndex(args) - 1] : 0.0f);
        }
        return queries;
    }

    private static int headIndex(List<Object> args) {
        // A fractional index is truncated, so 1.7 selects head 1. The wrong argument count or a
        // non-number gives -1, which no head matches.
        return args.size() == 1 && args.getFirst() instanceof Number index ? (int) index.floatValue() : -1;
    }

    public static boolean equine(Entity actor) {
        // Llamas are not included; their body slot is handled through llamaDecorIndex instead.
        return actor instanceof Horse || actor instanceof Donkey || actor instanceof Mule
            || actor instanceof SkeletonHorse || actor instanceof ZombieHorse;
    }

    /**
     * Gives 0 for no stack, 1 to 6 for the listed horse armours, and -1 for any other item.
     * nativeBodyEquipment and armor_texture_slot both depend on this encoding.
     */
    public static int equineArmorIndex(ItemStack body) {
        if (body == null || body.isEmpty())
            return 0;
        if (body.is(Items.LEATHER_HORSE_ARMOR))
            return 1;
        if (body.is(Items.IRON_HORSE_ARMOR))
            return 2;
        if (body.is(Items.GOLDEN_HORSE_ARMOR))
            return 3;
        if (body.is(Items.DIAMOND_HORSE_ARMOR))
            return 4;
        if (body.is(Items.COPPER_HORSE_ARMOR))
            return 5;
        if (body.is(Items.NETHERITE_HORSE_ARMOR))
            return 6;
        return -1;
    }

    /// Body equipment the native model draws itself: horse armour on equines
    /// and carpet on llamas.
    public static boolean nativeBodyEquipment(Entity actor, ItemStack body) {
        if (body == null || body.isEmpty())
            return false;
        if (equine(actor))
            return equineArmorIndex(body) >= 1;
        // Returns true for a llama only when the stack is one of the dyed carpets, which
        // llamaDecorIndex reports as a value of 1 or more.
        return actor instanceof Llama && llamaDecorIndex(body) > 0;
    }

    /**
     * The order of this array sets the slot numbers that the armour queries accept: 0 head, 1
     * chest, 2 legs, 3 feet, 4 body.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
        EquipmentSlot.FEET, EquipmentSlot.BODY,
    };

    /**
     * Cached because Enum.values() allocates a new array on every call.
     */
    private static final DyeColor[] DYE_COLORS = DyeColor.values();

    /**
     * Returns the carpet's dye id plus one, so white carpet (id 0) gives 1. Returns 0 when there
     * is no stack and -1 for a non-carpet item.
     */
    public static int llamaDecorIndex(ItemStack body) {
        if (body == null || body.isEmpty())
            return 0;
        for (DyeColor color : DYE_COLORS)
            if (body.is((Item) Items.CARPET.pick(color)))
                return color.getId() + 1;
        return -1;
    }

    private enum ArmorOwner {
        EQUINE, NAUTILUS, OTHER
    }

    /**
     * For OTHER, a null item gives -1. armorItem returns null for an empty slot or an invalid slot
     * argument.
     */
    private static int armorTextureType(ArmorOwner owner, ItemStack item) {
        return switch (owner) {
            case EQUINE -> equineArmorIndex(item);
            // Nautilus armour always reads 0.
            case NAUTILUS -> 0;
            // Humanoid: material = leather 0 / chainmail 1 / iron 2 / diamond
            // 3 / golden 4; elytra 5 and turtle helmet 6.
            case OTHER -> item == null ? -1
                : item.is(Items.LEATHER_HELMET) || item.is(Items.LEATHER_CHESTPLATE)
                || item.is(Items.LEATHER_LEGGINGS) || item.is(Items.LEATHER_BOOTS) ? 0
                : item.is(Items.CHAINMAIL_HELMET) || item.is(Items.CHAINMAIL_CHESTPLATE)
                || item.is(Items.CHAINMAIL_LEGGINGS) || item.is(Items.CHAINMAIL_BOOTS) ? 1
                : item.is(Items.IRON_HELMET) || item.is(Items.IRON_CHESTPLATE)
                || item.is(Items.IRON_LEGGINGS) || item.is(Items.IRON_BOOTS) ? 2
                : item.is(Items.DIAMOND_HELMET) || item.is(Items.DIAMOND_CHESTPLATE)
                || item.is(Items.DIAMOND_LEGGINGS) || item.is(Items.DIAMOND_BOOTS) ? 3
                : item.is(Items.GOLDEN_HELMET) || item.is(Items.GOLDEN_CHESTPLATE)
                || item.is(Items.GOLDEN_LEGGINGS) || item.is(Items.GOLDEN_BOOTS) ? 4
                : item.is(Items.ELYTRA) ? 5 : item.is(Items.TURTLE_HELMET) ? 6 : -1;
        };
    }

    private static boolean dyeable(ItemStack item) {
        // Any stack that carries a dyed colour counts, and so do the leather pieces, leather horse
        // armour and wolf armour even when undyed; undyed ones fall back to the default colour in
        // armor_color_slot.
        return item.has(DataComponents.DYED_COLOR)
            || item.is(Items.LEATHER_HELMET) || item.is(Items.LEATHER_CHESTPLATE)
            || item.is(Items.LEATHER_LEGGINGS) || item.is(Items.LEATHER_BOOTS)
            || item.is(Items.LEATHER_HORSE_ARMOR) || item.is(Items.WOLF_ARMOR);
    }

    /**
     * Hand states and armour stacks are read once here, and the returned lambdas answer later
     * queries from those captured values.
     */
    public static Map<String, Object> equipmentAndVehicle(Entity actor) {
        Map<String, Object> queries = new HashMap<>();
        if (actor instanceof LivingEntity living) {
            queries.put("has_head_gear", !living.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
            ItemStack mainHand = living.getItemBySlot(EquipmentSlot.MAINHAND);
            ItemStack offHand = living.getItemBySlot(EquipmentSlot.OFFHAND);
            boolean main = mainHand != null && !mainHand.isEmpty();
            boolean off = offHand != null && !offHand.isEmpty();
            // No arguments or "main_hand" reads the main hand, and "off_hand" reads the off hand.
            // A single finite number 0 or 1 selects a hand, so is_item_equipped(1) is the off
            // hand. NaN, infinities and any other input give false.
            queries.put("is_item_equipped", (BedrockActorAnimation.Query) arguments -> {
                if (arguments.isEmpty() || "main_hand".equals(arguments.getFirst()))
                    return main;
                if (!arguments.isEmpty() && "off_hand".equals(arguments.getFirst()))
                    return off;
                return arguments.size() == 1 && arguments.getFirst() instanceof Number number
                    && Float.isFinite(number.floatValue()) ? switch ((int) number.floatValue()) {
                    case 0 -> main;
                    case 1 -> off;
                    // Only indices 0 and 1 are hands.
                    default -> false;
                } : false;
            });

            // Table-driven armour lookup over a precomputed copy; the query
            // closures never inspect the live entity slots.
            ItemStack[] armor = new ItemStack[ARMOR_SLOTS.length];
            for (int slot = 0; slot < armor.length; slot++)
                armor[slot] = living.getItemBySlot(ARMOR_SLOTS[slot]).copy();
            // Equines read their body armour; everything else reads per slot.
            ArmorOwner owner = equine(actor) ? ArmorOwner.EQUINE
                : actor instanceof AbstractNautilus ? ArmorOwner.NAUTILUS : ArmorOwner.OTHER;
            // Only equines need the body stack, because their texture query ignores its arguments.
            ItemStack body = owner == ArmorOwner.EQUINE
                ? living.getItemBySlot(EquipmentSlot.BODY).copy() : null;
            // Equines always answer with their body armour index. For other actors,
            // armor_texture_slot(1) with an iron chestplate gives 2. A non-numeric argument makes
            // armorItem return null, which gives -1 for OTHER and 0 for NAUTILUS.
            queries.put("armor_texture_slot", (BedrockActorAnimation.Query) arguments -> {
                if (owner == ArmorOwner.EQUINE)
                    return (float) equineArmorIndex(body);
                if (arguments.size() != 1)
                    return 0.0f;
                return (float) armorTextureType(owner, armorItem(armor, arguments, 1));
            });
            // Called as armor_color_slot(slot, channel). It returns 1.0 when the slot is empty or
            // invalid, the channel is not a number, or the item is not dyeable.
            queries.put("armor_color_slot", (BedrockActorAnimation.Query) arguments -> {
                ItemStack item = armorItem(armor, arguments, 2);
                if (item == null || !(arguments.get(1) instanceof Number channel) || !dyeable(item))
                    return 1.0f;
                // Dyeable items without a stored colour use this fixed default.
                int rgb = DyedItemColor.getOrDefault(item, -6265536);
                return switch ((int) channel.floatValue()) {
                    // Channels 0, 1 and 2 extract red, green and blue scaled to 0..1. For rgb
                    // 0xFF8040 they give 1.0, about 0.502 and about 0.251.
                    case 0 -> (rgb >> 16 & 255) / 255.0f;
                    case 1 -> (rgb >> 8 & 255) / 255.0f;
                    case 2 -> (rgb & 255) / 255.0f;
                    // Any other channel reads full intensity.
                    default -> 1.0f;
                };
            });
        }
        // The query is only answered without a vehicle or for a vehicle with a
        // known identifier.
        Entity vehicle = actor.getVehicle();
        NativeActorMessage.Snapshot state = vehicle == null ? null : BedrockActorState.state(vehicle.getUUID());
        // When there is a vehicle whose snapshot is missing or has an empty identifier, the key is
        // not added at all. With no vehicle the identifier is empty, so the query always answers
        // false.
        if (vehicle == null || state != null && !state.identifier().isEmpty()) {
            String identifier = vehicle == null ? "" : state.identifier();
            queries.put("is_riding_any_entity_of_type", (BedrockActorAnimation.Query) arguments -> !identifier.isEmpty()
                && arguments.stream().anyMatch(identifier::equals));
        }
        // The lambda holds the actor weakly and looks up leashed entities only when it is called.
        // Once the actor has been collected, leashedIdentifiers gets null and the query answers
        // false.
        WeakReference<Entity> holder = new WeakReference<>(actor);
        queries.put("has_any_leashed_entity_of_type", (BedrockActorAnimation.Query) arguments -> {
            // Every argument must be a string. The query is true if any leashed entity's
            // identifier equals any of the arguments.
            if (arguments.isEmpty() || arguments.stream().anyMatch(argument -> !(argument instanceof String)))
                return false;
            return leashedIdentifiers(holder.get()).stream().anyMatch(arguments::contains);
        });
        return queries;
    }

    private static ItemStack armorItem(ItemStack[] armor, List<Object> args, int count) {
        // Needs exactly count arguments, with a numeric slot first. The slot is truncated, and an
        // out-of-range index or an empty stack gives null.
        if (args.size() != count || !(args.getFirst() instanceof Number slot))
            return null;
        int index = (int) slot.floatValue();
        return index < 0 || index >= armor.length || armor[index].isEmpty() ? null : armor[index];
    }

    private static List<String> leashedIdentifiers(Entity holder) {
        if (holder == null || holder.level() == null)
            return List.of();
        // Searches a box grown by 16 blocks on each side, excluding the holder itself. Leashed
        // entities without a snapshot identifier are dropped.
        return holder.level().getEntities(holder,
            holder.getBoundingBox().inflate(16.0),
            entity -> entity instanceof Leashable leashable
                && leashable.getLeashHolder() == holder).stream()
            .map(entity -> BedrockActorState.state(entity.getUUID()))
            .filter(state -> state != null && !state.identifier().isEmpty())
            .map(NativeActorMessage.Snapshot::identifier)
            .toList();
    }

    /// Counts ticks since a flag became active; clearing the flag drops the
    /// start.
    enum FlagCounters {
        SNEEZE, ROLL;

        /**
         * Each enum constant keeps its own start ticks, so sneeze and roll count independently for
         * the same actor.
         */
        private final Map<UUID, Long> starts = new ConcurrentHashMap<>();

        float count(UUID actor, boolean active, long gameTime) {
            if (actor == null)
                return 0.0f;
            if (!active) {
                starts.remove(actor);
                return 0.0f;
            }
            // The first active tick stores its start and returns 1. If activity starts at tick
            // 100, tick 104 returns 5. Going inactive removes the start, so the next activation
            // counts from 1 again.
            return gameTime - starts.computeIfAbsent(actor, ignored -> gameTime) + 1L;
        }
    }

    private static float[] guardianEye(Guardian guardian, float partial) {
        // Without an attack target the eyes follow the camera entity.
        Entity target = guardian.getActiveAttackTarget();
        if (target == null) {
            Minecraft client = Minecraft.getInstance();
            target = client == null ? null : client.getCameraEntity();
        }
        if (target == null)
            return new float[2];
        return guardianEye(guardian.getEyePosition(partial), guardian.getViewVector(partial),
            target.getEyePosition(partial));
    }

    static float[] guardianEye(Vec3 eye, Vec3 view, Vec3 lookAt) {
        Vec3 horizontal = new Vec3(view.x, 0.0, view.z);
        // Horizontal direction from the target to the eye, rotated a quarter turn about Y, so the
        // dot product measures how far the view points sideways.
        Vec3 side = new Vec3(eye.x - lookAt.x, 0.0, eye.z - lookAt.z).normalize().yRot(1.5707964f);
        // With a unit view vector turn lies in -1..1, so the first value lies in -2..2. A turn of
        // 0.25 gives sqrt(0.25) * 2 = 1.0, and a turn of -1 gives -2.
        double turn = horizontal.dot(side);
        return new float[]{
            Mth.sqrt((float) Math.abs(turn)) * 2.0f * (float) Math.signum(turn),
            // The vertical component only tells looking up from looking down.
            lookAt.y - eye.y > 0.0 ? 0.0f : 1.0f
        };
    }

    /**
     * Unlike ARMOR_SLOTS, this list includes both hands, giving seven counted slots.
     */
    private static final EquipmentSlot[] EQUIPMENT_COUNT_SLOTS = {
        EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
        EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.BODY,
    };

    static float nativeHealth(float health) {
        // Zero or negative health reads 0; otherwise health is rounded up, so 0.1 reads 1.
        return health <= 0.0f ? 0.0f : (float) Math.ceil(health);
    }

    static final class Heartbeats {
        /**
         * Holds the start tick of each actor's current beat. Long.MIN_VALUE from getOrDefault
         * marks an actor with no beat yet.
         */
        private static final Map<UUID, Long> LAST_BEAT = new ConcurrentHashMap<>();

        private Heartbeats() {
        }

        /// Phase within the current heartbeat interval, restarting once an
        /// interval has elapsed.
        static float phase(UUID actor, int interval, long gameTime) {
            // A missing actor or a non-positive interval returns 0. When there is an actor, its
            // stored beat is dropped, so a later valid interval starts a new beat.
            if (actor == null || interval <= 0) {
                if (actor != null)
                    LAST_BEAT.remove(actor);
                return 0.0f;
            }
            long last = LAST_BEAT.getOrDefault(actor, Long.MIN_VALUE);
            // With interval 20 and a first call at tick 100, the phase is 0 at 100, 0.5 at 110 and
            // 1.0 at 120. At 121 the beat restarts and the phase is 0.
            if (last == Long.MIN_VALUE || gameTime > last + interval)
                LAST_BEAT.put(actor, last = gameTime);
            return Math.clamp((float) (gameTime - last) / interval, 0.0f, 1.0f);
        }
    }

    static float wolfTailAngle(Set<ActorFlags> flags, float health, float maxHealth) {
        // The ANGRY flag is checked before TAMED, so an angry tamed wolf takes the fixed angry
        // angle.
        if (flags.contains(ActorFlags.ANGRY))
            return 1.5393804f;
        // The tamed tail angle scales with the health fraction: full health gives 0.55π and half
        // health gives 0.35π.
        if (flags.contains(ActorFlags.TAMED))
            return (health / maxHealth * 0.4f + 0.15f) * Mth.PI;
        return 0.62831855f;
    }

    static float kineticHitTicks(long lastHit, long gameTime) {
        // With the last hit at tick 500 and the game time at 530, this returns 30.
        return lastHit < 0L ? -1.0f : gameTime - lastHit;
    }

    public static Map<String, Object> actorState(Entity actor, NativeActorMessage.Snapshot state) {
        Map<String, Object> queries = new HashMap<>();
        // Without a snapshot no flags are set, so both counters reset and read 0.
        Set<ActorFlags> counted = state == null ? Set.of() : state.flags();
        long gameTime = actor.level() == null ? 0L : actor.level().getGameTime();
        queries.put("sneeze_counter",
            FlagCounters.SNEEZE.count(actor.getUUID(), counted.contains(ActorFlags.SNEEZING), gameTime));
        queries.put("roll_counter",
            FlagCounters.ROLL.count(actor.getUUID(), counted.contains(ActorFlags.ROLLING), gameTime));
        // The heartbeat interval comes from integer metadata. If it is missing it reads 0, which
        // makes Heartbeats clear the actor's beat.
        int interval = state != null && state.integerMetadata() != null
            ? state.integerMetadata().getOrDefault(ActorDataIds.HEARTBEAT_INTERVAL_TICKS, 0) : 0;
        queries.put("heartbeat_phase", Heartbeats.phase(actor.getUUID(), interval, gameTime));
        if (actor instanceof Warden warden) {
            // Tendril animation runs down over ten ticks after a vibration.
            int tendril = Math.round(warden.getTendrilAnimation(1.0f) * 10.0f);
            queries.put("time_since_last_vibration_detection", tendril > 0 ? (10 - tendril) * 0.05f : 0.5f);
        }
        queries.put("tail_angle", actor instanceof Wolf wolf
            ? wolfTailAngle(counted, wolf.getHealth(), wolf.getMaxHealth()) : 0.0f);
        return queries;
    }

    // Native query maps are cached per snapshot instance.
    private static final Map<NativeActorMessage.Snapshot, Map<String, Object>> NATIVE_STATES = new MapMaker()
        .weakKeys().makeMap();
    /**
     * Built once at class initialisation and returned for every actor without a snapshot.
     */
    private static final Map<String, Object> ABSENT_STATE = nativeQueries(null);

    public static Map<String, Object> nativeState(NativeActorMessage.Snapshot state) {
        if (state == null)
            return ABSENT_STATE;
        // The cached map is immutable, so sample can share it and only copies from it through
        // putAll.
        return NATIVE_STATES.computeIfAbsent(state, BedrockActorQueries::nativeQueries);
    }

    private static Map<String, Object> nativeQueries(NativeActorMessage.Snapshot state) {
        Map<String, Object> queries = new HashMap<>();
        queries.putAll(state == null ? Map.of()
            : NativeActorIntegerQueries.values(state.identifier(), state.integerMetadata()));
        Map<ActorDataIds, Number> data = state != null && state.numericMetadata() != null
            ? state.numericMetadata() : Map.of();
        // The owner is expected as a Long. A missing owner, a non-Long value or -1 all give false.
        queries.put("has_owner", data.get(ActorDataIds.OWNER) instanceof Long owner && owner != -1L);
        // Only a wither identifier qualifies. The shield reads as powered when AERIAL_ATTACK is
        // missing, not a Short, or zero.
        queries.put("is_shield_powered", state != null && "minecraft:wither".equals(state.identifier())
            && (!(data.get(ActorDataIds.AERIAL_ATTACK) instanceof Short attack) || attack == 0));
        Set<ActorFlags> flags = state == null ? Set.of() : state.flags();
        // With no target id the key is left out entirely rather than set to false.
        if (state != null && state.targetId() != null)
            queries.put("has_target", state.targetId() != 0L);
        NativeActorFlagQueries.put(queries, flags);
        queries.put("is_riding", flags.contains(ActorFlags.RIDING));
        // Snapshot scale is divided by 16, so a scale of 1 gives 0.0625, the same value used when
        // there is no snapshot.
        queries.put("model_scale", state == null ? 0.0625f : state.scale() / 16.0f);
        queries.put("is_ghost", state != null && "minecraft:elder_guardian_ghost".equals(state.identifier()));
        queries.put("get_name", state == null ? "" : state.name());
        Map<String, Object> properties = state == null ? Map.of() : state.properties();
        queries.put("variant", state == null ? 0 : state.variant());
        queries.put("mark_variant", state == null ? 0 : state.markVariant());
        // property(name) gives the stored value, or 0.0 for an unknown name or the wrong
        // arguments. has_property turns its first argument into a string before the key lookup.
        queries.put("property", (BedrockActorAnimation.Query) args -> args.size() == 1
            && args.getFirst() instanceof String name ? properties.getOrDefault(name, 0.0f) : 0.0f);
        queries.put("has_property", (BedrockActorAnimation.Query) args -> !args.isEmpty()
            && properties.containsKey(String.valueOf(args.getFirst())));
        queries.put("spellcolor", state != null && state.spellColor() != null
            ? BedrockMolangColor.fromArgb(state.spellColor()) : BedrockMolangColor.ZERO);
        return Map.copyOf(queries);
    }

    public static boolean isEmoting(UUID actor, NativeActorMessage.Snapshot state) {
        // Local emote playback counts for any actor. The EMOTING flag counts only for snapshots
        // that are not the local player.
        return actor != null && BedrockEmotePlayback.playing(actor)
            || state != null && !state.localPlayer() && state.flags().contains(ActorFlags.EMOTING);
    }

    public static Vec3 positionDelta(Entity actor) {
        // Movement since the previous tick, in blocks per tick.
        return new Vec3(actor.getX() - actor.xo, actor.getY() - actor.yo, actor.getZ() - actor.zo);
    }

    /**
     * Includes the vertical component and scales per-tick movement to blocks per second. A delta
     * of (0.15, 0, 0.2) becomes (3, 0, 4), giving 5.
     */
    public static float groundSpeed(Vec3 movement) {
        float x = (float) movement.x * 20.0f;
        float y = (float) movement.y * 20.0f;
        float z = (float) movement.z * 20.0f;
        return (float) Math.sqrt(z * z + (y * y + x * x));
    }
}
