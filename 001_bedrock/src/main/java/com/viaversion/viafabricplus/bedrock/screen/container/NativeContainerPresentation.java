/*
 * Resolves a container menu's authored scene from the menu kind, validated integer data, slots,
 * cursor bindings, an optional text field and local toggle states. A revision counter rises
 * whenever data, text or toggles change, so callers can tell when to resolve again. While help is
 * active, the help scene is returned instead of the menu. Toggle defaults are read from the first
 * resolved scene and kept for later frames.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.json.GsonTrees;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/// Bedrock-authored inventory/crafting frames.
final class NativeContainerPresentation implements NativeInventoryPresentation {
	private final ContainerUi program;
	private final ContainerUi.Kind kind;
	private final int containerSlots;
	private List<Integer> data;
	private long revision;
	private final Map<String, Boolean> toggles = new HashMap<>();
	private TextField textField;
	private String text;
	private final NativeInventoryHelp help;

	NativeContainerPresentation(ContainerUi program, ContainerUi.Kind kind, List<Integer> data) {
		this(program, kind, kind.containerSlots(), data);
	}

	NativeContainerPresentation(ContainerUi program, ContainerUi.Kind kind, int containerSlots, List<Integer> data) {
		kind.validateContainerSlots(containerSlots);
		this.program = program;
		this.kind = kind;
		this.containerSlots = containerSlots;
		// Help exists only for kinds with a non-negative help topic; otherwise help stays null and
		// openHelp does nothing.
		help = kind.helpTopic() >= 0 ? new NativeInventoryHelp(program::help) : null;
		data(data);
	}

	ContainerUi.Kind kind() {
		return kind;
	}

	List<Integer> data() {
		return data;
	}

	/**
	 * An equal list leaves data and revision untouched. A changed list is copied, so later edits
	 * to the caller's list do not reach this presentation.
	 */
	void data(List<Integer> values) {
		kind.validateData(values);
		if (!values.equals(data)) {
			data = List.copyOf(values);
			revision++;
		}
	}

	@Override
	public long revision() {
		// Polls the text field so that edits bump the revision.
		if (textField != null && !textField.value().equals(text)) {
			text = textField.value();
			revision++;
		}
		// The help revision is added so that help changes also change the value callers compare.
		return revision + (help == null ? 0 : help.revision());
	}

	NativeInventoryHelp help() {
		return help;
	}

	void openHelp() {
		if (help != null) help.open(kind.helpTopic());
	}

	@Override
	public NativeInventoryPresentation.Frame resolve(int menuId, String title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor, Boolean showTags, BundleTooltipUi.View tooltip) {
		if (help != null && help.active()) {
			return new NativeInventoryPresentation.Frame(help.resolve(), containerSlots, Map.of(), Map.of());
		}
		// The text field's current value is bound as #text_box_item_name on a copy of the cursor
		// map, which leaves the caller's map untouched.
		Map<String, JsonElement> bindings = textField == null ? cursor : withText(cursor, textField.value());
		ContainerUi.MenuView view = new ContainerUi.MenuView(menuId, kind, title, slots, bindings, data, containerSlots);
		JsonObject scene = program.resolve(view, tooltip, toggles);
		// Store authored toggle defaults, then resolve again so the scene uses them.
		if (scene != null && defaults(scene.getAsJsonObject("root"))) scene = program.resolve(view, tooltip, toggles);
		// A null scene from either pass is an error rather than an empty frame.
		if (scene == null) throw new IllegalArgumentException("Unresolved native inventory presentation");
		return new NativeInventoryPresentation.Frame(scene, containerSlots, Map.of(), Map.of());
	}

	private static Map<String, JsonElement> withText(Map<String, JsonElement> cursor, String text) {
		Map<String, JsonElement> bindings = new HashMap<>(cursor);
		bindings.put("#text_box_item_name", new JsonPrimitive(text));
		return bindings;
	}

	/**
	 * Walks the scene tree depth first and stores a default for each toggle alias not yet known.
	 * The alias is toggle_view_binding_name when present and non-empty, and name otherwise. The
	 * index is collection_index, or 0 when it is absent. Beacon toggles are skipped. The return
	 * value tells resolve whether to resolve a second time.
	 */
	private boolean defaults(JsonObject node) {
		boolean added = false;
		if (node.has("type") && node.get("type").getAsString().equals("toggle") && kind != ContainerUi.Kind.BEACON) {
			String alias = node.has("toggle_view_binding_name") && !node.get("toggle_view_binding_name").getAsString().isEmpty()
				? node.get("toggle_view_binding_name").getAsString()
				: node.get("name").getAsString();
			// Existing entries are kept, so later frames never reset a toggle the player changed.
			if (!alias.isEmpty() && !toggles.containsKey(alias)) {
				int index = node.has("collection_index") ? node.get("collection_index").getAsInt() : 0;
				toggles.put(alias, NativeUiToggle.parse(GsonTrees.toMinecraft(node).getAsJsonObject()).initialChecked(index));
				added = true;
			}
		}
		if (node.has("children")) {
			for (JsonElement child : node.getAsJsonArray("children")) added |= defaults(child.getAsJsonObject());
		}
		return added;
	}

	/**
	 * True once any toggle default has been stored.
	 */
	boolean localControls() {
		return !toggles.isEmpty();
	}

	TextField textField() {
		return textField;
	}

	void textField(TextField field) {
		textField = field;
	}

	/**
	 * Only aliases already stored are updated, so unknown keys are ignored. The revision rises
	 * once per call that changes at least one value.
	 */
	boolean toggles(Map<String, Boolean> values) {
		boolean changed = false;
		for (Map.Entry<String, Boolean> entry : values.entrySet()) {
			if (!toggles.containsKey(entry.getKey()) || toggles.get(entry.getKey()).equals(entry.getValue())) continue;
			toggles.put(entry.getKey(), entry.getValue());
			changed = true;
		}
		if (changed) revision++;
		return changed;
	}

	/// Text input whose value is bound into the resolved scene.
	interface TextField {
		String value();

		void edit(String text);
	}
}
