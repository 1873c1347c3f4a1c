/*
 * Names the Bedrock actor data field ids and turns a wire id back into its constant. The ids are
 * sparse, with gaps such as 9–10 and 19–35, so values()[id] would give the wrong constant.
 * Instead, a static map keyed by getValue() does the reverse lookup. Ids with no constant resolve
 * to null. Callers read the numeric id through getValue() and recover the constant through
 * getByValue().
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Ids of the Bedrock actor data fields.
 */
public enum ActorDataIds {

    RESERVED_0(0),
    STRUCTURAL_INTEGRITY(1),
    VARIANT(2),
    COLOR_INDEX(3),
    NAME(4),
    OWNER(5),
    TARGET(6),
    AIR_SUPPLY(7),
    EFFECT_COLOR(8),
    HURT(11),
    HURT_DIR(12),
    ROW_TIME_LEFT(13),
    ROW_TIME_RIGHT(14),
    VALUE(15),
    DISPLAY_TILE_RUNTIME_ID(16),
    DISPLAY_OFFSET(17),
    CUSTOM_DISPLAY(18),
    AUX_VALUE_DATA(36),
    LEASH_HOLDER(37),
    RESERVED_038(38),
    MARK_VARIANT(43),
    BLOCK_TARGET(47),
    INV(48),
    TARGET_A(49),
    TARGET_B(50),
    TARGET_C(51),
    AERIAL_ATTACK(52),
    RESERVED_053(53),
    RESERVED_054(54),
    FUSE_TIME(55),
    SEAT_LOCK_PASSENGER_ROTATION(57),
    SEAT_LOCK_PASSENGER_ROTATION_DEGREES(58),
    SEAT_ROTATION_OFFSET_DEGREES(60),
    DATA_RADIUS(61),
    DATA_WAITING(62),
    DATA_PARTICLE(63),
    PEEK_ID(64),
    ATTACH_FACE(65),
    ATTACHED(66),
    ATTACH_POS(67),
    COMMAND_NAME(71),
    LAST_COMMAND_OUTPUT(72),
    TRACK_COMMAND_OUTPUT(73),
    DATA_SPELL_CASTING_COLOR(77),
    DATA_LIFETIME_TICKS(78),
    POSE_INDEX(79),
    NAMETAG_ALWAYS_SHOW(81),
    COLOR_2_INDEX(82),
    BALLOON_ANCHOR(85),
    PUFFED_STATE(86),
    AGENT(88),
    SITTING_AMOUNT(89),
    SITTING_AMOUNT_PREVIOUS(90),
    EATING_COUNTER(91),
    RESERVED_092(92),
    LAYING_AMOUNT(93),
    LAYING_AMOUNT_PREVIOUS(94),
    INTERACT_TEXT(100),
    TRADE_TIER(101),
    MAX_TRADE_TIER(102),
    SKIN_ID(104),
    COMMAND_BLOCK_TICK_DELAY(106),
    COMMAND_BLOCK_EXECUTE_ON_FIRST_TICK(107),
    AMBIENT_SOUND_INTERVAL(108),
    AMBIENT_SOUND_INTERVAL_RANGE(109),
    AMBIENT_SOUND_EVENT_NAME(110),
    HITBOX(118),
    FREEZING_EFFECT_STRENGTH(120),
    GOAT_HORN_COUNT(122),
    HEARTBEAT_INTERVAL_TICKS(125),
    HEARTBEAT_SOUND_EVENT(126),
    PLAYER_LAST_DEATH_POS(127),
    PLAYER_LAST_DEATH_DIMENSION(128),
    PLAYER_HAS_DIED(129),
    SEAT_THIRD_PERSON_CAMERA_RADIUS(134),
    SEAT_CAMERA_RELAX_DISTANCE_SMOOTHING(135),
    NAMEPLATE_RENDER_DISTANCE_MAX(136);

    /**
     * Reverse index from wire id to constant. It is filled once when the class loads and after
     * that is only read, by getByValue.
     */
    private static final Int2ObjectMap<ActorDataIds> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        // The map is filled here and not in the constructor because an enum constructor may not
        // use a non-constant static field; by the time this block runs, every constant exists.
        // Every listed value is distinct, so no put replaces an earlier entry.
        for (final ActorDataIds value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Returns the constant for a wire id, or null when none is listed. For example, 11 gives HURT,
     * while 9 and 10 fall in a gap and give null, so callers must check for null.
     */
    public static ActorDataIds getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    /**
     * The Bedrock network id, not the ordinal: HURT has ordinal 9 but value 11.
     */
    private final int value;

    ActorDataIds(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
