package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The NPC editor a player with the rights opens on an NPC: its name, its dialogue text and its
 * button actions, each a button name and a command. Edits queue the requests that tell the server,
 * as Bedrock's NPC request types.
 *
 * <p>Text inputs: 0 the name, 1 the dialogue, then 2 + 2k the button name and 3 + 2k the command of
 * action k. The source is {"response_id", "name", "dialogue", "actions": [{"button_name",
 * "data"}]}.</p>
 */
public final class NpcEditorState {

    public static final int MAX_NAME = 32;
    public static final int MAX_DIALOGUE = 1024;
    public static final int MAX_BUTTON_NAME = 64;
    public static final int MAX_COMMAND = 1024;
    public static final int MAX_ACTIONS = 16;

    private final String responseId;
    private String name;
    private String dialogue;
    private final List<String[]> actions = new ArrayList<>();
    private final Deque<Update> updates = new ArrayDeque<>();
    /**
     * The action being edited on the advanced page, or -1 on the main page.
     */
    private int editing = -1;
    private boolean closed;

    public NpcEditorState(final JsonObject source) {
        this.responseId = source.get("response_id").getAsString();
        this.name = JsonUiProgram.string(source, "name");
        this.dialogue = JsonUiProgram.string(source, "dialogue");
        final JsonElement actions = source.get("actions");
        if (actions != null && actions.isJsonArray()) for (final JsonElement action : actions.getAsJsonArray()) {
            if (this.actions.size() >= MAX_ACTIONS) break;
            final JsonObject entry = action.getAsJsonObject();
            this.actions.add(new String[]{JsonUiProgram.string(entry, "button_name"), JsonUiProgram.string(entry, "data")});
        }
    }

    /**
     * Runs an editor command: "add_action" adds an empty action and opens it, "edit_action" opens
     * action selection, "remove_action" removes the open action (or action selection), "back"
     * returns to the main page and "close" closes the editor. Others throw.
     */
    public void activate(final String command, final int selection) {
        if (this.closed) return;
        switch (command) {
            case "add_action" -> {
                if (this.actions.size() >= MAX_ACTIONS) return;
                this.actions.add(new String[]{"", ""});
                this.editing = this.actions.size() - 1;
                this.actionsChanged();
            }
            case "edit_action" -> this.editing = this.action(selection);
            case "remove_action" -> {
                this.actions.remove(this.action(this.editing >= 0 ? this.editing : selection));
                this.editing = -1;
                this.actionsChanged();
            }
            case "back" -> this.editing = -1;
            case "close" -> this.close();
            default -> throw new IllegalArgumentException("Unknown NPC editor command " + command);
        }
    }

    /**
     * One step back: from an action to the main page, from the main page closed.
     */
    public void cancel() {
        if (this.editing >= 0) this.editing = -1;
        else this.close();
    }

    private void close() {
        if (this.closed) return;
        this.closed = true;
        this.updates.add(new Update(Type.EXECUTE_CLOSING_COMMANDS, "", 0));
    }

    public boolean closed() {
        return this.closed;
    }

    String responseId() {
        return this.responseId;
    }

    int editing() {
        return this.editing;
    }

    int actionCount() {
        return this.actions.size();
    }

    public int maxLength(final int index) {
        this.check(index);
        return index == 0 ? MAX_NAME : index == 1 ? MAX_DIALOGUE : index % 2 == 0 ? MAX_BUTTON_NAME : MAX_COMMAND;
    }

    public String text(final int index) {
        this.check(index);
        return index == 0 ? this.name : index == 1 ? this.dialogue : this.actions.get((index - 2) / 2)[index % 2];
    }

    /**
     * Changes a text and queues its update; false when closed, too long or unchanged.
     */
    public boolean setText(final int index, final String value) {
        this.check(index);
        if (this.closed || value.length() > this.maxLength(index) || value.equals(this.text(index))) return false;
        if (index == 0) {
            this.name = value;
            this.updates.add(new Update(Type.SET_NAME, value, 0));
        } else if (index == 1) {
            this.dialogue = value;
            this.updates.add(new Update(Type.SET_INTERACT_TEXT, value, 0));
        } else {
            this.actions.get((index - 2) / 2)[index % 2] = value;
            this.actionsChanged();
        }
        return true;
    }

    /**
     * The queued updates, oldest first; the queue is empty afterwards.
     */
    public Iterable<Update> drainUpdates() {
        final List<Update> drained = new ArrayList<>(this.updates);
        this.updates.clear();
        return drained;
    }

    private void actionsChanged() {
        final JsonArray actions = new JsonArray();
        for (final String[] action : this.actions) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("button_name", action[0]);
            entry.addProperty("data", action[1]);
            entry.addProperty("mode", 0);
            entry.addProperty("type", 1);
            actions.add(entry);
        }
        this.updates.add(new Update(Type.SET_ACTIONS, actions.toString(), 0));
    }

    private int action(final int index) {
        if (index < 0 || index >= this.actions.size()) throw new IllegalArgumentException("Invalid NPC action");
        return index;
    }

    private void check(final int index) {
        if (index < 0 || index >= 2 + 2 * this.actions.size()) throw new IllegalArgumentException("Invalid NPC editor input");
    }

    /**
     * One request to the server, as the NPC request type with its data; actionIndex is the action a
     * request concerns, 0 for these types.
     */
    public record Update(Type type, String data, int actionIndex) {
    }

    public enum Type {
        SET_ACTIONS(0), EXECUTE_CLOSING_COMMANDS(2), SET_NAME(3), SET_INTERACT_TEXT(5);

        private final int value;

        Type(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
