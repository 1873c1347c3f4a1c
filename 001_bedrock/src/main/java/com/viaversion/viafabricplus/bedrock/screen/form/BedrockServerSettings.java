/*
 * Tracks one server settings request per opened settings screen in static state. open sends a
 * request, accept stores the server's form and re-lays out the screen, button offers it, show
 * renders it natively or asks for a fallback, and close replies "closed" if the form was never
 * shown. The fields settings, owner, form and answered tie these steps together, and each method
 * taking a screen ignores any screen other than the tracked one. Replies go through
 * BedrockNativeForms under server_settings/<id>.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.ServerSettingsFormMessage;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;

public final class BedrockServerSettings {
	/**
	 * Used when the form's title is missing, blank or unreadable.
	 */
	static final Component FALLBACK_TITLE = Component.translatable("screen.viafabricplus.bedrock_server_settings");

	/**
	 * Static, so only one settings request exists at a time, and opening another settings screen
	 * replaces it.
	 */
	private static Screen settings;
	private static ClientPacketListener owner;
	private static ServerSettingsFormMessage form;
	/**
	 * Reset only by open; once set, button() offers nothing and close sends nothing.
	 */
	private static boolean answered;

	private BedrockServerSettings() {
	}

	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(ServerSettingsFormPayload.TYPE, ServerSettingsFormPayload.CODEC);
		ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
				ServerSettingsFormPayload.TYPE,
				(payload, context) -> accept(listener, payload.message())
		));
	}

	public static void open(final Screen screen) {
		// Reopening the tracked screen does not send a second request.
		if (settings == screen) {
			return;
		}
		final Minecraft client = Minecraft.getInstance();
		final ClientPacketListener listener = client.getConnection();
		// Requests are made only in a world on a Bedrock connection; otherwise the state is left
		// untouched and no button appears.
		if (client.level != null && listener != null && BedrockInputPermissions.isBedrockConnection()) {
			settings = screen;
			owner = listener;
			form = null;
			answered = false;
			// An empty payload on viabedrock:server_settings asks the server for its settings
			// form.
			listener.send(new ServerboundCustomClickActionPacket(Identifier.parse("viabedrock:server_settings"), Optional.empty()));
		}
	}

	public static Button button(final Screen screen) {
		// Offered only while a received form waits unanswered on the live connection; null means
		// no button.
		if (screen == settings && form != null && !answered && BedrockNativeForms.current(owner)) {
			return Button.builder(title(form), button -> show(screen))
					.width(310)
					.build();
		}
		return null;
	}

	public static void close(final Screen screen) {
		if (screen != settings) {
			return;
		}
		// Replies only if a form arrived and was never shown. Clearing settings afterwards makes
		// any late accept be ignored.
		if (form != null && !answered) {
			BedrockServerSettings.respond(owner, form.formId(), closed());
		}
		settings = null;
		owner = null;
		form = null;
	}

	static void accept(final ClientPacketListener listener, final ServerSettingsFormMessage message) {
		final Minecraft client = Minecraft.getInstance();
		client.execute(() -> {
			// Keeps only the first reply for the current request and connection; later or stale
			// replies are dropped.
			if (listener != owner || settings == null || form != null || !BedrockNativeForms.current(listener)) {
				return;
			}
			form = message;
			if (client.gui.screen() == settings) {
				// Re-running the layout lets the screen ask button() again, now that a form is
				// present.
				settings.resize(settings.width, settings.height);
			}
		});
	}

	static void show(final Screen screen) {
		if (screen != settings || form == null || answered) {
			return;
		}
		// Set before rendering is tried, so a second click or a close sends nothing more, even
		// when the form falls back.
		answered = true;
		final Minecraft client = Minecraft.getInstance();
		final JsonUiProgram program = BedrockUiContext.program(form.context());
		// A missing program, a null scene or an exception all end in the fallback request below.
		if (program != null) {
			try {
				final ServerFormUi resolver = new ServerFormUi(program);
				final JsonObject source = JsonParser.parseString(form.form()).getAsJsonObject();
				final JsonObject scene = resolver.resolve(source);
				if (scene != null) {
					final BedrockCustomFormState state = new BedrockCustomFormState(resolver, source, scene);
					// The settings screen is passed so that dismissing the form returns to it.
					client.gui.setScreen(new NativeUiSceneScreen(BedrockFormController.serverSettings(owner, form.formId(), state, screen)));
					return;
				}
			} catch (final RuntimeException error) {
				ViaFabricPlusBedrock.impl().logger().warn("Could not render native server settings; requesting its ordinary controls", error);
			}
		}
		fallback(owner, form.formId());
	}

	static String path(final int formId) {
		return "server_settings/" + formId;
	}

	static void respond(final ClientPacketListener listener, final int formId, final CompoundTag result) {
		BedrockNativeForms.respond(listener, path(formId), result);
	}

	static void fallback(final ClientPacketListener listener, final int formId) {
		final CompoundTag result = new CompoundTag();
		result.putBoolean("fallback", true);
		respond(listener, formId, result);
	}

	private static CompoundTag closed() {
		final CompoundTag result = new CompoundTag();
		// Tells the server that the settings screen closed without the form being opened.
		result.putBoolean("closed", true);
		return result;
	}

	private static Component title(final ServerSettingsFormMessage message) {
		try {
			// Any parse failure or non-text title falls through to the translated default.
			final JsonElement title = JsonParser.parseString(message.form()).getAsJsonObject().get("title");
			if (title != null && title.isJsonPrimitive() && !title.getAsString().isBlank()) {
				return Component.literal(title.getAsString());
			}
		} catch (final RuntimeException ignored) {
		}
		return FALLBACK_TITLE;
	}
}
