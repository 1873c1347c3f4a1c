/*
 * Connects server-driven Bedrock screens to the client's screen stack. `register()` declares the
 * payload type. Every new play connection then gets a receiver that moves each message onto the
 * client thread and into `accept`. `accept` closes, updates or opens a `BedrockDataDrivenScreen`
 * for that connection. Replies, including the close sent when opening fails, go through `send`.
 * `send` packs the edit number, operation, optional binding and value into an NBT tag. It then
 * hands the tag to `BedrockNativeForms.respond` on a `ddui/<screen>` channel.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.draberia.viabedrock.api.model.DataDrivenScreenMessage;
import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;

public final class BedrockDataDrivenScreens {
    private BedrockDataDrivenScreens() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(DataDrivenScreenPayload.TYPE, DataDrivenScreenPayload.CODEC);
        // The receiver is registered per connection at INIT, so it captures that connection's
        // listener. `client.execute` defers handling to the client thread, where screens may be
        // touched.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(DataDrivenScreenPayload.TYPE, (payload, context) -> client.execute(() -> accept(listener, payload.message()))));
    }

    static void accept(ClientPacketListener listener, DataDrivenScreenMessage message) {
        Minecraft client = Minecraft.getInstance();
        // Messages that arrive for a listener that is no longer current are dropped.
        if (!BedrockNativeForms.current(listener)) return;
        // An open screen is reused only if it belongs to this same connection.
        BedrockDataDrivenScreen shown = client.gui.screen() instanceof BedrockDataDrivenScreen screen && screen.owner() == listener ? screen : null;
        // A message with no form means the backend closed the screen, and only a matching open
        // screen is closed. A close for any other screen id is ignored.
        if (message.form() == null) {
            if (shown != null && shown.screen() == message.screen()) shown.closeFromBackend();
            return;
        }
        // The same screen id already on display is updated in place, which keeps the state it has
        // built up.
        if (shown != null && shown.screen() == message.screen()) {
            shown.update(message);
            return;
        }
        try {
            client.gui.setScreen(new BedrockDataDrivenScreen(listener, message));
        } catch (RuntimeException error) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not show a Bedrock data-driven screen", error);
            // Opening failed, so the backend is told to close the screen. The edit number is one
            // past the acknowledged one; for example, acknowledged 4 sends edit 5.
            send(listener, message.screen(), message.acknowledged() + 1L, "close", null, null);
        }
    }

    static void send(ClientPacketListener listener, int screen, long edit, String operation, DataDrivenScreenUi.Binding binding, Object value) {
        CompoundTag payload = new CompoundTag();
        payload.putLong("edit", edit);
        payload.putString("op", operation);
        if (binding != null) {
            payload.putString("store", binding.dataStore());
            payload.putString("property", binding.property());
            payload.putString("path", binding.path());
        }
        // Numbers of any type are widened to double, so an Integer 3 is sent as 3.0. A null value
        // or any other type leaves `value` out of the tag.
        switch (value) {
            case Boolean bool -> payload.putBoolean("value", bool);
            case Number number -> payload.putDouble("value", number.doubleValue());
            case String text -> payload.putString("value", text);
            case null, default -> {
            }
        }
        BedrockNativeForms.respond(listener, "ddui/" + screen, payload);
    }
}
