// Stand-in for the game's interface net.minecraft.server.packs.repository.PackSource.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = new PackSource() {
    };
    PackSource SERVER = new PackSource() {
    };
}
