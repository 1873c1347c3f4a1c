// Working replacement of the packet library's EntityTypes26_3: the Java client's entity types named here, with registry ids (-1 for abstract ones) and parents.
package com.viaversion.viaversion.api.minecraft.entities;

/**
 * Only the listed types exist here, and their registry ids are fixed in the constants. The
 * library's enum names every entity type and takes its ids from mapping data when the protocol
 * loads.
 */
public enum EntityTypes26_3 {
    ENTITY(-1, null),
    VEHICLE(-1, ENTITY),
    ABSTRACT_BOAT(-1, VEHICLE),
    ABSTRACT_MINECART(-1, VEHICLE),
    COMMAND_BLOCK_MINECART(29, ABSTRACT_MINECART),
    LIVING_ENTITY(-1, ENTITY),
    ARMOR_STAND(5, LIVING_ENTITY),
    PLAYER(155, LIVING_ENTITY),
    MOB(-1, LIVING_ENTITY),
    ABSTRACT_AGEABLE(-1, MOB),
    TAMABLE_ANIMAL(-1, ABSTRACT_AGEABLE),
    ABSTRACT_HORSE(-1, ABSTRACT_AGEABLE),
    ABSTRACT_CHESTED_HORSE(-1, ABSTRACT_HORSE),
    LLAMA(78, ABSTRACT_CHESTED_HORSE),
    TRADER_LLAMA(134, LLAMA),
    HORSE(66, ABSTRACT_HORSE),
    ALLAY(2, MOB),
    AXOLOTL(7, ABSTRACT_AGEABLE),
    BEE(11, ABSTRACT_AGEABLE),
    FOX(54, ABSTRACT_AGEABLE),
    PANDA(96, ABSTRACT_AGEABLE),
    OCELOT(91, ABSTRACT_AGEABLE),
    SHEEP(111, ABSTRACT_AGEABLE),
    SNIFFER(119, ABSTRACT_AGEABLE),
    STRIDER(129, ABSTRACT_AGEABLE),
    TURTLE(137, ABSTRACT_AGEABLE),
    GOAT(62, ABSTRACT_AGEABLE),
    PIG(100, ABSTRACT_AGEABLE),
    CHICKEN(26, ABSTRACT_AGEABLE),
    COW(30, ABSTRACT_AGEABLE),
    MOOSHROOM(86, ABSTRACT_AGEABLE),
    FROG(55, ABSTRACT_AGEABLE),
    RABBIT(108, ABSTRACT_AGEABLE),
    POLAR_BEAR(104, ABSTRACT_AGEABLE),
    ARMADILLO(4, ABSTRACT_AGEABLE),
    HAPPY_GHAST(58, ABSTRACT_AGEABLE),
    CAT(21, TAMABLE_ANIMAL),
    WOLF(148, TAMABLE_ANIMAL),
    PARROT(98, TAMABLE_ANIMAL),
    NAUTILUS(88, TAMABLE_ANIMAL),
    ZOMBIE_NAUTILUS(152, TAMABLE_ANIMAL),
    SNOW_GOLEM(121, MOB),
    SHULKER(112, MOB),
    COPPER_GOLEM(28, MOB),
    PUFFERFISH(107, MOB),
    SALMON(110, MOB),
    TROPICAL_FISH(136, MOB),
    BLAZE(14, MOB),
    CREEPER(32, MOB),
    ENDERMAN(41, MOB),
    SPIDER(124, MOB),
    ZOGLIN(149, MOB),
    GUARDIAN(63, MOB),
    WARDEN(142, MOB),
    WITHER(145, MOB),
    ZOMBIE(150, MOB),
    DROWNED(38, ZOMBIE),
    PIGLIN(101, MOB),
    ABSTRACT_SKELETON(-1, MOB),
    BOGGED(16, ABSTRACT_SKELETON),
    ABSTRACT_RAIDER(-1, MOB),
    PILLAGER(103, ABSTRACT_RAIDER),
    SPELLCASTER_ILLAGER(-1, ABSTRACT_RAIDER),
    GHAST(57, MOB),
    SLIME(117, MOB),
    MAGMA_CUBE(80, SLIME),
    SULFUR_CUBE(-1, SLIME),
    PROJECTILE(-1, ENTITY),
    ABSTRACT_ARROW(-1, PROJECTILE),
    FIREWORK_ROCKET(53, PROJECTILE),
    FISHING_BOBBER(156, PROJECTILE),
    SPLASH_POTION(105, PROJECTILE),
    LINGERING_POTION(106, PROJECTILE),
    ABSTRACT_FIREBALL(-1, ENTITY),
    EYE_OF_ENDER(50, ENTITY),
    END_CRYSTAL(45, ENTITY),
    AREA_EFFECT_CLOUD(3, ENTITY),
    EXPERIENCE_ORB(49, ENTITY),
    TNT(132, ENTITY),
    FALLING_BLOCK(51, ENTITY),
    CUSHION(-1, ENTITY),
    INTERACTION(69, ENTITY),
    ITEM(71, ENTITY),
    TEXT_DISPLAY(131, ENTITY);

    private final int id;
    private final EntityTypes26_3 parent;

    EntityTypes26_3(final int id, final EntityTypes26_3 parent) {
        this.id = id;
        this.parent = parent;
    }

    public int getId() {
        return this.id;
    }

    public boolean is(final EntityTypes26_3 type) {
        return this == type;
    }

    public boolean isOrHasParent(final EntityTypes26_3 type) {
        for (EntityTypes26_3 current = this; current != null; current = current.parent) {
            if (current == type) {
                return true;
            }
        }
        return false;
    }
}
