/*
 * Parses a resolved form scene's JSON into a native UI node tree plus a Fallback holding plain
 * title, content and buttons. The fallback comes from the "fallback" object. When the scene also
 * has an object root and format 1, it is projected through ServerFormUi's presentation so that
 * captions and the visible button subset match the native layout, and any failure there keeps the
 * plain version. Every action index in the tree is then checked against the source button count,
 * so a node can only answer with -1 or a real button.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;

/**
 * A parsed native server form scene together with its plain fallback controls.
 */
public record BedrockFormScene(NativeUiScene.Node root, Fallback fallback) {
	/**
	 * The same renderer names are used for parsing and for visible-control validation, so both
	 * accept the same set.
	 */
	private static final Set<String> RENDERERS = Set.of("hover_text_renderer", "live_horse_renderer", "live_player_renderer", "gradient_renderer");

	public static BedrockFormScene parse(final String json) {
		final JsonObject scene = JsonParser.parseString(json).getAsJsonObject();
		final Fallback fallback = fallback(scene);
		final NativeUiScene.Node root = NativeUiScene.parse(json, RENDERERS).root();
		// The check uses the count of all source buttons rather than projected ones; with three
		// source buttons, actions -1 through 2 are valid.
		validateActions(root, fallback.sourceButtonCount());
		return new BedrockFormScene(root, fallback);
	}

	private static void validateActions(final NativeUiScene.Node node, final int count) {
		// Nodes without an action key are not checked, and -1 is allowed as the exit answer.
		if (node.has("action") && (node.action() < -1 || node.action() >= count)) {
			throw new IllegalArgumentException("Invalid native form response index");
		}
		for (final NativeUiScene.Node child : node.children()) {
			validateActions(child, count);
		}
	}

	public static Fallback fallback(final String json) {
		return fallback(JsonParser.parseString(json).getAsJsonObject());
	}

	void validateVisibleControls() {
		NativeUiScene.validateVisibleControls(root, RENDERERS);
	}

	private static Fallback fallback(final JsonObject scene) {
		final JsonObject form = scene.getAsJsonObject("fallback");
		if (form == null) {
			throw new IllegalArgumentException("Missing native form fallback");
		}

		final List<FallbackButton> buttons = new ArrayList<>();
		if (form.has("buttons")) {
			final JsonArray entries = form.getAsJsonArray("buttons");
			// Caps the number of buttons accepted from server data.
			if (entries.size() > 1024) {
				throw new IllegalArgumentException("Too many form buttons");
			}

			for (int index = 0; index < entries.size(); index++) {
				buttons.add(new FallbackButton(index, string(entries.get(index).getAsJsonObject(), "text", "")));
			}
		}

		// A missing flag means false.
		final boolean forceRenderBelow = scene.has("force_render_below") && scene.get("force_render_below").getAsBoolean();
		final Fallback original = new Fallback(string(form, "title", ""), string(form, "content", ""), buttons.size(), buttons, forceRenderBelow);
		// Without an object root and a format, there is no presentation to project.
		if (!scene.has("root") || !scene.get("root").isJsonObject() || !scene.has("format")) {
			return original;
		}
		try {
			if (scene.get("format").getAsInt() != 1) {
				return original;
			}
			final ServerFormUi.Presentation presentation = ServerFormUi.presentation(scene);
			// The presentation must name at least one button and only existing indices; with two
			// source buttons, a key of 2 rejects the whole presentation.
			if (presentation.buttons().isEmpty() || presentation.buttons().keySet().stream().anyMatch(index -> index < 0 || index >= original.sourceButtonCount())) {
				return original;
			}

			final List<FallbackButton> projected = new ArrayList<>();
			// Walks the source buttons in order, keeping their response indices and dropping any
			// the presentation omits; a blank caption keeps the source text. For example, source
			// A, B, C with presentation {0:"", 2:"Go"} yields (0,"A") and (2,"Go").
			for (final FallbackButton button : original.buttons()) {
				final String caption = presentation.buttons().get(button.responseIndex());
				if (caption != null) {
					projected.add(new FallbackButton(button.responseIndex(), caption.isBlank() ? button.caption() : caption));
				}
			}
			return new Fallback(presentation.title(), presentation.content(), original.sourceButtonCount(), projected, forceRenderBelow);
		} catch (final RuntimeException unsupported) {
			return original;
		}
	}

	public static String string(final JsonObject properties, final String key, final String fallback) {
		final JsonElement value = properties.get(key);
		// Objects, arrays and JSON null yield the default, while numbers and booleans come back as
		// their text.
		return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
	}

	/**
	 * responseIndex is the button's position in the source array, kept unchanged through
	 * projection.
	 */
	public record FallbackButton(int responseIndex, String caption) {
	}

	public record Fallback(String title, String content, int sourceButtonCount, List<FallbackButton> buttons, boolean forceRenderBelow) {
		public Fallback {
			// List.copyOf makes the list unmodifiable and rejects null elements.
			buttons = List.copyOf(buttons);
		}

		public Fallback(final String title, final String content, final int sourceButtonCount, final List<FallbackButton> buttons) {
			this(title, content, sourceButtonCount, buttons, false);
		}
	}
}
