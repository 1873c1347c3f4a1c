package net.draberia.viabedrock.api.model;

/**
 * The player's posture as Bedrock predicts it. Swimming and crawling come from outside (the
 * client's swim rule and the server's crawling flag); sneaking follows from the input and from
 * the room around the player.
 */
public record PlayerPosture(boolean swimming, boolean crawling, boolean sneaking) {

    public static final PlayerPosture STANDING = new PlayerPosture(false, false, false);

    /**
     * The posture for the next tick. Riding, spectating, gliding and spin attacks (excluded) end
     * sneaking, as do swimming and crawling. Otherwise the player sneaks while holding shift
     * without flying, and is made to sneak when forced and there is room to crouch but not to
     * stand.
     */
    public PlayerPosture next(final Space space, final Input input) {
        final boolean sneaking = !input.excluded() && !this.swimming && !this.crawling
            && (input.shift() && !input.flying() || input.forced() && !space.standing() && space.crouching());
        return new PlayerPosture(this.swimming, this.crawling, sneaking);
    }

    /**
     * Whether this posture slows movement input: crawling, or sneaking, which in water only slows
     * while shift is held. Flying never slows.
     */
    public boolean slowsMovementInput(final boolean shift, final boolean flying, final boolean inWater) {
        return !flying && (this.crawling || this.sneaking && (!inWater || shift));
    }

    /**
     * Which postures fit where the player stands.
     */
    public record Space(boolean standing, boolean crouching, boolean swimming) {
    }

    /**
     * One tick of input: the shift key, flying, a state that excludes sneaking, being in water,
     * the squared movement input, and whether a lack of room forces a lower posture.
     */
    public record Input(boolean shift, boolean flying, boolean excluded, boolean inWater, float movement, boolean forced) {
    }

}
