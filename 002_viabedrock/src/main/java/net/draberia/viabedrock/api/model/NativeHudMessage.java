package net.draberia.viabedrock.api.model;

/**
 * A resolved HUD scene (its JSON, or "" to clear) with the restart flag and the ticks it stays, as
 * NativeHudInputs.resolve builds it for the client's overlay.
 */
public record NativeHudMessage(String scene, boolean restart, int ticks) {
}
