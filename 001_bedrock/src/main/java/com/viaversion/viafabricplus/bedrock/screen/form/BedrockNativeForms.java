/*
 * Receives native form payloads for the live connection, builds a form screen on the client
 * thread, and sends answers back as custom click action packets under viabedrock:form/<id>. A
 * custom_form becomes a scene backed by BedrockCustomFormState; any other type becomes an action
 * form with a refreshable source, a parsed scene and text inputs. When no UI program exists or
 * building fails, the client sends a fallback flag asking the server for the ordinary controls.
 * Each send first checks that the owning listener is still the current, connected connection.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;

public final class BedrockNativeForms {
	private BedrockNativeForms() {
	}

	public static void register() {
		// The payload type is registered before any receiver. A receiver is added at each
		// connection init and captures that listener as the form's owner.
		PayloadTypeRegistry.clientboundPlay().register(NativeFormPayload.TYPE, NativeFormPayload.CODEC);
		ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
				NativeFormPayload.TYPE,
				(payload, context) -> accept(listener, payload.message())
		));
	}

	static void accept(final ClientPacketListener owner, final NativeFormMessage message) {
		final Minecraft client = Minecraft.getInstance();
		// Screen work must run on the client thread; the connection check runs there, so forms for
		// a dropped connection are discarded.
		client.execute(() -> {
			if (!current(owner)) {
				return;
			}
			// The death screen may hold the form back and later call accept again, which repeats
			// every check.
			if (owner instanceof BedrockDeathScreenUpdates.Owner deaths && deaths.bedrockDeathScreens().deferForm(client.player, () -> accept(owner, message))) {
				return;
			}
			final JsonUiProgram program = BedrockUiContext.program(message.context());
			// Without a UI program for this context, nothing can be rendered natively.
			if (program == null) {
				fallback(owner, message.formId());
				return;
			}

			try {
				final ServerFormUi resolver = new ServerFormUi(program);
				final JsonObject form = JsonParser.parseString(message.form()).getAsJsonObject();
				// A missing type field throws, and the catch below turns that into a fallback.
				final boolean custom = "custom_form".equals(form.get("type").getAsString());
				// The action source keeps the resolver so refresh() can re-resolve, and it
				// preloads images through NativeUiImages.
				final BedrockActionFormSource action = custom ? null : new BedrockActionFormSource(resolver, form, NativeUiImages::preload);
				final JsonObject scene = custom ? resolver.resolve(form) : action.resolve();
				// A null scene means the resolver cannot express this form.
				if (scene == null) {
					throw new IllegalArgumentException("Unsupported native form");
				}
				if (custom) {
					final BedrockCustomFormState state = new BedrockCustomFormState(resolver, form, scene);
					client.gui.setScreen(new NativeUiSceneScreen(new BedrockFormController(owner, message.formId(), state.scene(), state)));
				} else {
					// The action scene is serialised once and parsed twice: into the node tree
					// with its fallback, and into the text inputs.
					final String source = scene.toString();
					client.gui.setScreen(new NativeUiSceneScreen(new BedrockFormController(owner, message.formId(), BedrockFormScene.parse(source), null, BedrockActionFormText.parse(source), action)));
				}
			} catch (final RuntimeException error) {
				ViaFabricPlusBedrock.impl().logger().warn("Could not render native form; requesting its ordinary controls", error);
				fallback(owner, message.formId());
			}
		});
	}

	/**
	 * Clears the form dialog currently shown for this connection.
	 */
	public static void clearDialog(final ClientPacketListener owner) {
		if (!current(owner)) {
			return;
		}
		final Minecraft client = Minecraft.getInstance();
		final Screen screen = client.gui.screen();
		// Native screens handle clearing themselves, while a fallback screen is closed only when
		// its clearDialog returns true for this owner.
		if (screen instanceof NativeUiSceneScreen authored) {
			authored.clearDialog();
		} else if (screen instanceof BedrockFallbackFormScreen fallback && fallback.clearDialog(owner)) {
			client.gui.setScreen(null);
		}
	}

	static void fallback(final ClientPacketListener owner, final int formId) {
		final CompoundTag result = new CompoundTag();
		result.putBoolean("fallback", true);
		respond(owner, formId, result);
	}

	static boolean current(final ClientPacketListener owner) {
		final ClientPacketListener listener = Minecraft.getInstance().getConnection();
		// Compares by reference with the live connection and requires it to still be open; a null
		// owner is never current.
		return owner != null && listener == owner && owner.getConnection().isConnected();
	}

	static void respond(final ClientPacketListener owner, final int formId, final int button) {
		if (!current(owner)) {
			return;
		}
		final CompoundTag result = new CompoundTag();
		// Any negative button, not only -1, is sent as exit; for example, 2 becomes button_id 2.
		if (button < 0) {
			result.putBoolean("exit", true);
		} else {
			result.putInt("button_id", button);
		}
		respond(owner, formId, result);
	}

	static void respond(final ClientPacketListener owner, final int formId, final CompoundTag result) {
		respond(owner, "form/" + formId, result);
	}

	static void respond(final ClientPacketListener owner, final String path, final CompoundTag result) {
		if (!current(owner)) {
			return;
		}
		// The path goes under the viabedrock namespace, so form 7 is answered on
		// viabedrock:form/7.
		owner.send(new ServerboundCustomClickActionPacket(Identifier.fromNamespaceAndPath("viabedrock", path), Optional.of(result)));
	}
}
