/*
 * Builds a HUD sidebar scoreboard scene from a title and rows. The constructor stores the title,
 * the row count, visibility and opacity values as base globals and turns each Row into a name and
 * score map. resolve resolves the program's sidebar template with this object supplying bindings,
 * and collection and bindings serve the rows for the two owned collection names. Any
 * RuntimeException during resolution yields null.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreboardUi extends HudFactoryUi {
    private static final String PLAYERS = "scoreboard_players", SCORES = "scoreboard_scores";
    private final List<Map<String,JsonElement>> rows;

    public ScoreboardUi(final String title, final List<Row> rows) {
        super("", "", Map.of(
                "#objective_sidebar_name", new JsonPrimitive(title),
                "#scoreboard_sidebar_size", new JsonPrimitive(rows.size()),
                "#scoreboard_sidebar_visible", new JsonPrimitive(true),
                "#objective_background_opacity", new JsonPrimitive(0.48),
                "#scoreboard_objective_background_opacity", new JsonPrimitive(0.6)));
        // At most 1024 rows are accepted.
        if (rows.size() > 1024) throw new IllegalArgumentException("Too many sidebar rows");
        this.rows = rows.stream().map(row -> Map.<String,JsonElement>of(
                "#player_name_sidebar", new JsonPrimitive(row.name()),
                "#player_score_sidebar", new JsonPrimitive(row.score()))).toList();
    }

    @Override public JsonObject resolve(final JsonUiProgram program) {
        try {
            final String host = program.hudSidebarTemplate();
            // Returns null when no sidebar template exists, or when it is the default scoreboard
            // template and the pack does not customize ui/scoreboards.json.
            if (host == null || host.equals("scoreboard.scoreboard_sidebar")
                    && !program.customizes("ui/scoreboards.json")) return null;
            final var resolved = program.resolve(host, this);
            if (resolved.root() == null || !resolved.missingTemplates().isEmpty()) return null;
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.add("root", resolved.root());
            // Scenes over 1048576 bytes of UTF-8 JSON are dropped, returning null.
            return scene.toString().getBytes(StandardCharsets.UTF_8).length <= 1048576 ? scene : null;
        } catch (final RuntimeException unsupported) {
            return null;
        }
    }

    @Override public boolean ownsCollection(final String name) {
        return PLAYERS.equals(name) || SCORES.equals(name);
    }

    @Override public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
        // Both owned names return the same row list together with the base globals.
        return this.ownsCollection(name) ? new UiBindings.Collection(this.rows, this.globals()) : super.collection(name, parent);
    }

    @Override public Map<String,JsonElement> bindings(final UiBindings.Scope scope) {
        // Out-of-range indices and foreign collections fall back to the base bindings.
        if (scope == null || !this.ownsCollection(scope.collection()) || scope.index() < 0 || scope.index() >= this.rows.size()) {
            return super.bindings(scope);
        }
        // Globals go in first so the row's name and score take precedence.
        final Map<String,JsonElement> values = new HashMap<>(this.globals());
        values.putAll(this.rows.get(scope.index()));
        return values;
    }

    public record Row(String name, int score) {}
}
