/*
 * Translates Bedrock entity metadata and synced entity properties into Java 26.3 entity data
 * entries. rewrite handles one Bedrock data id at a time and appends EntityData to the shared
 * javaEntityData list, returning whether it recognised the id. rewriteProperties does the same for
 * entity properties. Many branches read other values back from the entity's stored Bedrock data
 * and flags, because one Java field often depends on several Bedrock ids. Helpers that several ids
 * can reach first remove any entry with the same Java index, so the list keeps one value for that
 * field. Some results leave by other routes: saddle state as a separate equipment packet, scale as
 * an attribute update on the living entity.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.EulerAngle;
import com.viaversion.viaversion.api.minecraft.Particle;
import com.viaversion.viaversion.api.minecraft.VillagerData;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityDataType;
import com.viaversion.viaversion.api.minecraft.entitydata.types.EntityDataTypes26_3;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.Key;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.entity.ArmadilloEntity;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.CustomEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.model.entity.LivingEntity;
import net.draberia.viabedrock.api.model.entity.properties.EntityProperty;
import net.draberia.viabedrock.api.model.entity.properties.EntityPropertyList;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ParticleType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.EquipmentSlot;
import net.draberia.viabedrock.protocol.data.enums.java.generated.InteractionHand;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.EntityAttribute;
import net.draberia.viabedrock.protocol.model.EntityProperties;
import net.draberia.viabedrock.protocol.storage.EntityPropertyTracker;
import net.draberia.viabedrock.protocol.storage.EntityReferenceTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/**
 * Holds only static methods and constants, with a private constructor. Every call works only on
 * the connection, entity and list it is given, so no state is kept between calls here.
 */
public final class EntityMetadataRewriter {

    /**
     * Java vehicle damage counts down from this value: vehicleDamage returns it minus the Bedrock
     * structural integrity, floored at zero.
     */
    private static final int VEHICLE_FULL_STRUCTURAL_INTEGRITY = 40;
    /**
     * Position in this list is the Bedrock cat variant number, so VARIANT 0 selects the first key
     * and 10 the last. The selected key is then looked up by position in the Java cat_variant
     * registry. The order must therefore match Bedrock numbering, and any value outside 0 to 10 is
     * logged and dropped.
     */
    private static final List<String> BEDROCK_CAT_VARIANTS = List.of(
        "minecraft:white",
        "minecraft:black",
        "minecraft:red",
        "minecraft:siamese",
        "minecraft:british_shorthair",
        "minecraft:calico",
        "minecraft:persian",
        "minecraft:ragdoll",
        "minecraft:tabby",
        "minecraft:all_black",
        "minecraft:jellie"
    );

