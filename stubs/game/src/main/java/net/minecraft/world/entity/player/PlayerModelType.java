// Stand-in for the game's enum net.minecraft.world.entity.player.PlayerModelType.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM("slim"),
    WIDE("default");

    private final String id;

    PlayerModelType(final String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }
}
