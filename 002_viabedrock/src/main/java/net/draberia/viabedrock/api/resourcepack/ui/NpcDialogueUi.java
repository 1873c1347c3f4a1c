/*
 * Builds the JSON scene for an NPC's dialogue screen and for its editor by running the UI program
 * with a controller that supplies values and tags nodes. resolveDialogue and resolve each gather
 * fixed text values, plus one row per button or action for the npc_buttons collection. They then
 * subclass the shared Controller so that button nodes receive either an action number or an editor
 * command. scene() runs the program on the host screen and wraps the resulting root. placeholder
 * resolves the editor again and searches the tree for the edit box bound to a text input; nothing
 * is cached between calls.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves NPC scenes through npc_interact_screen.json: the dialogue a player sees (format 1) and
 * the editor of an NPC (format 2). Scenes are {format, response_id, conversation: {title}, root}.
 */
public final class NpcDialogueUi {

    /**
     * Host control names handed to program.resolve through scene(); the dialogue and the editor
     * each use their own.
     */
    static final String DIALOGUE = "npc_interact.npc_screen";
    static final String EDITOR = "npc_interact.npc_editor_screen";

    private final JsonUiProgram program;

    public NpcDialogueUi(final JsonUiProgram program) {
        this.program = program;
    }

    /**
     * Dialogue inputs: {"response_id", "name", "dialogue", "buttons": [{"text", "action"}], "actor"}.
     * A button node answers with its button's action (0..255), the close button with -1; an actor
     * portrait node names the NPC's runtime id as "actor".
     */
    public JsonObject resolveDialogue(final JsonObject inputs) {
        // rows and actions are filled in the same order, so row k of the collection and
        // actions.get(k) describe the same button; the button override depends on this pairing by
        // scope index.
        final List<Map<String, JsonElement>> rows = new ArrayList<>();
        final List<Integer> actions = new ArrayList<>();
        final JsonElement buttons = inputs.get("buttons");
        if (buttons != null && buttons.isJsonArray()) for (final JsonElement entry : buttons.getAsJsonArray()) {
            final JsonObject button = entry.getAsJsonObject();
            // A button entry without an action fails here with an exception; a value such as 300
            // reads fine as an int and is rejected by the range check below.
            final int action = button.get("action").getAsInt();
            if (action < 0 || action > 255) throw new IllegalArgumentException("Invalid NPC button action");
            rows.add(Map.of("#button_text", new JsonPrimitive(JsonUiProgram.string(button, "text"))));
            actions.add(action);
        }
        // The anonymous controller captures actions and inputs, so button and decorate can read
        // them while the program resolves.
        final Controller controller = new Controller(Map.of(
            "#title_text", new JsonPrimitive(JsonUiProgram.string(inputs, "name")),
            "#dialogue_text", new JsonPrimitive(JsonUiProgram.string(inputs, "dialogue"))
        ), rows) {
            @Override
            void button(final JsonObject node, final String target, final UiBindings.Scope scope) {
                // A node in an npc_buttons row takes the action at its row index, e.g. row 1 of
                // buttons with actions 4 and 7 gets 7; a close mapping outside a row gets -1, and
                // any other target leaves the node untouched.
                if (scope != null && scope.collection().equals(COLLECTION)) node.addProperty("action", actions.get(scope.index()));
                else if (target.equals("button.menu_exit")) node.addProperty("action", -1);
            }

            @Override
            public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved,
                                 final UiBindings.Scope scope) {
                // The shared decorate runs first, so a node can be tagged as a button and also
                // receive the actor.
                super.decorate(node, control, resolved, scope);
                // Every node with the portrait renderer receives the actor input exactly as given.
                if ("actor_portrait_renderer".equals(JsonUiProgram.string(node, "renderer"))) node.add("actor", inputs.get("actor"));
            }
        };
        // A missing response_id throws here; the NPC name serves as the conversation title too.
        return this.scene(DIALOGUE, controller, 1, inputs.get("response_id").getAsString(), JsonUiProgram.string(inputs, "name"));
    }

    /**
     * The editor's main page (name, dialogue, the list of actions) or the page of the action being
     * edited. Edit boxes carry their text input as "input": {"index"}; a button mapped to
     * "button.npc_<command>" carries the editor command, with the row as "selection" in the action
     * list, and the close button the command "close".
     */
    public JsonObject resolve(final NpcEditorState state) {
        // One row per action, captioned with its button name from text input 2 + 2k; e.g. action 1
        // shows text(4).
        final List<Map<String, JsonElement>> rows = new ArrayList<>();
        for (int action = 0; action < state.actionCount(); action++) {
            rows.add(Map.of("#button_text", new JsonPrimitive(state.text(2 + 2 * action))));
        }
        final Map<String, JsonElement> globals = new HashMap<>();
        globals.put("#title_text", new JsonPrimitive(state.text(0)));
        // Both page flags derive from editing: -1 selects the main page, any action index the
        // action page.
        globals.put("#is_main_page", new JsonPrimitive(state.editing() < 0));
        globals.put("#is_action_page", new JsonPrimitive(state.editing() >= 0));
        // Maps edit box names to text inputs. The map must be mutable because the action page adds
        // two boxes; e.g. with editing 1 it adds button_name_box 4 and command_box 5.
        final Map<String, Integer> inputs = new HashMap<>(Map.of("name_box", 0, "dialogue_box", 1));
        if (state.editing() >= 0) {
            inputs.put("button_name_box", 2 + 2 * state.editing());
            inputs.put("command_box", 3 + 2 * state.editing());
        }
        // Each mapped box also gets its current text as a value named after it, e.g.
        // #name_box_text from input 0.
        for (final var input : inputs.entrySet()) globals.put("#" + input.getKey() + "_text", new JsonPrimitive(state.text(input.getValue())));
        final Controller controller = new Controller(globals, rows) {
            @Override
            void button(final JsonObject node, final String target, final UiBindings.Scope scope) {
                if (target.equals("button.menu_exit")) {
                    // The close button always maps to the command close, whatever the scope.
                    node.addProperty("command", "close");
                } else if (target.startsWith("button.npc_")) {
                    // The command is the target after the prefix: button.npc_add_action gives
                    // add_action, as NpcEditorState.activate expects.
                    node.addProperty("command", target.substring("button.npc_".length()));
                    // Only buttons inside an action row carry a selection, so edit_action relies
                    // on a row button to name its action.
                    if (scope != null && scope.collection().equals(COLLECTION)) node.addProperty("selection", scope.index());
                }
            }

            @Override
            public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved,
                                 final UiBindings.Scope scope) {
                super.decorate(node, control, resolved, scope);
                // Found by the node's name; a name missing from inputs, or a node that is not an
                // edit box, gets no input tag.
                final Integer index = inputs.get(JsonUiProgram.string(node, "name"));
                if (index != null && "edit_box".equals(JsonUiProgram.string(node, "type"))) {
                    final JsonObject input = new JsonObject();
                    input.addProperty("index", index);
                    node.add("input", input);
                }
            }
        };
        // The NPC name, text 0, is both the screen title and the conversation title.
        return this.scene(EDITOR, controller, 2, state.responseId(), state.text(0));
    }

    /**
     * The translated place_holder_text of the editor's edit box for a text input, or "".
     */
    public String placeholder(final NpcEditorState state, final int index) {
        // The whole editor is resolved again to find the box. An index with no tagged edit box,
        // e.g. an action's input while on the main page, yields an empty string.
        final JsonObject node = input(this.resolve(state).getAsJsonObject("root"), index);
        final String text = node == null ? "" : JsonUiProgram.string(node, "place_holder_text");
        // Only a non-empty place_holder_text is passed to translate.
        return text.isEmpty() ? "" : this.program.translate(text);
    }

    private static JsonObject input(final JsonObject node, final int index) {
        // Depth-first, a node before its children; the first match found is returned.
        if (node.get("input") instanceof JsonObject input && input.get("index").getAsInt() == index) return node;
        if (node.has("children")) for (final JsonElement child : node.getAsJsonArray("children")) {
            final JsonObject found = input(child.getAsJsonObject(), index);
            if (found != null) return found;
        }
        return null;
    }

    private JsonObject scene(final String host, final Controller controller, final int format, final String responseId,
                             final String title) {
        final JsonUiProgram.Resolution resolution = this.program.resolve(host, controller);
        // A missing root or any missing template rejects the scene with an exception instead of
        // returning a partial tree.
        if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) {
            throw new IllegalArgumentException("Incomplete authored NPC scene");
        }
        final JsonObject scene = new JsonObject();
        // The format tells the two kinds of scene apart: 1 for dialogue, 2 for the editor.
        scene.addProperty("format", format);
        scene.addProperty("response_id", responseId);
        final JsonObject conversation = new JsonObject();
        conversation.addProperty("title", title);
        scene.add("conversation", conversation);
        scene.add("root", resolution.root());
        return scene;
    }

    /**
     * Fixed values plus the npc_buttons collection; button nodes are handed to button() with the
     * target of their first mapping.
     */
    private abstract static class Controller extends HudFactoryUi {

        /**
         * The one collection this controller owns; both NPC screens put their rows here.
         */
        static final String COLLECTION = "npc_buttons";
        private final List<Map<String, JsonElement>> rows;

        Controller(final Map<String, JsonElement> globals, final List<Map<String, JsonElement>> rows) {
            super("", "", globals);
            // The rows are copied into an immutable list, so later changes to the caller's list do
            // not reach the controller.
            this.rows = List.copyOf(rows);
        }

        abstract void button(JsonObject node, String target, UiBindings.Scope scope);

        @Override
        public boolean ownsCollection(final String name) {
            return name.equals(COLLECTION);
        }

        @Override
        public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
            // npc_buttons has no collection-level values; any other name is handled by the
            // superclass.
            return name.equals(COLLECTION) ? new UiBindings.Collection(this.rows, Map.of()) : super.collection(name, parent);
        }

        @Override
        public Map<String, JsonElement> bindings(final UiBindings.Scope scope) {
            // Outside a row, or with an index past the last row, only the fixed values apply.
            if (scope == null || !scope.collection().equals(COLLECTION) || scope.index() >= this.rows.size()) return this.globals();
            final Map<String, JsonElement> values = new HashMap<>(this.globals());
            // Row values are put last, so they override fixed values of the same key.
            values.putAll(this.rows.get(scope.index()));
            return values;
        }

        @Override
        public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved,
                             final UiBindings.Scope scope) {
            // Only button nodes with mappings are considered; the first mapping with a non-empty
            // target decides, and later ones are ignored.
            if (!"button".equals(JsonUiProgram.string(node, "type")) || !node.has("button_mappings")) return;
            for (final JsonElement mapping : node.getAsJsonArray("button_mappings")) {
                final String target = JsonUiProgram.string(mapping.getAsJsonObject(), "to_button_id");
                if (!target.isEmpty()) {
                    this.button(node, target, scope);
                    return;
                }
            }
        }
    }
}