    /**
     * Maps one Bedrock data id for an entity and appends zero or more Java entries to
     * javaEntityData. It returns true for every id it recognises, including ids it deliberately
     * ignores. It returns false for unmatched ids and for a spell casting color on an entity that
     * is not a spellcaster illager. The entityData argument carries the new value. Several
     * branches instead read entity.entityData() or entity.entityFlags(), so their output reflects
     * whatever the entity stores when the call is made.
     */
    public static boolean rewrite(final UserConnection user, final Entity entity, final ActorDataIds id, final EntityData entityData, final List<EntityData> javaEntityData) {
        // Java villager data is one combined field built from three Bedrock ids, so any one of
        // them rebuilds the whole value from the stored copies of all three. The early return
        // skips the tracker lookup below.
        if ((id == ActorDataIds.VARIANT || id == ActorDataIds.MARK_VARIANT || id == ActorDataIds.TRADE_TIER) && (entity.type().equals("minecraft:villager_v2") || entity.type().equals("minecraft:zombie_villager_v2"))) {
            rewriteVillagerData(entity, javaEntityData);
            return true;
        }

        // Owner, leash, wither head and target branches use this tracker to turn Bedrock unique
        // ids into Java entity references.
        final EntityTracker entityTracker = user.get(EntityTracker.class);

        switch (id) {
            case NAME -> {
                if (!shouldTranslateName(entity)) break;
                final String name = entityData.<String>value();
                // An empty Bedrock name becomes null, which the optional component type sends as
                // absent and so clears the name. Visibility is then recomputed, because it only
                // turns on when a name exists.
                final Tag javaName = name.isEmpty() ? null : TextUtil.stringToNbt(name, user);
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("CUSTOM_NAME"), VersionedTypes.V26_3.entityDataTypes().optionalComponentType, javaName));
                updateNameVisibility(entity, javaEntityData);
            }
            case NAMETAG_ALWAYS_SHOW -> {
                if (!shouldTranslateName(entity)) break;
                updateNameVisibility(entity, javaEntityData);
            }
            // Only entities under VEHICLE carry these two fields. Other entities drop the values
            // without a warning. The field name is chosen by id, and the number passes through as
            // an int.
            case HURT, HURT_DIR -> {
                if (entity.javaType().isOrHasParent(EntityTypes26_3.VEHICLE)) {
                    final String field = id == ActorDataIds.HURT ? "HURT" : "HURTDIR";
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex(field), VersionedTypes.V26_3.entityDataTypes().varIntType, readNumber(entityData).intValue()));
                }
            }
            // boatPaddleTurning reads the stored row time for this side instead of the incoming
            // value. The paddle reports true only when that stored number is above zero, and an
            // absent or zero value gives false.
            case ROW_TIME_LEFT, ROW_TIME_RIGHT -> {
                if (entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_BOAT)) {
                    final String field = id == ActorDataIds.ROW_TIME_LEFT ? "PADDLE_LEFT" : "PADDLE_RIGHT";
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex(field), VersionedTypes.V26_3.entityDataTypes().booleanType, boatPaddleTurning(entity, id)));
                }
            }
            // Owner handling splits three ways. Tamable animals get an owner reference entry.
            // Projectiles have their owner updated through the tracker with no list entry. Any
            // other entity logs a warning unless the id is -1, which passes quietly.
            case OWNER -> {
                final long ownerId = readNumber(entityData).longValue();
                if (entity.javaType().isOrHasParent(EntityTypes26_3.TAMABLE_ANIMAL)) {
                    javaEntityData.add(entityTracker.references().update(entity, EntityReferenceTracker.Kind.OWNER, ownerId));
                } else if (EntityReferenceTracker.isProjectile(entity.javaType())) {
                    entityTracker.references().updateProjectileOwner(user, entity, ownerId);
                } else {
                    if (ownerId != -1) ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received OWNER for non-TAMEABLE_ANIMAL entity " + entity.type());
                }
            }
            case LEASH_HOLDER -> {
                entityTracker.references().updateLeashHolder(user, entity, readNumber(entityData).longValue());
            }
            // Each wither head has its own reference kind. The default arm cannot be reached,
            // because the outer case admits only these three ids.
            case TARGET_A, TARGET_B, TARGET_C -> {
                if (entity.javaType().is(EntityTypes26_3.WITHER)) {
                    final EntityReferenceTracker.Kind kind = switch (id) {
                        case TARGET_A -> EntityReferenceTracker.Kind.WITHER_TARGET_A;
                        case TARGET_B -> EntityReferenceTracker.Kind.WITHER_TARGET_B;
                        case TARGET_C -> EntityReferenceTracker.Kind.WITHER_TARGET_C;
                        default -> throw new IllegalArgumentException("Not a wither head: " + id);
                    };
                    final long entityId = readNumber(entityData).longValue();
                    javaEntityData.add(entityTracker.references().update(entity, kind, entityId));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received " + id + " for non-WITHER entity " + entity.type());
                }
            }
            // Both ids carry Bedrock actor flags, so every Java field derived from flags is
            // rebuilt here from entity.entityFlags(). The type checks below are not exclusive, and
            // a type matching several of them gets every matching entry. A piglin, for example,
            // gets BABY, IS_DANCING and IS_CHARGING_CROSSBOW. Several branches write a field named
            // FLAGS, whose index and bit layout depend on the entity type.
            case RESERVED_0, RESERVED_092 -> {
                final Set<ActorFlags> bedrockFlags = entity.entityFlags();
                updateSharedFlags(entity, javaEntityData);
                updatePotionItem(user, entity, javaEntityData);
                if (entity.javaType().isOrHasParent(EntityTypes26_3.LIVING_ENTITY)) javaEntityData.add(livingUseMetadata(entity));
                // Wardens are always sent silent, whatever the Bedrock flag says. NO_GRAVITY is
                // the inverse of HAS_GRAVITY, so an entity without that flag is sent with gravity
                // off.
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("SILENT"), VersionedTypes.V26_3.entityDataTypes().booleanType, bedrockFlags.contains(ActorFlags.SILENT) || entity.javaType() == EntityTypes26_3.WARDEN));
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("NO_GRAVITY"), VersionedTypes.V26_3.entityDataTypes().booleanType, !bedrockFlags.contains(ActorFlags.HAS_GRAVITY)));
                if (entity.javaType().is(EntityTypes26_3.END_CRYSTAL)) {
                    final boolean showBottom = bedrockFlags.contains(ActorFlags.SHOW_BOTTOM);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("SHOW_BOTTOM"), VersionedTypes.V26_3.entityDataTypes().booleanType, showBottom));
                }
                if (entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_ARROW)) {
                    // Only the lowest arrow bit is ever set, taken from CRITICAL. All other bits
                    // are sent as zero.
                    byte arrowBitMask = 0;
                    if (bedrockFlags.contains(ActorFlags.CRITICAL)) arrowBitMask |= 0x01;
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, arrowBitMask));
                }
                if (entity.javaType().isOrHasParent(EntityTypes26_3.MOB)) {
                    updateMobFlags(entity, javaEntityData);
                }
                if (entity.javaType().is(EntityTypes26_3.GHAST)) {
                    final boolean attacking = bedrockFlags.contains(ActorFlags.CHARGED);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("IS_CHARGING"), VersionedTypes.V26_3.entityDataTypes().booleanType, attacking));
                }
                if (entity.javaType().is(EntityTypes26_3.SNOW_GOLEM)) {
                    // The pumpkin byte is 0x10 unless SHEARED is present, in which case it is 0.
                    final byte hasPumpkin = (byte) (bedrockFlags.contains(ActorFlags.SHEARED) ? 0 : 0x10);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("PUMPKIN"), VersionedTypes.V26_3.entityDataTypes().byteType, hasPumpkin));
                }
                if (entity.javaType().is(EntityTypes26_3.ALLAY)) {
                    final boolean dancing = bedrockFlags.contains(ActorFlags.DANCING);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("DANCING"), VersionedTypes.V26_3.entityDataTypes().booleanType, dancing));
                }
                if (entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_AGEABLE)) {
                    final boolean isBaby = bedrockFlags.contains(ActorFlags.BABY);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("BABY"), VersionedTypes.V26_3.entityDataTypes().booleanType, isBaby));
                    // For these types javaScale doubles the size of a baby, so a change of BABY
                    // also changes the Java scale. The stored RESERVED_038 scale is therefore
                    // pushed through updateScale again. If no scale has been stored yet, nothing
                    // extra is sent.
                    if (hasBedrockBabyRenderCompensation(entity)) {
                        final EntityData scaleData = entity.entityData().get(ActorDataIds.RESERVED_038);
                        if (scaleData != null) updateScale(entity, readNumber(scaleData).floatValue(), javaEntityData);
                    }
                }
                if (entity.javaType().is(EntityTypes26_3.AXOLOTL)) {
                    final boolean playingDead = bedrockFlags.contains(ActorFlags.PLAYING_DEAD);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("PLAYING_DEAD"), VersionedTypes.V26_3.entityDataTypes().booleanType, playingDead));
                }
                if (entity.javaType().is(EntityTypes26_3.BEE)) {
                    // The nectar bit comes from the value that rewriteProperties stored on the
                    // entity, because Bedrock delivers nectar as a property rather than as a flag.
                    final byte beeBitMask = beeFlags(bedrockFlags, entity.hasNectar());
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, beeBitMask));
                }
                if (entity.javaType().is(EntityTypes26_3.FOX)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, foxFlags(bedrockFlags)));
                }
                if (entity.javaType().is(EntityTypes26_3.PANDA)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, pandaFlags(bedrockFlags)));
                }
                if (entity.javaType().is(EntityTypes26_3.OCELOT)) {
                    final boolean isTrusting = bedrockFlags.contains(ActorFlags.TRUSTING);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("TRUSTING"), VersionedTypes.V26_3.entityDataTypes().booleanType, isTrusting));
                }
                if (entity.javaType().is(EntityTypes26_3.SHEEP)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("WOOL"), VersionedTypes.V26_3.entityDataTypes().byteType, sheepWool(entity)));
                }
                if (entity.javaType().is(EntityTypes26_3.SNIFFER)) {
                    // The flags are tested in this order, and the first match decides the state,
                    // so IDLING outranks every other flag. With none of them present the state
                    // stays 0, the same as IDLING. For example, FEELING_HAPPY together with
                    // DIGGING yields 1.
                    int sniffingState = 0;
                    if (bedrockFlags.contains(ActorFlags.IDLING)) {
                        sniffingState = 0;
                    } else if (bedrockFlags.contains(ActorFlags.FEELING_HAPPY)) {
                        sniffingState = 1;
                    } else if (bedrockFlags.contains(ActorFlags.SCENTING)) {
                        sniffingState = 2;
                    } else if (bedrockFlags.contains(ActorFlags.SNIFFING)) {
                        sniffingState = 3;
                    } else if (bedrockFlags.contains(ActorFlags.SEARCHING)) {
                        sniffingState = 4;
                    } else if (bedrockFlags.contains(ActorFlags.DIGGING)) {
                        sniffingState = 5;
                    } else if (bedrockFlags.contains(ActorFlags.RISING)) {
                        sniffingState = 6;
                    }
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("STATE"), VersionedTypes.V26_3.entityDataTypes().snifferState, sniffingState));
                }
                if (entity.javaType().is(EntityTypes26_3.STRIDER)) {
                    final boolean shaking = bedrockFlags.contains(ActorFlags.SHAKING);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("SUFFOCATING"), VersionedTypes.V26_3.entityDataTypes().booleanType, shaking));
                }
                if (entity.javaType().is(EntityTypes26_3.TURTLE)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("HAS_EGG"), VersionedTypes.V26_3.entityDataTypes().booleanType, bedrockFlags.contains(ActorFlags.IS_PREGNANT)));
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("LAYING_EGG"), VersionedTypes.V26_3.entityDataTypes().booleanType, bedrockFlags.contains(ActorFlags.LAYING_EGG)));
                }
                if (entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_CHESTED_HORSE)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("CHEST"), VersionedTypes.V26_3.entityDataTypes().booleanType, bedrockFlags.contains(ActorFlags.CHESTED)));
                }
                if (entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_HORSE)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, horseFlags(bedrockFlags)));
                }
                // Saddle state is sent as a separate equipment packet instead of a list entry.
                // updateSaddle skips sending when the cached Java state already matches.
                if (isSaddleable(entity.javaType())) {
                    updateSaddle(user, entity, bedrockFlags.contains(ActorFlags.SADDLED));
                }
                if (entity.javaType().isOrHasParent(EntityTypes26_3.TAMABLE_ANIMAL)) {
                    // In the tamable byte, SITTING sets 0x01 and TAMED sets 0x04. The other bits
                    // are always zero here.
                    byte tamableBitMask = 0;
                    if (bedrockFlags.contains(ActorFlags.SITTING)) tamableBitMask |= 0x01;
                    if (bedrockFlags.contains(ActorFlags.TAMED)) tamableBitMask |= 0x04;
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, tamableBitMask));
                }
                if (entity.javaType().is(EntityTypes26_3.CAT)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("IS_LYING"), VersionedTypes.V26_3.entityDataTypes().booleanType, bedrockFlags.contains(ActorFlags.RESTING)));
                }
                if (entity.javaType().is(EntityTypes26_3.BLAZE)) {
                    // For blazes the CHARGED flag sets bit 0x01, and its absence sends 0.
                    final byte onFire = (byte) (bedrockFlags.contains(ActorFlags.CHARGED) ? 0x01 : 0x00);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, onFire));
                }
                if (entity.javaType().is(EntityTypes26_3.BOGGED)) {
                    final boolean isSheared = bedrockFlags.contains(ActorFlags.SHEARED);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("SHEARED"), VersionedTypes.V26_3.entityDataTypes().booleanType, isSheared));
                }
                if (entity.javaType().is(EntityTypes26_3.CREEPER)) {
                    final boolean charged = bedrockFlags.contains(ActorFlags.CHARGED);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("IS_POWERED"), VersionedTypes.V26_3.entityDataTypes().booleanType, charged));
                    // SWELL_DIR is 1 while IGNITED is present and -1 otherwise. IS_IGNITED is
                    // always sent as false, whatever the flags say.
                    final boolean ignited = bedrockFlags.contains(ActorFlags.IGNITED);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("SWELL_DIR"), VersionedTypes.V26_3.entityDataTypes().varIntType, ignited ? 1 : -1));
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("IS_IGNITED"), VersionedTypes.V26_3.entityDataTypes().booleanType, false));
                }
                if (entity.javaType().is(EntityTypes26_3.SPIDER)) {
                    final boolean climbing = bedrockFlags.contains(ActorFlags.WALLCLIMBING);
                    final byte mask = (byte) (climbing ? 0x01 : 0x00);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, mask));
                }
                if (entity.javaType().is(EntityTypes26_3.ZOGLIN)) {
                    final boolean isBaby = bedrockFlags.contains(ActorFlags.BABY);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("BABY"), VersionedTypes.V26_3.entityDataTypes().booleanType, isBaby));
                }
                if (entity.javaType().is(EntityTypes26_3.ZOMBIE)) {
                    final boolean isBaby = bedrockFlags.contains(ActorFlags.BABY);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("BABY"), VersionedTypes.V26_3.entityDataTypes().booleanType, isBaby));
                }
                if (entity.javaType().is(EntityTypes26_3.PIGLIN)) {
                    final boolean isBaby = bedrockFlags.contains(ActorFlags.BABY);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("BABY"), VersionedTypes.V26_3.entityDataTypes().booleanType, isBaby));
                    final boolean isDancing = bedrockFlags.contains(ActorFlags.DANCING);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("IS_DANCING"), VersionedTypes.V26_3.entityDataTypes().booleanType, isDancing));
                }
                if (entity.javaType().is(EntityTypes26_3.PILLAGER) || entity.javaType().is(EntityTypes26_3.PIGLIN)) {
                    final boolean charging = bedrockFlags.contains(ActorFlags.CHARGING);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("IS_CHARGING_CROSSBOW"), VersionedTypes.V26_3.entityDataTypes().booleanType, charging));
                }
                // The spell byte depends on both the CASTING flag and the stored spell color, so
                // it is recomputed here and again when DATA_SPELL_CASTING_COLOR arrives.
                if (entity.javaType().isOrHasParent(EntityTypes26_3.SPELLCASTER_ILLAGER)) {
                    javaEntityData.add(spellCasting(entity));
                }
                if (entity.javaType().is(EntityTypes26_3.POLAR_BEAR)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("STANDING"), VersionedTypes.V26_3.entityDataTypes().booleanType, bedrockFlags.contains(ActorFlags.STANDING)));
                }
                if (entity.javaType().is(EntityTypes26_3.WOLF)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("INTERESTED"), VersionedTypes.V26_3.entityDataTypes().booleanType, bedrockFlags.contains(ActorFlags.INTERESTED)));
                }
                if (entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_RAIDER)) {
                    final boolean isCelebrating = bedrockFlags.contains(ActorFlags.CELEBRATING);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("IS_CELEBRATING"), VersionedTypes.V26_3.entityDataTypes().booleanType, isCelebrating));
                }
            }
            // The Java tropical fish variant packs four stored Bedrock ids into one int. A change
            // to any of them, arriving here, through VARIANT or through COLOR_INDEX, rebuilds the
            // whole value.
            case MARK_VARIANT, COLOR_2_INDEX -> {
                if (entity.javaType().is(EntityTypes26_3.TROPICAL_FISH)) {
                    addTropicalFishVariant(entity, javaEntityData);
                }
            }
            case VARIANT -> {
                final int variant = readNumber(entityData).intValue();

                switch (entity.javaType()) {
                    // A Bedrock number in range picks a key from BEDROCK_CAT_VARIANTS, and
                    // registryIndex finds that key's position in the Java cat_variant registry.
                    // For example, variant 3 gives "minecraft:siamese", which is then sent as its
                    // registry position. If the key is not in the registry, nothing is sent and
                    // nothing is logged.
                    case CAT -> {
                        if (variant >= 0 && variant < BEDROCK_CAT_VARIANTS.size()) {
                            final String identifier = BEDROCK_CAT_VARIANTS.get(variant);
                            final int javaVariant = registryIndex(BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag("minecraft:cat_variant"), identifier);
                            if (javaVariant >= 0) {
                                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("VARIANT"), VersionedTypes.V26_3.entityDataTypes().catVariantType, javaVariant));
                            }
                        } else {
                            ViaBedrock.getPlatform().getLogger().warning("Unknown cat variant " + variant + " for entity " + entity.type());
                        }
                    }
                    case PARROT -> {
                        final int javaVariant = variant;
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("VARIANT"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaVariant));
                    }
                    case FOX -> {
                        // Only Bedrock value 1 maps to 1. Every other value, including negative or
                        // unknown ones, becomes 0.
                        final int javaVariant = variant == 1 ? 1 : 0;
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("TYPE"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaVariant));
                    }
                    case RABBIT -> {
                        final int javaVariant = variant;
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("TYPE"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaVariant));
                    }
                    case TROPICAL_FISH -> {
                        addTropicalFishVariant(entity, javaEntityData);
                    }
                    case AXOLOTL -> {
                        // Bedrock values 1 and 3 swap places, while 0, 2 and 4 pass through
                        // unchanged. For example, 3 becomes 1. Any other value is logged and sent
                        // as 2.
                        final int javaVariant = switch (variant) {
                            case 0 -> 0;
                            case 1 -> 3;
                            case 2 -> 2;
                            case 3 -> 1;
                            case 4 -> 4;
                            default -> {
                                ViaBedrock.getPlatform().getLogger().warning("Unknown axolotl variant " + variant + ", defaulting to LUCY.");
                                yield 2;
                            }
                        };
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("VARIANT"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaVariant));
                    }
                    case FROG -> {
                        // The values rotate: 0 becomes 1, 1 becomes 2 and 2 becomes 0. Unknown
                        // values are logged and sent as 1, the same result as Bedrock 0.
                        final int javaVariant = switch (variant) {
                            case 0 -> 1;
                            case 1 -> 2;
                            case 2 -> 0;
                            default -> {
                                ViaBedrock.getPlatform().getLogger().warning("Unknown frog variant " + variant + ", defaulting to TEMPERATE.");
                                yield 1;
                            }
                        };
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("VARIANT"), VersionedTypes.V26_3.entityDataTypes().frogVariantType, javaVariant));
                    }
                    case LLAMA, TRADER_LLAMA -> {
                        // Values 0 to 3 pass through. Anything else, such as 5 or -1, is sent as 0
                        // without a warning.
                        final int javaVariant = variant >= 0 && variant < 4 ? variant : 0;
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("VARIANT"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaVariant));
                    }
                    case HORSE -> {
                        final int javaVariant = variant;
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("TYPE_VARIANT"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaVariant));
                    }
                    case WOLF -> {
                        // This table permutes Bedrock 0 to 8 onto Java 0 to 8. For example, 3
                        // becomes 2 and 6 becomes 0. Unknown values are logged and sent as 4, the
                        // same result as Bedrock 0.
                        final int javaVariant = switch (variant) {
                            case 0 -> 4;
                            case 1 -> 7;
                            case 2 -> 6;
                            case 3 -> 2;
                            case 4 -> 1;
                            case 5 -> 8;
                            case 6 -> 0;
                            case 7 -> 3;
                            case 8 -> 5;
                            default -> {
                                ViaBedrock.getPlatform().getLogger().warning("Unknown wolf variant " + variant + ", defaulting to PALE.");
                                yield 4;
                            }
                        };
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("VARIANT"), VersionedTypes.V26_3.entityDataTypes().wolfVariantType, javaVariant));
                    }
                    case PUFFERFISH -> {
                        // Ignored
                    }
                    case MOOSHROOM -> {
                        final int javaVariant = switch (variant) {
                            case 0 -> 0;
                            case 1 -> 1;
                            default -> {
                                ViaBedrock.getPlatform().getLogger().warning("Unknown mooshroom variant " + variant + ", defaulting to RED.");
                                yield 0;
                            }
                        };
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("TYPE"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaVariant));
                    }
                    case SHULKER -> {
                        // The color index is reversed within 0 to 15, and out-of-range values
                        // become 0x10. For example, 0 gives 15, 3 gives 12, and 20 or -1 gives 16.
                        final byte color = (byte) (variant >= 0 && variant < 16 ? (15 - variant) : 0x10);
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("COLOR"), VersionedTypes.V26_3.entityDataTypes().byteType, color));
                    }
                    case MAGMA_CUBE, SLIME, SULFUR_CUBE -> {
                        // These three types send the Bedrock variant number unchanged as the Java
                        // size.
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("SIZE"), VersionedTypes.V26_3.entityDataTypes().varIntType, variant));
                    }
                    case CUSHION -> {
                        // cushionColor reverses the index the same way as shulkers. Out-of-range
                        // values give -1, which is logged here instead of being sent.
                        final int color = cushionColor(variant);
                        if (color >= 0) {
                            javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("COLOR"), VersionedTypes.V26_3.entityDataTypes().dyeColorType, color));
                        } else {
                            ViaBedrock.getPlatform().getLogger().warning("Unknown cushion variant " + variant + " for entity " + entity.type());
                        }
                    }
                    case FALLING_BLOCK -> {
                        // Ignored
                    }
                    default -> {
                        // A zero variant is the common case and passes quietly. Custom entities
                        // also pass quietly. Any other non-zero value on an unsupported type is
                        // logged.
                        if (variant != 0 && !(entity instanceof CustomEntity)) {
                            ViaBedrock.getPlatform().getLogger().warning("Received non-zero VARIANT " + variant + " for unsupported entity " + entity.type());
                        }
                    }
                }
            }
            case COLOR_INDEX -> {
                final int javaColorIndex = readNumber(entityData).intValue();

                switch (entity.javaType()) {
                    case SHEEP -> {
                        // For sheep the wool byte is rebuilt by sheepWool from the stored
                        // COLOR_INDEX plus the SHEARED flag, so the local javaColorIndex is not
                        // used on this path.
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("WOOL"), VersionedTypes.V26_3.entityDataTypes().byteType, sheepWool(entity)));
                    }
                    case WOLF, CAT -> {
                        // Wolves and cats take the Bedrock color index unchanged as the collar
                        // color.
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("COLLAR_COLOR"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaColorIndex));
                    }
                    case TROPICAL_FISH -> {
                        addTropicalFishVariant(entity, javaEntityData);
                    }
                    default -> {
                        if (javaColorIndex != 0) {
                            ViaBedrock.getPlatform().getLogger().warning("Received non-zero COLOR_INDEX " + javaColorIndex + " for unsupported entity " + entity.type());
                        }
                    }
                }
            }
            case STRUCTURAL_INTEGRITY -> {
                if (entity.javaType().isOrHasParent(EntityTypes26_3.VEHICLE)) {
                    // Java damage is measured down from full integrity. For example, integrity 30
                    // gives damage 10, and integrity 40 or above gives 0.
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("DAMAGE"), VersionedTypes.V26_3.entityDataTypes().floatType, vehicleDamage(readNumber(entityData).intValue())));
                }
            }
            case DISPLAY_TILE_RUNTIME_ID, CUSTOM_DISPLAY -> {
                if (entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_MINECART)) {
                    // Either of the two ids triggers a recompute. minecartDisplayBlockState needs
                    // both stored values and a non-zero CUSTOM_DISPLAY, and otherwise sends block
                    // state 0. The Bedrock runtime id is translated through the connection's
                    // BlockStateRewriter.
                    final int blockState = minecartDisplayBlockState(entity, user.get(BlockStateRewriter.class)::javaId);
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("CUSTOM_DISPLAY_BLOCK"), VersionedTypes.V26_3.entityDataTypes().optionalBlockStateType, blockState));
                } else if (id == ActorDataIds.DISPLAY_TILE_RUNTIME_ID && entity.javaType().is(EntityTypes26_3.FIREWORK_ROCKET)) {
                    final Item rocket = fireworkDisplayItem(entityData, user.get(ItemRewriter.class)::javaItemStack);
                    if (rocket != null) {
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FIREWORKS_ITEM"), VersionedTypes.V26_3.entityDataTypes().itemType, rocket));
                    }
                }
            }
            case DISPLAY_OFFSET -> {
                if (entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_MINECART)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("DISPLAY_OFFSET"), VersionedTypes.V26_3.entityDataTypes().varIntType, readNumber(entityData).intValue()));
                }
            }
            case COMMAND_NAME -> {
                if (entity.javaType().is(EntityTypes26_3.COMMAND_BLOCK_MINECART)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("COMMAND_NAME"), VersionedTypes.V26_3.entityDataTypes().stringType, entityData.value()));
                }
            }
            case LAST_COMMAND_OUTPUT -> {
                if (entity.javaType().is(EntityTypes26_3.COMMAND_BLOCK_MINECART)) {
                    // commandOutput converts the Bedrock text into a component, using the
                    // connection for non-empty output.
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("LAST_OUTPUT"), VersionedTypes.V26_3.entityDataTypes().componentType, commandOutput(user, entityData.value())));
                }
            }
            case AIR_SUPPLY -> {
                final int airSupply = readNumber(entityData).intValue();
                // Air supply is forwarded unchanged for every entity type. No type check is made.
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("AIR_SUPPLY"), VersionedTypes.V26_3.entityDataTypes().varIntType, airSupply));
            }
            case POSE_INDEX -> {
                // Only armor stands take poses. Client flags are rebuilt first so that bit 4
                // reflects that a POSE_INDEX is now stored.
                if (!entity.javaType().is(EntityTypes26_3.ARMOR_STAND)) {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received POSE_INDEX for non-ARMOR_STAND entity " + entity.type());
                    break;
                }
                updateArmorStandFlags(entity, javaEntityData);
                final int poseIndex = readNumber(entityData).intValue();
                final EulerAngle headPose;
                final EulerAngle bodyPose;
                final EulerAngle leftArmPose;
                final EulerAngle rightArmPose;
                final EulerAngle leftLegPose;
                final EulerAngle rightLegPose;
                // Each known index selects six fixed rotations. Index 1 and every unknown index
                // send all zeros, and unknown indices are also logged.
                switch (poseIndex) {
                    case 0 -> {
                        headPose = new EulerAngle(0F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 0F);
                        leftArmPose = new EulerAngle(-10F, 0F, -10F);
                        rightArmPose = new EulerAngle(-15F, 0F, 10F);
                        leftLegPose = new EulerAngle(-1F, 0F, -1F);
                        rightLegPose = new EulerAngle(1F, 0F, 1F);
                    }
                    case 1 -> { // NONE
                        headPose = new EulerAngle(0F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 0F);
                        leftArmPose = new EulerAngle(0F, 0F, 0F);
                        rightArmPose = new EulerAngle(0F, 0F, 0F);
                        leftLegPose = new EulerAngle(0F, 0F, 0F);
                        rightLegPose = new EulerAngle(0F, 0F, 0F);
                    }
                    case 2 -> {
                        headPose = new EulerAngle(15F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 2F);
                        leftArmPose = new EulerAngle(-30F, 15F, 15F);
                        rightArmPose = new EulerAngle(-60F, -20F, -10F);
                        leftLegPose = new EulerAngle(-1F, 0F, -1F);
                        rightLegPose = new EulerAngle(1F, 0F, 1F);
                    }
                    case 3 -> {
                        headPose = new EulerAngle(-5F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 2F);
                        leftArmPose = new EulerAngle(10F, 0F, -5F);
                        rightArmPose = new EulerAngle(-60F, 20F, -10F);
                        leftLegPose = new EulerAngle(-3F, -3F, -3F);
                        rightLegPose = new EulerAngle(3F, 3F, 3F);
                    }
                    case 4 -> {
                        headPose = new EulerAngle(-15F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, -2F);
                        leftArmPose = new EulerAngle(20F, 0F, -10F);
                        rightArmPose = new EulerAngle(-110F, 50F, 0F);
                        leftLegPose = new EulerAngle(5F, -3F, -3F);
                        rightLegPose = new EulerAngle(-5F, 3F, 3F);
                    }
                    case 5 -> {
                        headPose = new EulerAngle(-15F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 0F);
                        leftArmPose = new EulerAngle(-110F, 35F, 0F);
                        rightArmPose = new EulerAngle(-110F, -35F, 0F);
                        leftLegPose = new EulerAngle(5F, -3F, -3F);
                        rightLegPose = new EulerAngle(-5F, 3F, 3F);
                    }
                    case 6 -> {
                        headPose = new EulerAngle(-15F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 0F);
                        leftArmPose = new EulerAngle(-110F, -35F, 0F);
                        rightArmPose = new EulerAngle(-110F, 35F, 0F);
                        leftLegPose = new EulerAngle(5F, -3F, -3F);
                        rightLegPose = new EulerAngle(-5F, 3F, 3F);
                    }
                    case 7 -> {
                        headPose = new EulerAngle(0F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 0F);
                        leftArmPose = new EulerAngle(10F, 0F, -5F);
                        rightArmPose = new EulerAngle(-70F, -40F, 0F);
                        leftLegPose = new EulerAngle(-1F, 0F, -1F);
                        rightLegPose = new EulerAngle(1F, 0F, 1F);
                    }
                    case 8 -> {
                        headPose = new EulerAngle(16F, 20F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 0F);
                        leftArmPose = new EulerAngle(4F, 8F, 237F);
                        rightArmPose = new EulerAngle(246F, 0F, 89F);
                        leftLegPose = new EulerAngle(-14F, -18F, -16F);
                        rightLegPose = new EulerAngle(8F, 20F, 4F);
                    }
                    case 9 -> {
                        headPose = new EulerAngle(-10F, 0F, -5F);
                        bodyPose = new EulerAngle(0F, 0F, 0F);
                        leftArmPose = new EulerAngle(-105F, 0F, 0F);
                        rightArmPose = new EulerAngle(-100F, 0F, 0F);
                        leftLegPose = new EulerAngle(7F, 0F, 0F);
                        rightLegPose = new EulerAngle(-46F, 0F, 0F);
                    }
                    case 10 -> {
                        headPose = new EulerAngle(-5F, 18F, 0F);
                        bodyPose = new EulerAngle(0F, 22F, 0F);
                        leftArmPose = new EulerAngle(8F, 0F, -114F);
                        rightArmPose = new EulerAngle(0F, 84F, 111F);
                        leftLegPose = new EulerAngle(-111F, 55F, 0F);
                        rightLegPose = new EulerAngle(0F, 23F, -13F);
                    }
                    case 11 -> {
                        headPose = new EulerAngle(-10F, -20F, 0F);
                        bodyPose = new EulerAngle(0F, -18F, 0F);
                        leftArmPose = new EulerAngle(0F, 0F, -112F);
                        rightArmPose = new EulerAngle(8F, 90F, 111F);
                        leftLegPose = new EulerAngle(0F, 0F, 13F);
                        rightLegPose = new EulerAngle(-119F, -42F, 0F);
                    }
                    case 12 -> {
                        headPose = new EulerAngle(-4F, 67F, 0F);
                        bodyPose = new EulerAngle(0F, 8F, 0F);
                        leftArmPose = new EulerAngle(16F, 32F, -8F);
                        rightArmPose = new EulerAngle(-99F, 63F, 0F);
                        leftLegPose = new EulerAngle(0F, -75F, -8F);
                        rightLegPose = new EulerAngle(4F, 63F, 8F);
                    }
                    default -> {
                        headPose = new EulerAngle(0F, 0F, 0F);
                        bodyPose = new EulerAngle(0F, 0F, 0F);
                        leftArmPose = new EulerAngle(0F, 0F, 0F);
                        rightArmPose = new EulerAngle(0F, 0F, 0F);
                        leftLegPose = new EulerAngle(0F, 0F, 0F);
                        rightLegPose = new EulerAngle(0F, 0F, 0F);

                        ViaBedrock.getPlatform().getLogger().warning("Unknown armor stand pose index " + poseIndex + ", defaulting to NONE.");
                    }
                }

                // All six rotations are sent every time, so switching to another pose fully
                // overwrites the previous one instead of keeping older limb values.
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("HEAD_POSE"), VersionedTypes.V26_3.entityDataTypes().rotationsType, headPose));
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("BODY_POSE"), VersionedTypes.V26_3.entityDataTypes().rotationsType, bodyPose));
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("LEFT_ARM_POSE"), VersionedTypes.V26_3.entityDataTypes().rotationsType, leftArmPose));
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("RIGHT_ARM_POSE"), VersionedTypes.V26_3.entityDataTypes().rotationsType, rightArmPose));
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("LEFT_LEG_POSE"), VersionedTypes.V26_3.entityDataTypes().rotationsType, leftLegPose));
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("RIGHT_LEG_POSE"), VersionedTypes.V26_3.entityDataTypes().rotationsType, rightLegPose));
            }
            case PUFFED_STATE -> {
                final int javaPuffedState = readNumber(entityData).intValue();
                if (entity.javaType().is(EntityTypes26_3.PUFFERFISH)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("PUFF_STATE"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaPuffedState));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received PUFFED_STATE for non-PUFFERFISH entity " + entity.type());
                }
            }
            case FREEZING_EFFECT_STRENGTH -> {
                final float freezingStrength = readNumber(entityData).floatValue();
                // The Bedrock strength is scaled by 140 and rounded to the nearest int. For
                // example, 0.5 gives 70, 1.0 gives 140 and 0.25 gives 35.
                final int javaStrength = Math.round(freezingStrength * 140F);
                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("TICKS_FROZEN"), VersionedTypes.V26_3.entityDataTypes().varIntType, javaStrength));
            }
            case GOAT_HORN_COUNT -> {
                if (entity.javaType().is(EntityTypes26_3.GOAT)) {
                    final int hornCount = readNumber(entityData).intValue();
                    // A count of 0 removes both horns, 1 keeps only the left horn, and 2 keeps
                    // both. Any other non-zero count, such as 3, keeps only the left horn.
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("HAS_LEFT_HORN"), VersionedTypes.V26_3.entityDataTypes().booleanType, hornCount != 0));
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("HAS_RIGHT_HORN"), VersionedTypes.V26_3.entityDataTypes().booleanType, hornCount == 2));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received GOAT_HORN_COUNT for non-GOAT entity " + entity.type());
                }
            }
            case EATING_COUNTER -> {
                final int eatingCounter = readNumber(entityData).intValue();
                if (entity.javaType().is(EntityTypes26_3.PANDA)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("EAT_COUNTER"), VersionedTypes.V26_3.entityDataTypes().varIntType, eatingCounter));
                } else if (eatingCounter != 0) {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received EATING_COUNTER for non-PANDA entity " + entity.type() + " with non-zero value " + eatingCounter);
                }
            }
            case ATTACH_FACE -> {
                if (entity.javaType().is(EntityTypes26_3.SHULKER)) {
                    final int javaAttachFace = readNumber(entityData).intValue();
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("ATTACH_FACE"), VersionedTypes.V26_3.entityDataTypes().directionType, javaAttachFace));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received ATTACH_FACE for non-SHULKER entity " + entity.type());
                }
            }
            case PEEK_ID -> {
                if (entity.javaType().is(EntityTypes26_3.SHULKER)) {
                    // byteValue keeps the low 8 bits, so an int peek of 300 would be sent as 44.
                    final byte peek = readNumber(entityData).byteValue();
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("PEEK"), VersionedTypes.V26_3.entityDataTypes().byteType, peek));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received PEEK_ID for non-SHULKER entity " + entity.type());
                }
            }
            case ATTACHED, ATTACH_POS -> {
                if (!entity.javaType().is(EntityTypes26_3.SHULKER)) {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received ATTACH for non-SHULKER entity " + entity.type());
                }
            }
            case TARGET -> {
                // Guardians and fishing bobbers get a reference entry. Types with a target pose
                // rebuild MOB_FLAGS, which reads the target from entity.nativeTargetId() rather
                // than from targetId. Other types log only a non-zero target.
                final long targetId = readNumber(entityData).longValue();

                if (entity.javaType().isOrHasParent(EntityTypes26_3.GUARDIAN)) {
                    javaEntityData.add(entityTracker.references().update(entity, EntityReferenceTracker.Kind.GUARDIAN_TARGET, targetId));
                } else if (entity.javaType().is(EntityTypes26_3.FISHING_BOBBER)) {
                    javaEntityData.add(entityTracker.references().update(entity, EntityReferenceTracker.Kind.FISHING_TARGET, targetId));
                } else if (showsTargetPose(entity)) {
                    updateMobFlags(entity, javaEntityData);
                } else {
                    if (targetId != 0) {
                        ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received TARGET for unsupported entity " + entity.type() + " with non-zero value " + targetId);
                    }
                }
            }
            case BLOCK_TARGET -> {
                if (entity.javaType().is(EntityTypes26_3.END_CRYSTAL)) {
                    if (entityData.getValue() instanceof BlockPosition blockPosition) {
                        // A block target of (0, 0, 0) is sent as an empty optional, which clears
                        // the beam. A value that is not a BlockPosition is skipped without a
                        // warning.
                        final BlockPosition target = blockPosition.x() == 0 && blockPosition.y() == 0 && blockPosition.z() == 0 ? null : blockPosition;
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("BEAM_TARGET"), VersionedTypes.V26_3.entityDataTypes().optionalBlockPositionType, target));
                    }
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received BLOCK_TARGET for non-END_CRYSTAL entity " + entity.type());
                }
            }
            case DATA_RADIUS -> {
                if (entity.javaType().isOrHasParent(EntityTypes26_3.AREA_EFFECT_CLOUD)) {
                    final float radius = readNumber(entityData).floatValue();
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("RADIUS"), VersionedTypes.V26_3.entityDataTypes().floatType, radius));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received DATA_RADIUS for non-AREA_EFFECT_CLOUD entity " + entity.type());
                }
            }
            case DATA_WAITING -> {
                if (entity.javaType().is(EntityTypes26_3.AREA_EFFECT_CLOUD)) {
                    // Any non-zero Bedrock value means waiting.
                    final boolean isWaiting = readNumber(entityData).intValue() != 0;
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("WAITING"), VersionedTypes.V26_3.entityDataTypes().booleanType, isWaiting));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received DATA_WAITING for non-AREA_EFFECT_CLOUD entity " + entity.type());
                }
            }
            case DATA_PARTICLE, EFFECT_COLOR -> {
                if (entity.javaType().is(EntityTypes26_3.AREA_EFFECT_CLOUD)) {
                    // Both ids feed cloudParticle, which reads the particle type and color from
                    // stored data. A null result leaves the Java particle unchanged. EFFECT_COLOR
                    // on other entity types passes quietly, while DATA_PARTICLE on them is logged.
                    final Particle particle = cloudParticle(entity);
                    if (particle != null) {
                        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("PARTICLE"), VersionedTypes.V26_3.entityDataTypes().particleType, particle));
                    }
                } else if (id == ActorDataIds.DATA_PARTICLE) {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received DATA_PARTICLE for non-AREA_EFFECT_CLOUD entity " + entity.type());
                }
            }
            case AUX_VALUE_DATA -> {
                // The potion display item depends on the stored aux value, so a change to it
                // rebuilds the item.
                updatePotionItem(user, entity, javaEntityData);
            }
            case VALUE -> {
                if (entity.javaType().is(EntityTypes26_3.EXPERIENCE_ORB)) {
                    final int exp = readNumber(entityData).intValue();
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("VALUE"), VersionedTypes.V26_3.entityDataTypes().varIntType, exp));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received VALUE for non-EXPERIENCE_ORB entity " + entity.type());
                }
            }
            case FUSE_TIME -> {
                final int fuseTime = readNumber(entityData).intValue();
                if (entity.javaType().is(EntityTypes26_3.TNT)) {
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("FUSE"), VersionedTypes.V26_3.entityDataTypes().varIntType, fuseTime));
                }
            }
            case INV -> {
                if (entity.javaType().is(EntityTypes26_3.WITHER)) {
                    final int invulnerabilityTicks = readNumber(entityData).intValue();
                    javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("INV"), VersionedTypes.V26_3.entityDataTypes().varIntType, invulnerabilityTicks));
                } else {
                    ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Received INV for non-WITHER entity " + entity.type());
                }
            }
            case DATA_SPELL_CASTING_COLOR -> {
                if (entity.javaType().isOrHasParent(EntityTypes26_3.SPELLCASTER_ILLAGER)) {
                    javaEntityData.add(spellCasting(entity));
                } else {
                    // Returning false here reports the id as unhandled for entities that are not
                    // spellcaster illagers.
                    return false;
                }
            }
            case RESERVED_038 -> {
                // Shared flags are refreshed before the scale attribute, because sharedFlags sets
                // the invisible bit when entity.scale() is 0. Interaction entities then get both
                // of their dimensions refreshed.
                final float scale = readNumber(entityData).floatValue();
                updateSharedFlags(entity, javaEntityData);
                updateScale(entity, scale, javaEntityData);
                updateInteractionDimensions(entity, true, true, javaEntityData);
            }
            case RESERVED_053, RESERVED_054 -> {
                // Each dimension id refreshes only its own axis on interaction entities. Plain
                // armor stands rebuild their client flags once both ids are stored, since bit 16
                // depends on both being zero.
                updateInteractionDimensions(entity, id == ActorDataIds.RESERVED_053, id == ActorDataIds.RESERVED_054, javaEntityData);
                if (entity.javaType().is(EntityTypes26_3.ARMOR_STAND)
                    && entity.type().equals("minecraft:armor_stand")
                    && entity.entityData().containsKey(ActorDataIds.RESERVED_053)
                    && entity.entityData().containsKey(ActorDataIds.RESERVED_054)) {
                    updateArmorStandFlags(entity, javaEntityData);
                }
            }
            // These ids are recognised but produce nothing. The true result keeps the caller from
            // treating them as unknown.
            case AGENT, BALLOON_ANCHOR -> {
                // Ignored
            }
            case HITBOX -> {
                // Ignored
            }
            default -> {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty string converts without the connection, and any other text converts with it.
     */
    static Tag commandOutput(final UserConnection user, final String output) {
        return output.isEmpty() ? TextUtil.stringToNbt("") : TextUtil.stringToNbt(output, user);
    }

    /**
     * Maps synced Bedrock entity properties onto Java entity data. Overrides tracked for this
     * entity are applied first. Only properties declared for the entity's Bedrock type are
     * resolved, and int-stored values are split by their declared kind. Some properties replace
     * entries that rewrite already added, such as the bee FLAGS byte.
     */
    public static void rewriteProperties(final UserConnection user, final Entity entity, final EntityProperties syncedProperties, final List<EntityData> javaEntityData) {
        final EntityPropertyTracker epTracker = user.get(EntityPropertyTracker.class);
        // Overrides are looked up by the entity's unique id, and the merged result is what every
        // later step reads.
        final EntityProperties properties = epTracker.applyOverrides(entity.uniqueId(), syncedProperties);
        final CompoundTag registries = BedrockProtocol.MAPPINGS.getJavaRegistries();

        final EntityPropertyList expectedProperties = epTracker.getEntityProperties(entity.type());
        // With no property list for this Bedrock type the method returns early, before
        // retainEntityProperties, so nothing is stored and nothing is sent.
        if (expectedProperties == null) return;

        entity.retainEntityProperties(expectedProperties.resolveValues(properties));

        // Booleans, ints and enums all arrive as int values. The declared property kind decides
        // how rawValue is read.
        for (final EntityPropertyList.IntValue propertyValue : expectedProperties.resolveInts(properties.intProperties())) {
            final int rawValue = propertyValue.value();
            final EntityProperty property = propertyValue.property();

            if (property instanceof EntityProperty.BooleanProperty booleanProperty) {
                final boolean value = rawValue != 0;
                switch (booleanProperty.identifier()) {
                    case "minecraft:has_nectar" -> {
                        if (entity.javaType().is(EntityTypes26_3.BEE)) {
                            entity.setHasNectar(value);
                            final byte bitmask = beeFlags(entity.entityFlags(), value);
                            final int flagsIndex = entity.getJavaEntityDataIndex("FLAGS");
                            // Any FLAGS entry already in the list was built with the previous
                            // nectar state, so it is removed before the recomputed byte is added.
                            // This keeps a single FLAGS value in the list.
                            javaEntityData.removeIf(data -> data.id() == flagsIndex);
                            javaEntityData.add(new EntityData(flagsIndex, VersionedTypes.V26_3.entityDataTypes().byteType, bitmask));
                        } else {
                            ViaBedrock.getPlatform().getLogger().warning("Received has_nectar property for non-BEE entity " + entity.type());
                        }
                    }
                    case "minecraft:can_move" -> {
                        if (entity.javaType().is(EntityTypes26_3.HAPPY_GHAST)) {
                            // STAYS_STILL is the inverse of can_move, so a value of true for
                            // can_move sends false.
                            javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("STAYS_STILL"), VersionedTypes.V26_3.entityDataTypes().booleanType, !value));
                        } else {
                            ViaBedrock.getPlatform().getLogger().warning("Received can_move property for non-HAPPY_GHAST entity " + entity.type());
                        }
                    }
                }
            } else if (property instanceof EntityProperty.IntProperty integerProperty) {
                ViaBedrock.getPlatform().getLogger().fine("Ignoring int property " + integerProperty.identifier() + " for entity " + entity.type());
            } else if (property instanceof EntityProperty.EnumProperty enumProperty) {
                // rawValue indexes the declared list of enum values, so a negative index or one
                // past the end is logged and the property skipped.
                if (rawValue < 0 || rawValue >= enumProperty.possibleValues().size()) {
                    ViaBedrock.getPlatform().getLogger().warning("Received invalid value " + rawValue + " for enum property " + enumProperty.identifier() + " on entity " + entity.type());
                    continue;
                }
                final String value = enumProperty.possibleValues().get(rawValue);

                switch (enumProperty.identifier()) {
                    case "minecraft:climate_variant" -> {
                        // The enum value is namespaced and then located by position in the
                        // per-type Java variant registry. Only chickens, cows and pigs are
                        // supported, and registry misses are logged.
                        final String namespacedVariant = Key.namespaced(value);
                        final String registryName = switch (entity.javaType()) {
                            case CHICKEN -> "minecraft:chicken_variant";
                            case COW -> "minecraft:cow_variant";
                            case PIG -> "minecraft:pig_variant";
                            default -> {
                                ViaBedrock.getPlatform().getLogger().warning("Received climate_variant for unsupported entity " + entity.type());
                                yield null;
                            }
                        };
                        final EntityDataType variantType = switch (entity.javaType()) {
                            case CHICKEN -> VersionedTypes.V26_3.entityDataTypes().chickenVariantType;
                            case COW -> VersionedTypes.V26_3.entityDataTypes().cowVariantType;
                            case PIG -> VersionedTypes.V26_3.entityDataTypes().pigVariantType;
                            default -> null;
                        };
                        // continue moves on to the next property. Only the first switch logs the
                        // unsupported type, so each case produces a single warning.
                        if (registryName == null || variantType == null) continue;
                        final CompoundTag variantRegistry = registries.getCompoundTag(registryName);
                        final int javaVariant = registryIndex(variantRegistry, namespacedVariant);
                        if (javaVariant != -1) {
                            javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("VARIANT"), variantType, javaVariant));
                        } else {
                            ViaBedrock.getPlatform().getLogger().warning("Failed to find variant " + namespacedVariant + " in registry " + registryName + " for entity " + entity.type());
                        }
                    }
                    case "minecraft:sound_variant" -> {
                        // javaSoundVariant renames two Bedrock values first, so "default" is
                        // looked up as "classic" and "mad" as "angry". Any other value keeps its
                        // name.
                        final String namespacedVariant = Key.namespaced(javaSoundVariant(value));
                        final String registryName = switch (entity.javaType()) {
                            case WOLF -> "minecraft:wolf_sound_variant";
                            case CAT -> "minecraft:cat_sound_variant";
                            case CHICKEN -> "minecraft:chicken_sound_variant";
                            case COW -> "minecraft:cow_sound_variant";
                            case PIG -> "minecraft:pig_sound_variant";
                            default -> {
                                ViaBedrock.getPlatform().getLogger().warning("Received sound_variant for unsupported entity " + entity.type());
                                yield null;
                            }
                        };
                        final EntityDataType variantType = switch (entity.javaType()) {
                            case WOLF -> VersionedTypes.V26_3.entityDataTypes().wolfSoundVariantType;
                            case CAT -> VersionedTypes.V26_3.entityDataTypes().catSoundVariant;
                            case CHICKEN -> VersionedTypes.V26_3.entityDataTypes().chickenSoundVariant;
                            case COW -> VersionedTypes.V26_3.entityDataTypes().cowSoundVariant;
                            case PIG -> VersionedTypes.V26_3.entityDataTypes().pigSoundVariant;
                            default -> null;
                        };
                        if (registryName == null || variantType == null) continue;
                        final CompoundTag variantRegistry = registries.getCompoundTag(registryName);
                        final int javaVariant = registryIndex(variantRegistry, namespacedVariant);
                        if (javaVariant != -1) {
                            javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("SOUND_VARIANT"), variantType, javaVariant));
                        } else {
                            ViaBedrock.getPlatform().getLogger().warning("Failed to find sound variant " + namespacedVariant + " in registry " + registryName + " for entity " + entity.type());
                        }
                    }
                    case "minecraft:armadillo_state" -> {
                        // Armadillo states are translated by the entity itself, which appends its
                        // own entries. Other entity types ignore this property without a warning.
                        if (entity instanceof ArmadilloEntity armadillo) {
                            armadillo.translateState(value, javaEntityData);
                        }
                    }
                    case "minecraft:chest_interaction" -> {
                        if (entity.javaType().is(EntityTypes26_3.COPPER_GOLEM)) {
                            // Each known value maps to a fixed ordinal. Unknown values give -1,
                            // which is logged instead of being sent.
                            final int state = switch (value) {
                                case "none" -> 0;
                                case "take" -> 1;
                                case "take_fail" -> 2;
                                case "put" -> 3;
                                case "put_fail" -> 4;
                                default -> -1;
                            };
                            if (state != -1) {
                                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("COPPER_GOLEM_STATE"), VersionedTypes.V26_3.entityDataTypes().copperGolemState, state));
                            } else {
                                ViaBedrock.getPlatform().getLogger().warning("Received unknown chest_interaction state " + value + " for COPPER_GOLEM entity " + entity.type());
                            }
                        } else {
                            ViaBedrock.getPlatform().getLogger().warning("Received chest_interaction for non-COPPER_GOLEM entity " + entity.type());
                        }
                    }
                    case "minecraft:oxidation_level" -> {
                        if (entity.javaType().is(EntityTypes26_3.COPPER_GOLEM)) {
                            final int state = switch (value) {
                                case "unoxidized" -> 0;
                                case "exposed" -> 1;
                                case "weathered" -> 2;
                                case "oxidized" -> 3;
                                default -> -1;
                            };
                            if (state != -1) {
                                javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("WEATHER_STATE"), VersionedTypes.V26_3.entityDataTypes().weatheringCopperState, state));
                            } else {
                                ViaBedrock.getPlatform().getLogger().warning("Received unknown oxidation_level state " + value + " for COPPER_GOLEM entity " + entity.type());
                            }
                        } else {
                            ViaBedrock.getPlatform().getLogger().warning("Received oxidation_level for non-COPPER_GOLEM entity " + entity.type());
                        }
                    }
                    default -> ViaBedrock.getPlatform().getLogger().fine("Ignoring enum property " + enumProperty.identifier() + " for entity " + entity.type());
                }
            }
        }

        // Float properties are resolved and then only logged at fine level. None reach the Java
        // side.
        for (final EntityPropertyList.FloatValue propertyValue : expectedProperties.resolveFloats(properties.floatProperties())) {
            ViaBedrock.getPlatform().getLogger().fine("Ignoring float property " + propertyValue.property().identifier() + " for entity " + entity.type());
        }
    }

    /**
     * Rebuilds the Java villager data from the stored MARK_VARIANT, VARIANT and TRADE_TIER. A
     * missing id reads as 0, which falls into each default, so an entity with no stored data gets
     * climate 2, profession 0 and level 1. For example, MARK_VARIANT 3 gives climate 3 and VARIANT
     * 8 gives profession 1.
     */
    private static void rewriteVillagerData(final Entity entity, final List<EntityData> javaEntityData) {
        final int climate = switch (villagerValue(entity, ActorDataIds.MARK_VARIANT)) {
            case 1 -> 0;
            case 2 -> 1;
            case 3 -> 3;
            case 4 -> 4;
            case 5 -> 5;
            case 6 -> 6;
            default -> 2;
        };
        final int profession = switch (villagerValue(entity, ActorDataIds.VARIANT)) {
            case 1 -> 5;
            case 2 -> 6;
            case 3 -> 12;
            case 4 -> 7;
            case 5 -> 9;
            case 6 -> 3;
            case 7 -> 4;
            case 8 -> 1;
            case 9 -> 14;
            case 10 -> 13;
            case 11 -> 2;
            case 12 -> 8;
            case 13 -> 10;
            case 14 -> 11;
            default -> 0;
        };
        final int level = Math.clamp(villagerValue(entity, ActorDataIds.TRADE_TIER), 0, 4) + 1; // Bedrock levels are 0-4 (+1), Java levels are 1-5

        // One batch can carry all three villager ids, and each rebuilds the field, so earlier
        // entries at this index are removed and only the last result stays.
        final int index = entity.getJavaEntityDataIndex("VILLAGER_DATA");
        javaEntityData.removeIf(data -> data.id() == index);
        javaEntityData.add(new EntityData(index, VersionedTypes.V26_3.entityDataTypes().villagerDataType, new VillagerData(climate, profession, level)));
    }

    /**
     * Returns the stored number for the id, or 0 when the entity has none.
     */
    private static int villagerValue(final Entity entity, final ActorDataIds id) {
        final EntityData data = entity.entityData().get(id);
        return data == null ? 0 : readNumber(data).intValue();
    }

    /**
     * Returns a name's position in the registry's key iteration order. That order must match the
     * Java registry numbering for the result to be a valid id. For example, with keys a, b and c,
     * name c gives 2. A null registry or an absent name gives -1.
     */
    public static int registryIndex(final CompoundTag registry, final String name) {
        if (registry == null) return -1;
        int index = 0;
        for (final String key : registry.keySet()) {
            if (key.equals(name)) return index;
            index++;
        }
        return -1;
    }

    private static void updateArmorStandFlags(final Entity entity, final List<EntityData> javaEntityData) {
        // Bit 4 is set whenever a POSE_INDEX is stored. Bit 16 is added only for the plain armor
        // stand type when both base dimensions are stored as zero.
        byte flags = (byte) (entity.entityData().containsKey(ActorDataIds.POSE_INDEX) ? 4 : 0);

        if (entity.type().equals("minecraft:armor_stand") && isZeroBaseDimension(entity, ActorDataIds.RESERVED_053) && isZeroBaseDimension(entity, ActorDataIds.RESERVED_054)) {
            flags |= 16;
        }

        final int index = entity.getJavaEntityDataIndex("CLIENT_FLAGS");
        javaEntityData.removeIf(data -> data.id() == index);
        javaEntityData.add(new EntityData(index, VersionedTypes.V26_3.entityDataTypes().byteType, flags));
    }

    /**
     * True only when the id is stored with a numeric value equal to zero. An absent or non-numeric
     * value gives false.
     */
    private static boolean isZeroBaseDimension(final Entity entity, final ActorDataIds id) {
        final EntityData data = entity.entityData().get(id);
        return data != null && data.value() instanceof Number number && number.doubleValue() == 0;
    }

    /**
     * Only interaction entities have these fields. An axis is sent only when its flag is true and
     * the bounding box holds a value for it, so an empty optional sends nothing.
     */
    private static void updateInteractionDimensions(final Entity entity, final boolean width, final boolean height, final List<EntityData> javaEntityData) {
        if (!entity.javaType().is(EntityTypes26_3.INTERACTION)) return;

        final Entity.BoundingBoxDimensions dimensions = entity.boundingBoxDimensions();
        if (width) {
            dimensions.width().ifPresent(value -> updateInteractionDimension(entity, "WIDTH", value, javaEntityData));
        }
        if (height) {
            dimensions.height().ifPresent(value -> updateInteractionDimension(entity, "HEIGHT", value, javaEntityData));
        }
    }

    /**
     * Removes any earlier entry for the field before adding, so repeated dimension updates in one
     * batch leave a single value.
     */
    private static void updateInteractionDimension(final Entity entity, final String field, final float value, final List<EntityData> javaEntityData) {
        final int index = entity.getJavaEntityDataIndex(field);
        javaEntityData.removeIf(data -> data.id() == index);
        javaEntityData.add(new EntityData(index, VersionedTypes.V26_3.entityDataTypes().floatType, value));
    }

    /**
     * Players always count as named, so name tag visibility alone decides for them. Other entities
     * need a stored non-empty name. Visible is true only when a name exists and
     * NAMETAG_ALWAYS_SHOW is stored as non-zero. The name value is cast to String, so NAME must be
     * stored as a string.
     */
    private static void updateNameVisibility(final Entity entity, final List<EntityData> javaEntityData) {
        final EntityData name = entity.entityData().get(ActorDataIds.NAME);
        final EntityData alwaysShow = entity.entityData().get(ActorDataIds.NAMETAG_ALWAYS_SHOW);
        final boolean hasName = entity.javaType().is(EntityTypes26_3.PLAYER) || (name != null && !((String) name.value()).isEmpty());
        final boolean visible = hasName && alwaysShow != null && readNumber(alwaysShow).intValue() != 0;
        final int index = entity.getJavaEntityDataIndex("CUSTOM_NAME_VISIBLE");
        javaEntityData.removeIf(data -> data.id() == index);
        javaEntityData.add(new EntityData(index, VersionedTypes.V26_3.entityDataTypes().booleanType, visible));
    }

    private static void updateMobFlags(final Entity entity, final List<EntityData> javaEntityData) {
        // NOAI sets 0x01. Bit 0x04 is set only for target-pose types whose native target id is
        // non-zero. Both the flag update and the TARGET update call this, so the old entry is
        // replaced rather than duplicated.
        byte mobBitMask = 0;
        if (entity.entityFlags().contains(ActorFlags.NOAI)) mobBitMask |= 0x01;
        if (showsTargetPose(entity) && entity.nativeTargetId() != 0) mobBitMask |= 0x04;
        final int index = entity.getJavaEntityDataIndex("MOB_FLAGS");
        javaEntityData.removeIf(data -> data.id() == index);
        javaEntityData.add(new EntityData(index, VersionedTypes.V26_3.entityDataTypes().byteType, mobBitMask));
    }

    /**
     * True for every type under ABSTRACT_SKELETON, and for types under ZOMBIE other than DROWNED.
     * Because && binds tighter than ||, the drowned exclusion applies only to the zombie side.
     */
    static boolean showsTargetPose(final Entity entity) {
        return entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_SKELETON)
                || entity.javaType().isOrHasParent(EntityTypes26_3.ZOMBIE) && !entity.javaType().is(EntityTypes26_3.DROWNED);
    }

    /**
     * The scale update and the flag update both call this in the same batch, so an earlier entry
     * at this index is removed first.
     */
    private static void updateSharedFlags(final Entity entity, final List<EntityData> javaEntityData) {
        final int index = entity.getJavaEntityDataIndex("SHARED_FLAGS");
        javaEntityData.removeIf(data -> data.id() == index);
        javaEntityData.add(new EntityData(index, VersionedTypes.V26_3.entityDataTypes().byteType, sharedFlags(entity)));
    }

    /**
     * Each Bedrock flag sets its own bit. An entity whose scale is 0 is also marked invisible with
     * 0x20. For example, ONFIRE plus SPRINTING gives 0x09. Bit 0x40 is never set here.
     */
    static byte sharedFlags(final Entity entity) {
        final Set<ActorFlags> bedrockFlags = entity.entityFlags();
        byte javaBitMask = 0;
        if (bedrockFlags.contains(ActorFlags.ONFIRE)) javaBitMask |= 0x01;
        if (bedrockFlags.contains(ActorFlags.SNEAKING)) javaBitMask |= 0x02;
        if (bedrockFlags.contains(ActorFlags.RIDING)) javaBitMask |= 0x04;
        if (bedrockFlags.contains(ActorFlags.SPRINTING)) javaBitMask |= 0x08;
        if (bedrockFlags.contains(ActorFlags.SWIMMING)) javaBitMask |= 0x10;
        if (bedrockFlags.contains(ActorFlags.INVISIBLE) || entity.scale() == 0) javaBitMask |= 0x20;
        if (bedrockFlags.contains(ActorFlags.GLIDING)) javaBitMask |= 0x80;
        return javaBitMask;
    }

    /**
     * Dropped items, projectiles, fireballs, eyes of ender and experience orbs never receive
     * custom names or name visibility from Bedrock.
     */
    static boolean shouldTranslateName(final Entity entity) {
        return !entity.javaType().is(EntityTypes26_3.ITEM)
                && !entity.javaType().isOrHasParent(EntityTypes26_3.PROJECTILE)
                && !entity.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_FIREBALL)
                && !entity.javaType().is(EntityTypes26_3.EYE_OF_ENDER)
                && !entity.javaType().is(EntityTypes26_3.EXPERIENCE_ORB);
    }

    /**
     * Reverses a Bedrock color index within 0 to 15, so 0 gives 15 and 15 gives 0. Anything else
     * gives -1.
     */
    static int cushionColor(final int bedrockVariant) {
        return bedrockVariant >= 0 && bedrockVariant < 16 ? 15 - bedrockVariant : -1;
    }

    static byte foxFlags(final Set<ActorFlags> flags) {
        // SITTING sets 0x01, STALKING sets 0x04, INTERESTED sets 0x08 and SLEEPING sets 0x20. For
        // example, SITTING plus SLEEPING gives 0x21.
        byte mask = 0;
        if (flags.contains(ActorFlags.SITTING)) mask |= 0x01;
        if (flags.contains(ActorFlags.STALKING)) mask |= 0x04;
        if (flags.contains(ActorFlags.INTERESTED)) mask |= 0x08;
        if (flags.contains(ActorFlags.SLEEPING)) mask |= 0x20;
        return mask;
    }

    static byte pandaFlags(final Set<ActorFlags> flags) {
        // SNEEZING sets 0x02, ROLLING sets 0x04, SITTING sets 0x08 and LAYING_DOWN sets 0x10. Bit
        // 0x01 is never set.
        byte mask = 0;
        if (flags.contains(ActorFlags.SNEEZING)) mask |= 0x02;
        if (flags.contains(ActorFlags.ROLLING)) mask |= 0x04;
        if (flags.contains(ActorFlags.SITTING)) mask |= 0x08;
        if (flags.contains(ActorFlags.LAYING_DOWN)) mask |= 0x10;
        return mask;
    }

    /**
     * Sends 0 unless CASTING is present. When casting, the stored color is matched to a spell
     * number from 1 to 5, with a missing color read as 0.
     */
    private static EntityData spellCasting(final Entity entity) {
        final EntityData color = entity.entityData().get(ActorDataIds.DATA_SPELL_CASTING_COLOR);
        final byte spell = entity.entityFlags().contains(ActorFlags.CASTING) ? javaSpell(color == null ? 0 : readNumber(color).intValue()) : 0;
        return new EntityData(entity.getJavaEntityDataIndex("SPELL_CASTING"), VersionedTypes.V26_3.entityDataTypes().byteType, spell);
    }

    /**
     * Picks the table row nearest to the color's red, green and blue bytes by squared distance and
     * returns its index plus one. The alpha byte is ignored. Ties keep the earlier row, because
     * the comparison is strict. For example, a color of 0 is nearest the last row, at distance
     * 3953, and returns 5. A color equal to the second row returns 2.
     */
    static byte javaSpell(final int argb) {
        final int[][] colors = {
            {179, 179, 204},
            {102, 77, 89},
            {179, 128, 51},
            {77, 77, 204},
            {26, 26, 51},
        };
        final int red = argb >> 16 & 0xFF;
        final int green = argb >> 8 & 0xFF;
        final int blue = argb & 0xFF;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < colors.length; i++) {
            final int dr = red - colors[i][0];
            final int dg = green - colors[i][1];
            final int db = blue - colors[i][2];
            final int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return (byte) (best + 1);
    }

    /**
     * Gives Java block state 0 for a null item, an empty item or an item without a block state. A
     * negative translated id is also raised to 0.
     */
    public static int carriedBlockState(final BedrockItem item, final IntUnaryOperator bedrockToJavaBlockState) {
        if (item == null || item.isEmpty() || !item.hasBlockState()) return 0;
        return Math.max(0, bedrockToJavaBlockState.applyAsInt(item.blockRuntimeId()));
    }

    static byte beeFlags(final Set<ActorFlags> flags, final boolean hasNectar) {
        // ANGRY sets 0x02 and nectar sets 0x08, so an angry bee carrying nectar gives 0x0A.
        byte javaFlags = 0;
        if (flags.contains(ActorFlags.ANGRY)) javaFlags |= 0x02;
        if (hasNectar) javaFlags |= 0x08;
        return javaFlags;
    }

    /**
     * Blocking counts only when BLOCKING is present and a shield is in one hand. Neither using an
     * item nor blocking gives 0. Otherwise the result is 0x01, with 0x02 added when blocking with
     * an offhand shield. For example, blocking with a main-hand shield only gives 0x01, and with
     * an offhand shield gives 0x03.
     */
    static byte livingUseFlags(final Set<ActorFlags> flags, final boolean offhandShield, final boolean mainhandShield) {
        final boolean blocking = flags.contains(ActorFlags.BLOCKING) && (offhandShield || mainhandShield);
        if (!flags.contains(ActorFlags.USINGITEM) && !blocking) return 0;
        return (byte) (0x01 | (blocking && offhandShield ? 0x02 : 0));
    }

    public static EntityData livingUseMetadata(final Entity entity) {
        final boolean offhandShield;
        final boolean mainhandShield;
        // Shield hands come from one of three sources. A client player that is blocking uses the
        // hand it recorded. Any other client player compares its offhand slot and selected hotbar
        // item with the mapped shield id, or -1 when no mapping exists. Every other entity uses
        // its own stored shield flags.
        if (entity instanceof ClientPlayerEntity clientPlayer && clientPlayer.isShieldBlocking()) {
            offhandShield = clientPlayer.shieldBlockingHand() == InteractionHand.OFF_HAND;
            mainhandShield = !offhandShield;
        } else if (entity instanceof ClientPlayerEntity clientPlayer) {
            final int shield = clientPlayer.user().get(ItemRewriter.class).getItems().getOrDefault("minecraft:shield", -1);
            final InventoryTracker inventory = clientPlayer.user().get(InventoryTracker.class);
            offhandShield = inventory.getOffhandContainer().getItem(0).identifier() == shield;
            mainhandShield = inventory.getInventoryContainer().getSelectedHotbarItem().identifier() == shield;
        } else {
            offhandShield = entity.isOffhandShield();
            mainhandShield = entity.isMainhandShield();
        }

        return new EntityData(entity.getJavaEntityDataIndex("LIVING_ENTITY_FLAGS"), VersionedTypes.V26_3.entityDataTypes().byteType, livingUseFlags(entity.entityFlags(), offhandShield, mainhandShield));
    }

    /**
     * The low four bits hold the stored COLOR_INDEX, masked to 0 to 15, and 0x10 marks the sheep
     * as sheared. For example, color 14 on a sheared sheep gives 0x1E. A missing color reads as 0.
     */
    static byte sheepWool(final Entity entity) {
        final EntityData colorData = entity.entityData().get(ActorDataIds.COLOR_INDEX);
        final int color = colorData != null ? readNumber(colorData).intValue() & 0x0F : 0;
        return (byte) (color | (entity.entityFlags().contains(ActorFlags.SHEARED) ? 0x10 : 0));
    }

    /**
     * A negative result means some stored component is out of range. The field is then left
     * untouched rather than being sent as a bad variant.
     */
    private static void addTropicalFishVariant(final Entity entity, final List<EntityData> javaEntityData) {
        final int variant = tropicalFishVariant(entity);
        if (variant >= 0) {
            javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("TYPE_VARIANT"), VersionedTypes.V26_3.entityDataTypes().varIntType, variant));
        }
    }

    /**
     * Packs the four components one byte apart. Missing ids count as 0. The ranges are 0 to 1 for
     * the base, 0 to 5 for the pattern and 0 to 15 for each color. For example, base 1, pattern 2,
     * color 3 and pattern color 4 give 1 | 2 << 8 | 3 << 16 | 4 << 24 = 67305985.
     */
    static int tropicalFishVariant(final Entity entity) {
        final int base = tropicalFishComponent(entity, ActorDataIds.VARIANT, 1);
        final int pattern = tropicalFishComponent(entity, ActorDataIds.MARK_VARIANT, 5);
        final int baseColor = tropicalFishComponent(entity, ActorDataIds.COLOR_INDEX, 15);
        final int patternColor = tropicalFishComponent(entity, ActorDataIds.COLOR_2_INDEX, 15);
        if (base < 0 || pattern < 0 || baseColor < 0 || patternColor < 0) return -1;
        return base | pattern << 8 | baseColor << 16 | patternColor << 24;
    }

    /**
     * Returns 0 for a missing id, -1 for a value outside 0 to maximum, and otherwise the value
     * unchanged.
     */
    private static int tropicalFishComponent(final Entity entity, final ActorDataIds id, final int maximum) {
        final EntityData data = entity.entityData().get(id);
        if (data == null) return 0;
        final int value = readNumber(data).intValue();
        return value < 0 || value > maximum ? -1 : value;
    }

    /**
     * An integrity of 50 is floored to 0 damage, and an integrity of -5 gives 45.
     */
    static float vehicleDamage(final int structuralIntegrity) {
        return Math.max(0, VEHICLE_FULL_STRUCTURAL_INTEGRITY - structuralIntegrity);
    }

    /**
     * Reads the stored row time rather than the incoming value. An absent value or one not above
     * zero counts as not turning.
     */
    static boolean boatPaddleTurning(final Entity entity, final ActorDataIds id) {
        final EntityData data = entity.entityData().get(id);
        return data != null && readNumber(data).floatValue() > 0;
    }

    /**
     * Needs both stored ids and a non-zero CUSTOM_DISPLAY, and otherwise returns 0. A negative
     * translated block state is also raised to 0.
     */
    static int minecartDisplayBlockState(final Entity entity, final IntUnaryOperator bedrockToJavaBlockState) {
        final EntityData customDisplay = entity.entityData().get(ActorDataIds.CUSTOM_DISPLAY);
        final EntityData displayTile = entity.entityData().get(ActorDataIds.DISPLAY_TILE_RUNTIME_ID);
        if (customDisplay == null || displayTile == null || readNumber(customDisplay).intValue() == 0) return 0;
        return Math.max(0, bedrockToJavaBlockState.applyAsInt(readNumber(displayTile).intValue()));
    }

    /**
     * Only living entities get a scale attribute. A scale of 0 changes nothing here and is shown
     * through the invisible shared flag instead. The cast assumes that every entity whose Java
     * type is living is a LivingEntity instance.
     */
    private static void updateScale(final Entity entity, final float scale, final List<EntityData> javaEntityData) {
        if (!entity.javaType().isOrHasParent(EntityTypes26_3.LIVING_ENTITY) || scale == 0) {
            return;
        }

        if (entity.javaType().is(EntityTypes26_3.SALMON)) {
            // Salmon size is sent as a type as well as a scale, so the three Bedrock scales map to
            // a type while javaScale keeps their attribute at 1.
            final int type = salmonType(scale);
            javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("TYPE"), VersionedTypes.V26_3.entityDataTypes().varIntType, type));
        }

        final LivingEntity livingEntity = (LivingEntity) entity;
        livingEntity.updateAttributes(new EntityAttribute("minecraft:scale", javaScale(entity, scale), 0.0625F, 16F));
    }

    static float javaScale(final Entity entity, final float bedrockScale) {
        // Salmon at Bedrock scale 0.5, 1 or 1.5 get Java scale 1, since the salmon type carries
        // the size. Babies of compensated types get double the Bedrock scale: 0.5 becomes 1.0.
        // Everything else passes through unchanged.
        if (entity.javaType().is(EntityTypes26_3.SALMON) && (bedrockScale == 0.5F || bedrockScale == 1F || bedrockScale == 1.5F)) {
            return 1F;
        }
        if (hasBedrockBabyRenderCompensation(entity) && entity.entityFlags().contains(ActorFlags.BABY)) {
            return bedrockScale * 2F;
        }
        return bedrockScale;
    }

    private static boolean hasBedrockBabyRenderCompensation(final Entity entity) {
        // Lists the types whose baby scale javaScale doubles. The BABY flag handler re-sends their
        // scale when the flag changes.
        return switch (entity.javaType()) {
            case WOLF, AXOLOTL, MOOSHROOM, FOX, SHEEP, CHICKEN, COW, PIG, BEE, GOAT, OCELOT -> true;
            default -> false;
        };
    }

    /**
     * Compares exact float values: 0.5 gives 0, 1.5 gives 2, and every other scale, including
     * 0.75, gives 1.
     */
    static int salmonType(final float scale) {
        if (scale == 0.5F) return 0;
        if (scale == 1.5F) return 2;
        return 1;
    }

    static String javaSoundVariant(final String bedrockVariant) {
        return switch (bedrockVariant) {
            case "default" -> "classic";
            case "mad" -> "angry";
            default -> bedrockVariant;
        };
    }

    static byte horseFlags(final Set<ActorFlags> bedrockFlags) {
        // TAMED sets 0x02, EATING sets 0x10 and STANDING sets 0x20. For example, a tamed, standing
        // horse gives 0x22.
        byte flags = 0;
        if (bedrockFlags.contains(ActorFlags.TAMED)) flags |= 0x02;
        if (bedrockFlags.contains(ActorFlags.EATING)) flags |= 0x10;
        if (bedrockFlags.contains(ActorFlags.STANDING)) flags |= 0x20;
        return flags;
    }

    /**
     * Covers every horse type except llamas and their subtypes, plus pigs, striders and both
     * nautilus types. Because && binds tighter than ||, the llama exclusion applies only to the
     * horse side.
     */
    static boolean isSaddleable(final EntityTypes26_3 type) {
        return type.isOrHasParent(EntityTypes26_3.ABSTRACT_HORSE) && !type.isOrHasParent(EntityTypes26_3.LLAMA)
            || type.is(EntityTypes26_3.PIG)
            || type.is(EntityTypes26_3.STRIDER)
            || type.is(EntityTypes26_3.NAUTILUS)
            || type.is(EntityTypes26_3.ZOMBIE_NAUTILUS);
    }

    private static void updateSaddle(final UserConnection user, final Entity entity, final boolean saddled) {
        // A null cache means no saddle state has been sent yet, so the first call always sends.
        // Later calls send only when the saddle state changes.
        if (entity.javaSaddled() != null && entity.javaSaddled() == saddled) {
            return;
        }
        entity.setJavaSaddled(saddled);

        // The saddle travels as a separate equipment packet in the SADDLE slot. It carries one
        // mapped saddle when saddled and an empty item when not, and is scheduled through
        // BedrockProtocol.
        final PacketWrapper equipment = PacketWrapper.create(ClientboundPackets26_3.SET_EQUIPMENT, user);
        equipment.write(Types.VAR_INT, entity.javaId());
        equipment.write(Types.BYTE, (byte) EquipmentSlot.SADDLE.ordinal());
        equipment.write(VersionedTypes.V26_3.item, saddled
            ? new StructuredItem(BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:saddle"), 1)
            : StructuredItem.empty());
        equipment.scheduleSend(BedrockProtocol.class);
    }

    /**
     * Returns the boxed number for the five Bedrock numeric data types. A null type or value, or
     * any other type, throws IllegalArgumentException. Every numeric read in this class goes
     * through here, so a mistyped value aborts the whole rewrite call.
     */
    private static Number readNumber(final EntityData data) {
        if (data.dataType() == null || data.getValue() == null) throw new IllegalArgumentException("EntityData " + data.id() + " has null data type or value");

        return switch ((EntityDataTypesBedrock) data.dataType()) {
            case BYTE -> data.<Byte>value();
            case SHORT -> data.<Short>value();
            case INT -> data.<Integer>value();
            case FLOAT -> data.<Float>value();
            case LONG -> data.<Long>value();
            default -> throw new IllegalArgumentException("Unsupported number type: " + data.dataType());
        };
    }

    /**
     * Returns null unless the value is a TAG holding a compound. Otherwise it wraps a copy of the
     * tag in a single firework rocket stack with Name, Count and tag, and hands that stack to the
     * converter.
     */
    static Item fireworkDisplayItem(final EntityData data, final Function<CompoundTag, Item> convert) {
        if (data.dataType() != EntityDataTypesBedrock.TAG
            || !(data.value() instanceof CompoundTag tag)) {
            return null;
        }
        final CompoundTag stack = new CompoundTag();
        stack.putString("Name", "minecraft:firework_rocket");
        stack.putByte("Count", (byte) 1);
        stack.put("tag", tag.copy());
        return convert.apply(stack);
    }

    /**
     * Only splash and lingering potions show an item. Without an ItemRewriter on the connection
     * nothing is sent.
     */
    private static void updatePotionItem(final UserConnection user, final Entity entity, final List<EntityData> javaEntityData) {
        if (!entity.javaType().is(EntityTypes26_3.SPLASH_POTION) && !entity.javaType().is(EntityTypes26_3.LINGERING_POTION)) return;
        final ItemRewriter items = user.get(ItemRewriter.class);
        if (items == null) return;
        javaEntityData.add(new EntityData(entity.getJavaEntityDataIndex("ITEM_STACK"), VersionedTypes.V26_3.entityDataTypes().itemType, potionDisplayItem(entity, items::javaItemStack)));
    }

    /**
     * The lingering flag or the lingering Bedrock type selects the lingering potion. The stored
     * aux value becomes the Damage, or 0 when absent, and a one-item stack is converted to a Java
     * item.
     */
    static Item potionDisplayItem(final Entity entity, final Function<CompoundTag, Item> convert) {
        final String identifier = entity.entityFlags().contains(ActorFlags.LINGERING) || "minecraft:lingering_potion".equals(entity.type())
            ? "minecraft:lingering_potion"
            : "minecraft:splash_potion";
        final EntityData auxiliary = entity.entityData().get(ActorDataIds.AUX_VALUE_DATA);
        final short damage = auxiliary == null ? 0 : readNumber(auxiliary).shortValue();
        final CompoundTag stack = new CompoundTag();
        stack.putString("Name", identifier);
        stack.putShort("Damage", damage);
        stack.putByte("Count", (byte) 1);
        return convert.apply(stack);
    }

    /**
     * These particle types need extra level-event data, which a cloud cannot supply, so
     * cloudParticle returns null for them.
     */
    private static boolean needsLevelEventData(final ParticleType type) {
        return switch (type) {
            case Terrain, BrushDust, IconCrack, Food, FallingDust -> true;
            default -> false;
        };
    }

    /**
     * Returns null when no particle is stored, when no Java mapping exists, or when the type needs
     * level-event data. The mapped particle is copied so the shared mapping is never altered. The
     * three mob spell types get an int color with alpha forced to 0xFF. For example, an effect
     * color of 0x123456 becomes 0xFF123456, and a missing color becomes 0xFF000000.
     */
    static Particle cloudParticle(final Entity entity) {
        final EntityData nativeParticle = entity.entityData().get(ActorDataIds.DATA_PARTICLE);
        if (nativeParticle == null) return null;

        final ParticleType type = ParticleType.getByValue(readNumber(nativeParticle).intValue());
        final BedrockMappingData.JavaParticle mapping = BedrockProtocol.MAPPINGS.getBedrockToJavaLevelEventParticles().get(type);
        if (mapping == null || needsLevelEventData(type)) return null;

        final Particle particle = mapping.particle().copy();
        if (type == ParticleType.MobSpell || type == ParticleType.MobSpellAmbient || type == ParticleType.MobSpellInstantaneous) {
            final EntityData nativeColor = entity.entityData().get(ActorDataIds.EFFECT_COLOR);
            final int color = nativeColor == null ? 0 : readNumber(nativeColor).intValue();
            particle.add(Types.INT, 0xFF000000 | color & 0x00FFFFFF);
        }
        return particle;
    }

    /**
     * The private constructor prevents instances; only the static methods are used.
     */
    private EntityMetadataRewriter() {
    }

}
