package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.concurrent.CompletableFuture;

/**
 * The classic animation graph of one installed skin, loading in the background: one playback for
 * the body and one for the first-person view, each made once the graph is there.
 */
public final class BedrockPlayerAnimations {
    private final CompletableFuture<BedrockActorAnimation> animation;
    private BedrockActorAnimation.Playback body;
    private BedrockActorAnimation.Playback firstPersonSource;
    private BedrockActorAnimation.Playback firstPerson;

    public BedrockPlayerAnimations(final CompletableFuture<BedrockActorAnimation> animation) {
        this.animation = animation;
    }

    /**
     * Null while the graph loads or after it failed to load.
     */
    public synchronized BedrockActorAnimation.Playback body() {
        if (body == null && animation.isDone() && !animation.isCompletedExceptionally()) {
            body = animation.join().playback();
        }
        return body;
    }

    /**
     * A playback of its own for the first-person view of the given body playback. Null when the
     * Java hand is drawn instead or there is no body playback.
     */
    public synchronized BedrockActorAnimation.Playback firstPerson(final BedrockActorAnimation.Playback actor, final boolean javaHand) {
        if (javaHand || actor == null) return null;
        if (actor != firstPersonSource) {
            firstPersonSource = actor;
            firstPerson = actor.fork();
        }
        return firstPerson;
    }
}
