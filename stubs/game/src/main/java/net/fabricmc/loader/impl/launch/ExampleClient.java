// Stand-in for the loader's client launcher, as the README's start command runs it: starts the mods on the class path through their fabric.mod.json and prints what they registered.
package net.fabricmc.loader.impl.launch;

import java.util.Map;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundConfigurationChannelEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class ExampleClient {

    private ExampleClient() {
    }

    public static void main(final String[] args) throws Exception {
        final FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.load(Thread.currentThread().getContextClassLoader());
        for (final FabricLoaderImpl.Mod mod : loader.mods()) {
            System.out.println("mod " + mod.id() + ": main " + mod.entrypoints("main") + ", client " + mod.entrypoints("client") + ", mixins " + mod.mixins());
        }
        final int blocksBefore = BuiltInRegistries.BLOCK.size();
        loader.start();

        System.out.println("blocks registered: " + (BuiltInRegistries.BLOCK.size() - blocksBefore));
        for (final FabricLoaderImpl.Mod mod : loader.mods()) {
            for (final Block block : BuiltInRegistries.BLOCK) {
                final Identifier id = BuiltInRegistries.BLOCK.getKey(block);
                if (id.getNamespace().equals(mod.id())) {
                    System.out.println("  block " + id + " (" + block.getStateDefinition().getPossibleStates().size() + " states)");
                }
            }
        }
        for (final PayloadTypeRegistryImpl<?> registry : new PayloadTypeRegistryImpl<?>[]{
            PayloadTypeRegistryImpl.CLIENTBOUND_CONFIGURATION, PayloadTypeRegistryImpl.SERVERBOUND_CONFIGURATION,
            PayloadTypeRegistryImpl.CLIENTBOUND_PLAY, PayloadTypeRegistryImpl.SERVERBOUND_PLAY
        }) {
            System.out.println("payload types, " + registry.name() + ": " + registry.ids().stream().map(Identifier::toString).sorted().toList());
        }
        System.out.println("configuration receivers: " + ClientConfigurationNetworkAddon.globalReceivers().stream().map(Identifier::toString).sorted().toList());
        final Map<String, Event<?>> events = Map.of(
            "client tick start", ClientTickEvents.START_CLIENT_TICK,
            "client tick end", ClientTickEvents.END_CLIENT_TICK,
            "play init", ClientPlayConnectionEvents.INIT,
            "play join", ClientPlayConnectionEvents.JOIN,
            "play disconnect", ClientPlayConnectionEvents.DISCONNECT,
            "configuration init", ClientConfigurationConnectionEvents.INIT,
            "configuration disconnect", ClientConfigurationConnectionEvents.DISCONNECT,
            "configuration channel register", ServerboundConfigurationChannelEvents.REGISTER
        );
        events.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEach(event -> System.out.println("listeners, " + event.getKey() + ": " + event.getValue().listenerCount()));
        for (final SettingGroup group : ViaFabricPlus.api().settings().groups()) {
            final JsonObject values = new JsonObject();
            group.write(values);
            System.out.println("settings " + group.id() + ": " + values);
        }
    }
}
