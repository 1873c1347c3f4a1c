/*
 * Names the Bedrock actor flags by bit index and maps an index back to its constant. The indices
 * are sparse and run up to 127, so a static map keyed by getValue() does the reverse lookup, and
 * unlisted bits resolve to null. Bits 64 and up, LAYING_DOWN through NAMEPLATE_DEPTH_TESTED, lie
 * past the 64 bits of a single long.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Bit indices of the Bedrock actor flags.
 */
public enum ActorFlags {

    ONFIRE(0),
    SNEAKING(1),
    RIDING(2),
    SPRINTING(3),
    USINGITEM(4),
    INVISIBLE(5),
    INLOVE(7),
    SADDLED(8),
    POWERED(9),
    IGNITED(10),
    BABY(11),
    CRITICAL(13),
    NOAI(16),
    SILENT(17),
    WALLCLIMBING(18),
    CANCLIMB(19),
    CANSWIM(20),
    CANFLY(21),
    CANWALK(22),
    RESTING(23),
    SITTING(24),
    ANGRY(25),
    INTERESTED(26),
    CHARGED(27),
    TAMED(28),
    ORPHANED(29),
    LEASHED(30),
    SHEARED(31),
    GLIDING(32),
    ELDER(33),
    MOVING(34),
    BREATHING(35),
    CHESTED(36),
    STACKABLE(37),
    SHOW_BOTTOM(38),
    STANDING(39),
    SHAKING(40),
    IDLING(41),
    CASTING(42),
    CHARGING(43),
    CAN_POWER_JUMP(45),
    CAN_DASH(46),
    LINGERING(47),
    HAS_COLLISION(48),
    HAS_GRAVITY(49),
    FIRE_IMMUNE(50),
    DANCING(51),
    ENCHANTED(52),
    RETURNTRIDENT(53),
    IS_TRANSFORMING(55),
    DAMAGENEARBYMOBS(56),
    SWIMMING(57),
    BRIBED(58),
    IS_PREGNANT(59),
    LAYING_EGG(60),
    EATING(63),
    LAYING_DOWN(64),
    SNEEZING(65),
    TRUSTING(66),
    ROLLING(67),
    SCARED(68),
    BLOCKING(72),
    SLEEPING(76),
    IS_ILLAGER_CAPTAIN(82),
    STUNNED(83),
    ROARING(84),
    DELAYED_ATTACK(85),
    IS_AVOIDING_MOBS(86),
    IS_AVOIDING_BLOCK(87),
    FACING_TARGET_TO_RANGE_ATTACK(88),
    IS_IN_UI(90),
    STALKING(91),
    EMOTING(92),
    CELEBRATING(93),
    ADMIRING(94),
    CELEBRATING_SPECIAL(95),
    OUT_OF_CONTROL(96),
    RAM_ATTACK(97),
    PLAYING_DEAD(98),
    CROAKING(101),
    EAT_MOB(102),
    JUMP_GOAL_JUMP(103),
    EMERGING(104),
    SNIFFING(105),
    DIGGING(106),
    SONIC_BOOM(107),
    HAS_DASH_COOLDOWN(108),
    PUSH_TOWARDS_CLOSEST_SPACE(109),
    SCENTING(110),
    RISING(111),
    FEELING_HAPPY(112),
    SEARCHING(113),
    CRAWLING(114),
    TIMER_FLAG_1(115),
    TIMER_FLAG_2(116),
    TIMER_FLAG_3(117),
    ROTATION_LOCKED_TO_VEHICLE(126),
    NAMEPLATE_DEPTH_TESTED(127);

    /**
     * Reverse index from bit index to flag. It is built once in the static block below and only
     * read afterwards.
     */
    private static final Int2ObjectMap<ActorFlags> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        // An enum constructor cannot write a non-constant static field, so the map is filled here,
        // after every constant has been created. No two flags share a value, so no entry is
        // overwritten.
        for (final ActorFlags value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Returns the flag for a bit index, or null for a bit with no constant. For example, 7 gives
     * INLOVE, and 6, which falls in a gap, gives null.
     */
    public static ActorFlags getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    /**
     * The bit index itself, which differs from the ordinal: INLOVE is ordinal 6 but bit 7.
     */
    private final int value;

    ActorFlags(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
