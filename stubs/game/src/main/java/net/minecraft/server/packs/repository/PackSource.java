// Stand-in for the game's interface net.minecraft.server.packs.repository.PackSource.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> true;
    PackSource BUILT_IN = () -> true;
    PackSource FEATURE = () -> false;
    PackSource WORLD = () -> false;
    PackSource SERVER = () -> true;

    boolean shouldAddAutomatically();
}
