// Stand-in for the game's interface net.minecraft.world.entity.PlayerRideableJumping.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    void onPlayerJump(int power);

    boolean canJump();

    void handleStartJump(int power);

    void handleStopJump();

    default int getJumpCooldown() {
        return 0;
    }
}
