/*
 * Maps a cooking book toggle node to the furnace option it edits and applies toggle events to
 * FurnaceOptions. parse validates the node once. options checks an event against the parsed
 * control and copies the current options with one field changed. snapshot builds options from a
 * book's state.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/// Binding for a cooking book toggle: tab, filter or layout.
record NativeCookingPreferenceControl(NativeCookingPreferenceControl.Kind kind, int index) {
	static NativeCookingPreferenceControl parse(NativeUiScene.Node node) {
		if (!node.type().equals("toggle")) return null;
		JsonElement state = node.get("toggle_state");
		// The node must carry a boolean toggle_state and no slot, inventory action, recipe action
		// or command binding.
		if (state == null || !state.isJsonPrimitive() || !state.getAsJsonPrimitive().isBoolean()
			|| node.has("inventory_slot") || node.has("inventory_actions") || node.has("recipe_actions") || node.has("inventory_command")) {
			throw new IllegalArgumentException("Unbound native cooking preference");
		}
		Kind kind = switch (node.string("toggle_name", "")) {
			case "navigation_tab" -> Kind.TAB;
			case "toggle.enable_filtering" -> Kind.FILTER;
			case "layout_toggle" -> Kind.LAYOUT;
			default -> throw new IllegalArgumentException("Unsupported native cooking toggle group");
		};
		NativeUiToggle toggle = NativeUiToggle.parse(node.properties());
		// Tabs need a forced index from 1 to 5 and layouts one from 1 to 2. The filter needs none
		// and stores -1 instead.
		if (kind != Kind.FILTER && (toggle.forcedIndex() < 1 || toggle.forcedIndex() > (kind == Kind.TAB ? 5 : 2))) {
			throw new IllegalArgumentException("Native preference has no authored selection index");
		}
		// Global wildcard scopes are rejected.
		NativeUiInput input = NativeUiInput.parse(node.properties());
		if (input.options().wildcard() && input.options().wildcardScope() == NativeUiInput.Scope.GLOBAL) {
			throw new IllegalArgumentException("Unsupported recursive native global wildcard");
		}
		return new NativeCookingPreferenceControl(kind, kind == Kind.FILTER ? -1 : toggle.forcedIndex());
	}

	FurnaceOptions options(FurnaceOptions current, boolean forcedLayout, NativeUiToggle.Change change) {
		String group = switch (kind) {
			case TAB -> "navigation_tab";
			case FILTER -> "toggle.enable_filtering";
			case LAYOUT -> "layout_toggle";
		};
		// The event's group symbol must match this kind's group, and for tabs and layouts its
		// index must equal the parsed one. Filter events only supply their checked state.
		if (change.group() != NativeUiInput.symbol(group) || kind != Kind.FILTER && change.index() != index) {
			throw new IllegalArgumentException("Native preference event differs from its control");
		}
		// A forced layout rejects layout events instead of changing the layout.
		if (kind == Kind.LAYOUT && forcedLayout) throw new IllegalArgumentException("Unsupported forced native layout preference");
		return new FurnaceOptions(current.furnaceType(),
			kind == Kind.TAB ? change.index() : current.leftTab(),
			kind == Kind.FILTER ? change.checked() : current.filtering(),
			kind == Kind.LAYOUT ? change.index() : current.layout());
	}

	static FurnaceOptions snapshot(CookingUi.Family family, CookingUi.Book book) {
		// Furnace, blast furnace and smoker map to types 1, 2 and 3.
		int type = switch (family) {
			case FURNACE -> 1;
			case BLAST_FURNACE -> 2;
			case SMOKER -> 3;
		};
		return new FurnaceOptions(type, book.tab(), book.filtering(), book.effectiveLayout());
	}

	enum Kind { TAB, FILTER, LAYOUT }
}
