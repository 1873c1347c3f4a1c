// Stand-in for the loader's "main" entrypoint type.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {

    void onInitialize();

}
