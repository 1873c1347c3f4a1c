// Stand-in for the game's class net.minecraft.world.entity.player.Player: abilities, inventory, menus and reach as plain state.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends Avatar {
    private int score;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public float experienceProgress;
    public long lastKineticHitFeedbackTime;
    private Optional<GlobalPos> lastDeathLocation = Optional.empty();
    private final GameProfile gameProfile;

    public Player() {
        this(null);
    }

    public Player(final Level level) {
        this(level, null);
    }

    public Player(final Level level, final GameProfile gameProfile) {
        super(null, level);
        this.gameProfile = gameProfile;
        // As the game does: a player with a profile has its id.
        if (gameProfile != null) this.setUUID(gameProfile.id());
    }

    @Override
    public void tick() {
        // A spectator passes through blocks.
        this.noPhysics = this.isSpectator();
        super.tick();
    }

    /**
     * A spectator may not break blocks.
     */
    public boolean blockActionRestricted(final Level level, final BlockPos pos, final GameType gameType) {
        // Only spectator mode is checked here, while in adventure mode the game also refuses
        // unless mayBuild is set or the held item may break the block.
        return gameType == GameType.SPECTATOR;
    }

    @Override
    public Component getName() {
        return this.gameProfile == null ? super.getName() : Component.literal(this.gameProfile.name());
    }

    public Optional<GlobalPos> getLastDeathLocation() {
        return this.lastDeathLocation;
    }

    public void setLastDeathLocation(final Optional<GlobalPos> location) {
        this.lastDeathLocation = location;
    }

    @Override
    public void travel(final Vec3 input) {
        super.travel(input);
    }

    // The stand-in world has no ledges to back off from.
    @Override
    protected Vec3 maybeBackOffFromEdge(final Vec3 movement, final MoverType type) {
        return movement;
    }

    private boolean isAboveGround(final float maxUpStep) {
        return onGround();
    }

    protected void updatePlayerPose() {
        setPose(isSwimming() ? Pose.SWIMMING : isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    public void onUpdateAbilities() {
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public FoodData getFoodData() {
        return this.foodData;
    }

    public boolean isCreative() {
        return this.abilities.instabuild;
    }

    public boolean hasInfiniteMaterials() {
        return this.abilities.instabuild;
    }

    public int getPortalWaitTime() {
        // These are fixed at 1 or 80 here, while the game reads both delays from game rules and
        // keeps them at least 1.
        return this.abilities.invulnerable ? 1 : 80;
    }

    public boolean isScoping() {
        // This is always false here, while the game gives true while a spyglass is in use.
        return false;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public int getScore() {
        return this.score;
    }
}
